/*
 * Pager adapter over a list of page data items, each turned into a fragment by a subclass, where
 * pushing a page cuts off every page after the given position. The constructor fills the list from
 * createPages or, if that returns null, from createRoot, and requires at least one page. getItem
 * caches created fragments by position through weak references, and getItemPosition uses that
 * cache to tell the pager which fragments survived a pushItem.
 */
package com.cynovel.indoorroute.app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.cynovel.utilslib.Preconditions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public  abstract class ViewPagerAdapter <T> extends FragmentStatePagerAdapter {
    
    //-----------------------------------------------------------------
    public ViewPagerAdapter (FragmentManager fm, Bundle arg) {
        super (fm);
        m_arg = arg;
        // These abstract methods run during this constructor, before a subclass's own fields are
        // initialised, so implementations can rely only on the Bundle. An empty non-null list from
        // createPages is not replaced by the root, and the check below then fails.
        if( (m_pages = createPages( m_arg)) == null) {
            m_pages = new ArrayList<>();
            T root = createRoot( m_arg);
            if( root != null)
                m_pages.add( root);
        }

        Preconditions.checkState(m_pages != null && !m_pages.isEmpty());
    }
    
    //-----------------------------------------------------------------
    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        // Out-of-range positions return null.
        if (i<m_pages.size() && i>=0) {
            WeakReference<Fragment> fragmentHolder = m_mapFragments.get( i);
            Fragment fragmentCached = null;
            // A fragment whose weak reference was cleared is created again from the same page
            // data.
            if( fragmentHolder==null || (fragmentCached = fragmentHolder.get()) == null) {
                fragment = createFragment(i, m_pages.get(i), m_arg);
                m_mapFragments.put( i, new WeakReference<>(fragment));
            }else {
                fragment = fragmentCached;
            }
        }
        return fragment;
    }

    //-----------------------------------------------------------------
    @Override
    public int getItemPosition(Object object) {
        // Fragments no longer in the cache were cut by pushItem and must be replaced.
        for (Map.Entry<Integer, WeakReference<Fragment>> entry : m_mapFragments.entrySet()) {
            if (entry.getValue().get() == object)
                return entry.getKey();
        }
        return POSITION_NONE;
    }

    //=======================================================================
    @Override
    public int getCount() {
        return m_pages.size();
    }

    //-----------------------------------------------------------------
    protected T getItemData(int i) {
        return m_pages == null ? null : m_pages.get(i);
    }

    //-----------------------------------------------------------------
    public void pushItem(int position, T item){
        //Destroy every item with position > position
        if (!m_pages.isEmpty()) {
            // Example: pages A, B, C, D and pushItem(1, X) remove 3 then 2 and give A, B, X; a
            // position at or past the end removes nothing and just appends.
            // m_mapFragments.remove(i) boxes i to a key, while m_pages.remove(i) removes by index.
            for (int i = m_pages.size()-1; i>position; i--  ) {
                m_pages.remove(i);
                m_mapFragments.remove(i);
            }
        }
        m_pages.add(item);
        // Lets the pager call getItemPosition, which returns POSITION_NONE for fragments whose
        // cache entries were just removed.
        notifyDataSetChanged();
    }

    //-----------------------------------------------------------------
    //Protected//

    protected abstract T createRoot (Bundle arg);
    protected abstract ArrayList<T> createPages (Bundle arg);
    protected abstract Fragment createFragment(int i, T item, Bundle arg);

    //Implementation//
    protected ArrayList<T> m_pages;
    private Bundle m_arg;

    /**
     * Weak values, so this cache does not keep fragments alive after the fragment manager drops
     * them.
     */
    private HashMap <Integer, WeakReference<Fragment>> m_mapFragments = new HashMap<>();
    //======================================================================
}
