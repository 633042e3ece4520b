/*
 * Catalog fragment used for search, started with a chosen page class stored in its arguments. It
 * copies its last pager position into the static LAST_POSITION and, after the view is created or
 * after onStop has set Tools.onStop, reattaches the pager adapter so its pages are rebuilt. On the
 * first page the action bar is handed to a FragmentSearchResultNew page.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.FragmentSearchResultNew;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentCatalogSearch extends FragmentCatalog {
    /**
     * Static, so shared by all instances; updated in onViewCreated and tuneActionBar.
     */
    public static int LAST_POSITION = -1;

    public static FragmentCatalogSearch launch(Fragment fragment, Class<? extends FragmentCatalogPage> pageClass, Bundle args) {
        // Copies the arguments so the caller's bundle gets no page class added.
        args = new Bundle(args);
        args.putSerializable(ARG.CATALOG_PAGE_CLASS.toString(), pageClass);
        FragmentCatalogSearch fc = new FragmentCatalogSearch();
        MainActivity.fragmentTransaction(fragment, fc, args, null);
        return fc;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LAST_POSITION = m_lastPagePosition;

        if (m_pager != null) {
            // Setting null and then the same adapter forces the pager to rebuild its pages.
            m_pager.setAdapter(null);
            m_pager.setAdapter(m_adapter);
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void tuneActionBar() {
        super.tuneActionBar();
        LAST_POSITION = m_lastPagePosition;
        // Past the first page the custom action bar view is cleared; on the first page the pager
        // is rebuilt once after a stop, and the flag is then reset.
        if (m_lastPagePosition > 0) {
            setupAvCustomView(null);
        } else {
            if (m_pager != null) {
                if (Tools.onStop) {
                    m_pager.setAdapter(null);
                    m_pager.setAdapter(m_adapter);
                    Tools.onStop = false;
                }
                Fragment item = m_adapter.getItem(0);
                if (item instanceof FragmentSearchResultNew)
                    ((FragmentSearchResultNew) item).tuneActionBar();
            }
        }
    }

    private int stop;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores a fixed marker value of 1, which onActivityCreated reads back into stop when the
        // state is restored.
        outState.putInt("curChoice", 1);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) stop = savedInstanceState.getInt("curChoice", 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Sets the flag that the next tuneActionBar on the first page consumes.
        Tools.onStop = true;
    }

    @Override
    public void resetAbTitle(String title) {
        // Uses the title of the current page when both pager and adapter exist; otherwise keeps
        // the given title.
        title = m_pager == null || m_adapter == null ? title : m_adapter.getPageTitle(m_pager.getCurrentItem()).toString();
        super.resetAbTitle(title);
    }

    public void onResult(int count) {
    }
}
