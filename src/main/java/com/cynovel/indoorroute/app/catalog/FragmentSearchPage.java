/*
 * Search-result catalog page. Page 0 uses its own layout and keeps the last clicked row in the
 * static Tools.position across stops, then scrolls back to that row when data loads. Other pages
 * use the normal layout and show the show-more menu item.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.catalog.adapters.AdapterFactory;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentSearchPage extends FragmentCatalogPage {
    private int m_position;
    private ListView m_listView;

    @Override
    protected int getCatalogPageLayout() {
        return _h().position == 0 ? R.layout.fragment_searchpage : super.getCatalogPageLayout();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only page 0 saves its clicked row, so other pages never overwrite Tools.position.
        if (_h().position == 0) Tools.position = m_position;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        m_listView = (ListView) view.findViewById(R.id.lv_catalog_page_list);
        // Wraps the click listener that the base class set in onCreateView, so the row is recorded
        // before the original handling runs.
        final AdapterView.OnItemClickListener originalListener = m_listView.getOnItemClickListener();
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                m_position = position;
                if (originalListener != null) {
                    originalListener.onItemClick(parent, view, position, id);
                }
            }
        });
    }

    @Override
    public void onDataLoaded(AdapterFactory.TYPE type, Adapter adapter) {
        super.onDataLoaded(type, adapter);
        Holder holder = _h();

        // Restores the row only on page 0 and only for a saved position above 0; each load selects
        // it again.
        if (m_listView != null && holder.position == 0 && (Tools.position > 0)) {
            m_listView.setSelection(Tools.position);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The show-more item is visible only on pages after the first.
        menu.findItem(R.id.ab_menu_show_more).setVisible(_h().position > 0);
    }

    public void onResult(int count) {
    }
}
