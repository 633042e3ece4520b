/*
 * Exposes a window of another adapter, from index m_from through m_to inclusive, as an adapter of
 * its own. Each position p is forwarded to source position m_from + p, and the source's change and
 * invalidation events are passed on, so lists bound to the window update too. refresh is passed to
 * the source only when the source is Refreshable.
 */
package com.cynovel.indoorroute.app.ui;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.cynovel.cache.jsondb.Refreshable;
import com.cynovel.utilslib.Preconditions;

public class ClipAdapter extends BaseAdapter implements Refreshable {
	private final Adapter m_src;
	private final int m_from, m_to;

	public ClipAdapter(Adapter src, int position, int to) {
		m_to = to;
		m_from = position;
		m_src = src;
		// The anonymous observer calls the outer adapter's notify methods, because DataSetObserver
		// has none of its own.
		src.registerDataSetObserver(new DataSetObserver() {

			@Override
			public void onChanged() {
				notifyDataSetChanged();
				super.onChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
				super.onInvalidated();
			}

		});

		Preconditions.checkState(position <= to && position >= 0 && src != null);
	}

	@Override
	public int getCount() {
		if (m_src == null) return 0;
		int item_count = m_src.getCount();
		// The window size is capped by the source's count: for example, from 2 to 5 gives 4 items
		// over a 10-item source, but 3 over a 3-item source.
		return Math.min(m_to - m_from + 1, item_count);
	}

	@Override
	public Object getItem(int position) {
		if (m_src == null) return null;
		return m_src.getItem(m_from + position);
	}

	@Override
	public long getItemId(int position) {
		if (m_src == null) return 0;
		return m_src.getItemId(m_from + position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (m_src == null) {
			throw new IllegalStateException("m_src == null");
		}
		return m_src.getView(m_from + position, v, parent);
	}

	@Override
	public int getViewTypeCount() {
		if (m_src == null) return 0;
		return m_src.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		if (m_src == null) return 0;
		return m_src.getItemViewType(m_from + position);
	}

	@Override
	public void refresh() {
		if(m_src instanceof Refreshable) ((Refreshable) m_src).refresh();
    }
}
