/*
 * Hosts a ViewPager of catalog pages supplied by CatalogPager, either at top level or nested in
 * another fragment; the nested case uses a different layout and skips action bar tuning. The
 * launch overloads build the argument bundles that select favourites, a start item or a page
 * class. onPause saves the page stack and the current index into the fragment's own arguments, and
 * onCreateView reads them back, so a recreated view returns to the same page. Pages obtain their
 * listener through getListener, but only the current page receives it. Selecting an item pushes a
 * page when the catalog is at top level and otherwise launches a new catalog in the parent.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Preconditions;

import java.util.HashSet;

public class FragmentCatalog extends FragmentBase implements FragmentCatalogPageBase.ListenerFactory {

    protected ViewPager             m_pager;
    protected CatalogPager          m_adapter;
    /**
     * Index of the last selected page. It is restored from the arguments, updated on page change,
     * and used by getListener to decide which page gets the listener.
     */
    protected int                   m_lastPagePosition = -1;

    /**
     * Created on the first request and then shared.
     */
    private FragmentCatalogPageBase.Listener    m_pageListener = null;

    public static FragmentCatalog launch(final Fragment f, final boolean bFavoritesOnly) {

        Bundle arg = new Bundle();
        arg.putBoolean(ARG.FAVORITES_ONLY.toString(), bFavoritesOnly);
        // The favourites title is also read by CatalogPager for the first page and by
        // onViewCreated for the action bar.
        arg.putString(ARG.PAGER_FIRST_PAGE_TITLE.toString(), Tools.getString(R.string.favorites));

        final FragmentCatalog instance = new FragmentCatalog();
        MainActivity.fragmentTransaction(f, instance, arg, null);

        return instance;
    }

    public static FragmentCatalog launch(final Fragment f, final PathItem item) {

        Bundle arg = new Bundle();
        arg.putParcelable(ARG.PATH_ITEM.toString(), item);

        final FragmentCatalog instance = new FragmentCatalog();
        MainActivity.fragmentTransaction(f, instance, arg, null);

        return instance;
    }

    public static FragmentCatalog launch(final Fragment f, final Class<? extends FragmentCatalogPage> cls, final Bundle args) {

        // Copies the caller's bundle so that adding the class key does not change it.
        Bundle _args = new Bundle(args);
        _args.putSerializable(ARG.CATALOG_PAGE_CLASS.toString(), cls);

        final FragmentCatalog instance = new FragmentCatalog();
        MainActivity.fragmentTransaction(f, instance, _args, null);

        return instance;
    }

    public FragmentCatalog(){
        // Ensures a non-null bundle, which onPause requires and uses to hold saved state.
        setArguments(new Bundle());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        m_pager = null;
        m_adapter = null;
        m_lastPagePosition = -1;
        m_pageListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        Bundle args = getArguments();
        Preconditions.checkNotNull(args);
        // Stores the page list under PATH_ITEM_LIST so the next CatalogPager restores the stack.
        if (null != m_adapter)
            m_adapter.saveState(args);

        if (null != m_pager)
            args.putInt(_ARG.CATALOG_PAGE_LAST.toString(), m_pager.getCurrentItem());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        Bundle args = getArguments();
        m_lastPagePosition = args == null ? 0 : args.getInt(_ARG.CATALOG_PAGE_LAST.toString(), 0);

        // Built before the view exists and attached to the pager in onViewCreated.
        m_adapter = new CatalogPager(getChildFragmentManager(), args);

        // The frame layout is used only when the catalog is at top level.
        final int resId = getParentFragment() == null ? R.layout.fragment_catalog_frame : R.layout.fragment_catalog;

        return inflater.inflate(resId, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Bundle arg = getArguments();

        m_pager = (ViewPager) view.findViewById(R.id.pager);
        m_pager.setAdapter(m_adapter);
        m_pager.setCurrentItem(m_lastPagePosition);
        m_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                m_lastPagePosition = position;
                // The adapter's title lets the first page show its custom title.
                final String title = m_adapter.getPageTitle(position).toString();
                resetAbTitle(title);

            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Title precedence: an explicit first-page title, then favourites, then the catalogue
        // title.
        String sTitle = null == arg ? null : arg.getString(ARG.PAGER_FIRST_PAGE_TITLE.toString());
        if (!TextUtils.isEmpty(sTitle)) {
            resetAbTitle(sTitle);
        } else {
            if (m_adapter.isFavoritesOnly()) {
                resetAbTitle(R.string.favorites);
            } else {
                resetAbTitle(R.string.drawer_menu_catalogue);
            }
        }
    }

    public void doOpenItem(final PathItem item) {

        if (null == m_pager || null == m_adapter)
            return;

        // Pages after the current one are dropped, then the pager moves to the newly appended last
        // page.
        m_adapter.pushItem(m_pager.getCurrentItem(), item);
        m_pager.setCurrentItem(m_adapter.getCount() - 1);
    }

    @Override
    public boolean onBackPressed() {

        // Back steps to the previous page; returning false lets the caller handle back on the
        // first page.
        if (null != m_pager && m_pager.getCurrentItem() > 0) {

            m_pager.setCurrentItem(m_pager.getCurrentItem() - 1);
            return true;
        }

        return false;
    }

    @Override
    public void tuneActionBar() {

        if (null != getParentFragment()) {
            return;
        }

        super.tuneActionBar();
    }

    @Override
    public FragmentCatalogPageBase.Listener getListener(FragmentCatalogPageBase page) {

        // Pages other than the one at m_lastPagePosition get no listener.
        if (null == page || page.getPosition() != m_lastPagePosition)
            return null;

        if (null == m_pageListener) {
            m_pageListener = new FragmentCatalogPageBase.Listener() {
                @Override
                public void onFavoritesClicked() {
                    FragmentCatalog.launch(FragmentCatalog.this, true);
                }

                @Override
                public void onMapLinkClicked(final PathItem pathItem, final HashSet<Integer> mapSet) {

                    FragmentMap.launchWithHotpoint(FragmentCatalog.this, pathItem.getNiceName(), mapSet, R.drawable.map_pin_catalog_item);
                }

                @Override
                public void onItemSelected(final PathItem item) {

                    // At top level the item opens in this pager; when nested, a new catalog is
                    // launched in the parent instead.
                    final Fragment parent = getParentFragment();
                    if (null == parent) {
                        FragmentCatalog.this.doOpenItem(item);
                    } else {
                        FragmentCatalog.launch(parent, item);
                    }
                }
            };
        }

        return m_pageListener;
    }

    @Override
    public int getBackgroundColor() {
        return 0;
    }
    /**
     * Private key for the saved page index, kept apart from the shared ARG keys.
     */
    private enum _ARG {CATALOG_PAGE_LAST}
}
