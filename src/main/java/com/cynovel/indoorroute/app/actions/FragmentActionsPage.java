/*
 * Shows one action as a pager page, identified by a position and an action id passed in its
 * arguments. The view comes from the parent FragmentActions, which this page also queries for the
 * description, barcode and map link at its position. A click on the more-info button or the banner
 * either opens the property dialog or asks the parent to relaunch with this action id, depending
 * on whether the parent is nested in another fragment. Map and QR-code menu items are added only
 * when the parent is top level, and all page state is cleared in onDestroyView.
 */
package com.cynovel.indoorroute.app.actions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentActionsPage extends FragmentBase {

    /**
     * Argument bundle keys; the toString of each constant is used as the key.
     */
    public static enum ARG {
        ACTION_POSITION,    // int
        ACTION_ID,          // String
    }

    /**
     * -1 and null mean the page has no valid data; both are read from the arguments in
     * onCreateView and cleared when the view is destroyed.
     */
    private String m_sActionId = null;
    private int m_iPosition = -1;

    /**
     * Stored by onCreateOptionsMenu so findItem can look items up; cleared in onDestroyView.
     */
    private Menu m_menu;

    public FragmentActionsPage(){}

    public static FragmentActionsPage create(final int iPosition, final String sActionId) {

        // Invalid input gives null instead of a fragment, so callers must check the result.
        if (iPosition < 0 || Tools.isEmpty(sActionId)) return null;

        Bundle args = new Bundle();
        args.putInt(ARG.ACTION_POSITION.toString(), iPosition);
        args.putString(ARG.ACTION_ID.toString(), sActionId);

        FragmentActionsPage f = new FragmentActionsPage();
        f.setArguments(args);

        return f;
    }

    @Override
    public void tuneActionBar() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        m_menu = null;
        m_iPosition = -1;
        m_sActionId = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Bundle args = getArguments();
        // A missing bundle or key falls back to -1, which makes the guard below return no view.
        m_iPosition = null == args ? -1 : args.getInt(FragmentActionsPage.ARG.ACTION_POSITION.toString(), -1);
        m_sActionId = null == args ? null : args.getString(FragmentActionsPage.ARG.ACTION_ID.toString());

        final FragmentActions parent = (FragmentActions) getParentFragment();
        if (null == parent || m_iPosition < 0 || Tools.isEmpty(m_sActionId))
            return null;

        // When the parent builds no view, position and id are cleared so onCreateOptionsMenu later
        // adds nothing.
        final View view = parent.createPageView(m_iPosition);
        if (null == view) {
            m_iPosition = -1;
            m_sActionId = null;
            return null;
        }

        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // A top-level parent (one with no parent of its own) or an empty id shows the
                // property dialog; otherwise the parent relaunches with this action id.
                if (null == parent.getParentFragment() || Tools.isEmpty(m_sActionId)) {
                    showPropertyDialog();
                    return;
                }

                parent.relaunch(m_sActionId);
            }
        };

        final AQuery aq = new AQuery(view);
        // The button is hidden when there is neither a description nor a barcode. The banner stays
        // clickable, but showPropertyDialog then does nothing.
        aq.id(R.id.bt_more_info).visibility(isMoreInfoAvailable() ? View.VISIBLE : View.GONE).clickable(true).clicked(listener);
        aq.id(R.id.iv_action_banner).clickable(true).clicked(listener);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Falls back to a stub item when there is no menu or no such item, so callers can chain
     * setters without null checks.
     */
    private MenuItem findItem(final int resId) {

        final MenuItem item = null == m_menu ? null : m_menu.findItem(resId);

        return null != item ? item : Tools.stubMenuItem();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // Pages without valid data add no items, and m_menu is stored only past this check.
        if (m_iPosition < 0 || Tools.isEmpty(m_sActionId)) {
            return;
        }

        m_menu = menu;

        final FragmentActions parent = (FragmentActions) getParentFragment();
        // When the parent is nested, this page contributes no menu items.
        if (null != parent.getParentFragment()) {
            return;
        }

        inflater.inflate(R.menu.fragment_actions_menu, menu);

        final boolean bEnableMapLink = parent.hasMapLink(m_iPosition);
        final MenuItem.OnMenuItemClickListener listenerMapLink = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                parent.showOnMap(m_iPosition);
                return true;
            }
        };
        findItem(R.id.menu_show_on_map).setVisible(bEnableMapLink).setOnMenuItemClickListener(listenerMapLink);

        // The QR-code item opens the same property dialog as the more-info button.
        final boolean bEnableQRCode = parent.hasBarcode(m_iPosition);
        final MenuItem.OnMenuItemClickListener listenerQRCode = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                showPropertyDialog();
                return true;
            }
        };
        findItem(R.id.menu_show_qr_code).setVisible(bEnableQRCode).setOnMenuItemClickListener(listenerQRCode);

        super.onCreateOptionsMenu(menu, inflater);

        // Colouring runs last, after every item has been inflated and configured.
        FragmentBase.colorizeMenu(menu);
    }

    public void showPropertyDialog() {

        if (!isMoreInfoAvailable())
            return;

        ActionPropertyDialog.launch(this);
    }

    /**
     * True when the parent reports a non-empty description or a barcode for this position; false
     * when there is no parent.
     */
    private boolean isMoreInfoAvailable() {

        final FragmentActions parent = (FragmentActions) getParentFragment();
        if (null == parent)
            return false;

        final String sDescr = parent.getDescr(m_iPosition);
        final boolean bHasDescription = !Tools.isEmpty(sDescr);
        final boolean bHasBarcode = parent.hasBarcode(m_iPosition);

        return bHasBarcode || bHasDescription;
    }

    public String getActionId() {
        return m_sActionId;
    }

    public int getPosition() {
        return m_iPosition;
    }
}
