/*
 * A ListView that reports vertical overscroll deltas to one optional Listener and logs every
 * scroll listener set on it.
 */
package com.cynovel.indoorroute.app.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import com.cynovel.utilslib.Logger;

public class OverscrollAwareListView extends ListView {
	public OverscrollAwareListView(Context context) {
		super(context);
	}

	public OverscrollAwareListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverscrollAwareListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean overScrollBy(
            int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
		// Super is not called, so the list's own overscroll movement is skipped; only the listener
		// sees deltaY, and true is returned on each call.
		if (m_listener != null) m_listener.onOverScroll(deltaY);
		return true;
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		Logger.log("setOnScrollListener() called with: " + "l = [" + l + "]");
		super.setOnScrollListener(l);
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	/**
	 * A single listener, replaced by each setListener call; null turns reporting off.
	 */
	private Listener m_listener;

	public interface Listener {
		void onOverScroll(int delta);
	}
}
