/*
 * Feeds a ViewPager with a stack of PathItem pages and creates one catalog page fragment per item.
 * The initial list comes from the argument bundle: first a saved PATH_ITEM_LIST, otherwise a
 * single PATH_ITEM, otherwise one empty PathItem, so the list is never empty. pushItem cuts off
 * every page after a given position and appends a new one, much like browsing history. saveState
 * writes the list back under the same key the constructor reads, so a pager built later from that
 * bundle restores the stack.
 */
package com.cynovel.indoorroute.app.catalog;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cynovel.indoorroute.app.ARG;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.utilslib.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CatalogPager extends FragmentStatePagerAdapter {

    private Bundle m_arg;
    private ArrayList<PathItem> m_pages;
    /**
     * Weak references keep the cache from holding fragments alive; cleared entries are rebuilt in
     * getItem.
     */
    private HashMap<Integer, WeakReference<FragmentCatalogPageBase>> m_mapFragments = new HashMap<>();
    protected boolean m_bFavoritesOnly = false;
    private String m_firstPageTitle = null;

    public CatalogPager(FragmentManager fm, Bundle arg) {

        super(fm);
        m_arg = arg;

        m_bFavoritesOnly = null != m_arg && m_arg.getBoolean(ARG.FAVORITES_ONLY.toString());
        // A saved page list takes precedence over a single PATH_ITEM.
        m_pages = null == m_arg ? null : m_arg.getParcelableArrayList(ARG.PATH_ITEM_LIST.toString());
        m_firstPageTitle = null == m_arg ? null : m_arg.getString(ARG.PAGER_FIRST_PAGE_TITLE.toString());

        if (null == m_pages) {

            // init with one item
            m_pages = new ArrayList<>();

            final PathItem item = null == arg ? null : (PathItem) arg.getParcelable(ARG.PATH_ITEM.toString());
            m_pages.add(null == item ? new PathItem() : item);
        }

        // Invariant: at least one page, so getCount is never 0.
        Preconditions.checkState(null != m_pages && !m_pages.isEmpty());
    }

    @Override
    public Fragment getItem(int position) {

        if (position >= m_pages.size() || position < 0) {
            return null;
        }

        FragmentCatalogPageBase fragment = null;

        final WeakReference<FragmentCatalogPageBase> ref = m_mapFragments.get(position);
        if (null != ref) {
            fragment = ref.get();
        }

        // On a missing or cleared reference a new page is created, and each page receives the full
        // argument bundle.
        if (null == fragment) {
            fragment = FragmentCatalogPage.newInstance(position, m_pages.get(position), m_arg);
            m_mapFragments.put(position, new WeakReference<>(fragment));
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // first page can have custom title
        if (position == 0 && !TextUtils.isEmpty(m_firstPageTitle)) {
            return m_firstPageTitle;
        }

        String title = m_pages.get(position).getNiceName();
        return title;
    }

    @Override
    public int getCount() {

        return m_pages.size();
    }

    @Override
    public int getItemPosition(Object object) {

        if (!(object instanceof FragmentCatalogPageBase)) {
            return POSITION_NONE;
        }

        FragmentCatalogPageBase page = (FragmentCatalogPageBase) object;

        // ArrayList.contains compares with PathItem.equals. A page whose item was removed by
        // pushItem reports POSITION_NONE and is dropped after notifyDataSetChanged.
        return m_pages.contains(page.getPathItem()) ? POSITION_UNCHANGED : POSITION_NONE;
    }

    public void saveState(Bundle arg) {

        if (null == arg) return;

        arg.putParcelableArrayList(ARG.PATH_ITEM_LIST.toString(), m_pages);
    }

    public void pushItem(int position, PathItem item) {

        // kill all forward pages
        if (!m_pages.isEmpty()) {
            // Example: pages [A,B,C,D] and position 1 remove D and then C, leaving [A,B]; the add
            // below gives [A,B,item]. Removing from the end keeps the lower indices valid, and the
            // cached fragments are removed with them.
            for (int i = m_pages.size() - 1; i > position; --i) {
                m_pages.remove(i);
                m_mapFragments.remove(i);
            }
        }

        m_pages.add(item);
        notifyDataSetChanged();
    }

    public boolean isFavoritesOnly() {
        return m_bFavoritesOnly;
    }
}
