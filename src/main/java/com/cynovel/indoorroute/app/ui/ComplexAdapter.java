package com.cynovel.indoorroute.app.ui;

import android.database.DataSetObserver;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows several adapters one after the other in one list, e.g. a page's photo, its buttons and then
 * its listing. A change in any of them is a change of this one.
 */
public class ComplexAdapter extends BaseAdapter {

    /** A list fixes the number of view types when it gets its adapter; later types past it are not recycled. */
    private static final int VIEW_TYPE_COUNT = 16;

    private final List<Adapter> m_adapters = new ArrayList<>();
    // each (adapter, its view type) pair keeps one view type of this adapter
    private final HashMap<Pair<Adapter, Integer>, Integer> m_viewTypes = new HashMap<>();

    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void reset(List<Adapter> adapters) {
        for (Adapter a : m_adapters)
            a.unregisterDataSetObserver(m_observer);
        m_adapters.clear();
        for (Adapter a : adapters) {
            if (a == null)
                continue;
            m_adapters.add(a);
            a.registerDataSetObserver(m_observer);
        }
        notifyDataSetChanged();
    }

    public int getAdaptersCount() {
        return m_adapters.size();
    }

    /** The adapter holding position, and the position within it; null past the end. */
    private Pair<Adapter, Integer> locate(int position) {
        for (Adapter a : m_adapters) {
            int count = a.getCount();
            if (position < count)
                return new Pair<>(a, position);
            position -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter a : m_adapters)
            count += a.getCount();
        return count;
    }

    @Override
    public Object getItem(int position) {
        Pair<Adapter, Integer> p = locate(position);
        return p == null ? null : p.first.getItem(p.second);
    }

    @Override
    public long getItemId(int position) {
        Pair<Adapter, Integer> p = locate(position);
        return p == null ? 0 : p.first.getItemId(p.second);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<Adapter, Integer> p = locate(position);
        return p.first.getView(p.second, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        Pair<Adapter, Integer> p = locate(position);
        int type = p == null ? IGNORE_ITEM_VIEW_TYPE : p.first.getItemViewType(p.second);
        if (type == IGNORE_ITEM_VIEW_TYPE)
            return type;
        Pair<Adapter, Integer> key = new Pair<>(p.first, type);
        Integer mine = m_viewTypes.get(key);
        if (mine == null) {
            if (m_viewTypes.size() >= VIEW_TYPE_COUNT)
                return IGNORE_ITEM_VIEW_TYPE;
            mine = m_viewTypes.size();
            m_viewTypes.put(key, mine);
        }
        return mine;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        Pair<Adapter, Integer> p = locate(position);
        return p != null && (!(p.first instanceof ListAdapter) || ((ListAdapter) p.first).isEnabled(p.second));
    }
}
