/*
 * Reports once whether a cached JSON adapter ends up empty or receives data. It hooks the
 * adapter's retriever handler and registers itself as a data-set observer. The first change with a
 * positive count fires onNotEmpty. A finished retrieval with no items, or a retrieval error, fires
 * onEmpty and detaches from the adapter. Retriever events are handled on the UI thread.
 */
package com.cynovel.indoorroute.utils;

import android.database.DataSetObserver;
import android.widget.Adapter;

import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;

public class EmptynessAdaptersHandler<T extends AbstractCachedJsonArrayAdapter> extends DataSetObserver
{
	/**
	 * Starts true and flips on the first non-empty notification, so onNotEmpty fires at most once.
	 */
	boolean m_bIsEmpty = true;
	private T m_adapter;
	
	public EmptynessAdaptersHandler(T adapter)
	{
		if (adapter == null) throw new IllegalStateException("Adapter shouldn't be null");
		m_adapter = adapter;
		m_adapter.setRetrieverHandler(new AbstractCachedJsonArrayAdapter.IRetrieverHandler() {
			
			@Override
			public void onRetrieverStarted(boolean bStarted, final Adapter adapter) {
				// Only the end of a retrieval is judged; a start is ignored.
				if (!bStarted) {
					Tools.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (adapter == null || adapter.getCount() <= 0) terminate();
							else EmptynessAdaptersHandler.this.tryNotEmpty();
						}
					});
				}
			}
			
			@Override
			public void onRetrieverError(Exception e, Adapter adapter)
			{
				Tools.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						terminate();
					}
				});
			}
		});
		m_adapter.registerDataSetObserver(this);
	}
	
	public EmptynessAdaptersHandler(T adapter, Listener<T> listener)
	{
		this(adapter);
		listen(listener);
	}
	
	private Listener<T> m_listener;
	
 	public interface Listener<T>
	{
		public void onEmpty();
		public void onNotEmpty(T adapter);
	}
	
	public void listen(Listener<T> listener)
	{
		if (listener==null) throw new IllegalStateException("Listener shouldn't be null");
		m_listener = listener;
	}
	
	private void terminate()
	{
		// After termination both references are null, so repeated empty or error signals do
		// nothing more.
		if (m_adapter == null) return;
		m_adapter.unregisterDataSetObserver(this);
		m_adapter.setRetrieverHandler(null);
		if (m_listener != null) m_listener.onEmpty();
		m_listener = null;
		m_adapter = null;
	}
	
	@Override
	public void onChanged()
	{
		if (m_adapter != null && m_adapter.getCount() > 0) EmptynessAdaptersHandler.this.tryNotEmpty();
	}
	
	private void tryNotEmpty()
	{
		if (!m_bIsEmpty) return;
		m_bIsEmpty = false;
		if (m_listener != null) m_listener.onNotEmpty(m_adapter);
	}
	
}
