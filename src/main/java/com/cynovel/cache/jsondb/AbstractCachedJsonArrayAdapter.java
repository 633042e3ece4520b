package com.cynovel.cache.jsondb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An adapter over the JSON array that a URL answers, cached in SQLite keyed by sqlPrimaryKey.
 * Each retrieval first shows the stored copy (while the cached version is enabled), then fetches
 * the URL page by page on a worker thread: the first page replaces the stored rows, later pages
 * add to them, and the rows are shown again after each page. Where the server fails, the stored
 * copy stays and the handler hears of the error.
 */
public abstract class AbstractCachedJsonArrayAdapter extends BaseAdapter implements JsonCacheDbHelper.ReadInterceptor, Refreshable {

	/**
	 * Hears of retrievals, on the retrieval's worker thread. running is true when a retrieval
	 * starts (after the stored copy is shown) and false when it has ended, also after an error.
	 */
	public interface IRetrieverHandler {
		void onRetrieverStarted(boolean running, Adapter adapter);
		void onRetrieverError(Exception e, Adapter adapter);
	}

	private static final String TAG = "CachedJsonArrayAdapter";

	protected final Context context;
	protected final String itemIdKey;
	/**
	 * The rows shown; replaced on the UI thread only.
	 */
	protected Cursor m_cursor;
	protected String m_lastUrl;

	private volatile IRetrieverHandler m_handler;
	private boolean m_bCachedVersion = true;
	/**
	 * Counts retrievals; a retrieval that a newer one replaced stops and shows nothing more.
	 */
	private final AtomicInteger m_retrieval = new AtomicInteger();
	private final Handler m_uiHandler = new Handler(Looper.getMainLooper());

	/**
	 * Starts retrieving url. bForce skips the stored copy for this first retrieval.
	 */
	public AbstractCachedJsonArrayAdapter(Context context, String sqlPrimaryKey, String url, IRetrieverHandler handler, boolean bForce) {
		this.context = context;
		this.itemIdKey = sqlPrimaryKey;
		m_handler = handler;
		setUrl(url, bForce);
	}

	/**
	 * Shows the array of another URL and retrieves it. bForce skips its stored copy.
	 */
	public void setUrl(String url, boolean bForce) {
		m_lastUrl = url;
		retrieve(m_bCachedVersion && !bForce);
	}

	/**
	 * Retrieves the current URL again.
	 */
	@Override
	public void refresh() {
		retrieve(m_bCachedVersion);
	}

	/**
	 * Whether retrievals show the stored copy before the server answers; disable it when the
	 * stored copy is known to be out of date.
	 */
	public void enableCachedVersion(boolean bEnable) {
		m_bCachedVersion = bEnable;
	}

	public void setRetrieverHandler(IRetrieverHandler handler) {
		m_handler = handler;
	}

	private void retrieve(final boolean bShowStored) {
		final int retrieval = m_retrieval.incrementAndGet();
		final String url = m_lastUrl;
		// Started from the UI thread's queue, so that subclass constructors have finished and a
		// handler set right after construction hears of it.
		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (retrieval == m_retrieval.get()) {
					new Thread(new Retriever(retrieval, url, bShowStored)).start();
				}
			}
		});
	}

	private class Retriever implements Runnable {
		private final int retrieval;
		private final String url;
		private final boolean bShowStored;

		Retriever(int retrieval, String url, boolean bShowStored) {
			this.retrieval = retrieval;
			this.url = url;
			this.bShowStored = bShowStored;
		}

		@Override
		public void run() {
			AbstractCachedJsonArrayAdapter adapter = AbstractCachedJsonArrayAdapter.this;
			CachedJsonArray array = new CachedJsonArray(context, url, itemIdKey);
			if (bShowStored) {
				show(array.read(adapter), retrieval);
			}
			onRetrieverStarted(true);
			try {
				CachedJsonArray.PageHandle page = new CachedJsonArray.PageHandle(url);
				boolean bFirst = true;
				do {
					byte[] body = CachedJsonArray.fetch(page.currentUrl, adapter);
					if (retrieval != m_retrieval.get()) {
						return;
					}
					array.store(body, bFirst, adapter);
					bFirst = false;
					show(array.read(adapter), retrieval);
				} while (handlePages(page));
			} catch (Exception e) {
				onError(e);
			} finally {
				onRetrieverStarted(false);
			}
		}
	}

	private void show(final Cursor cursor, final int retrieval) {
		if (cursor == null) {
			return;
		}
		m_uiHandler.post(new Runnable() {
			@Override
			public void run() {
				if (retrieval != m_retrieval.get()) {
					cursor.close();
					return;
				}
				if (m_cursor != null) {
					m_cursor.close();
				}
				m_cursor = cursor;
				notifyDataSetChanged();
			}
		});
	}

	public void onRetrieverStarted(boolean running) {
		IRetrieverHandler handler = m_handler;
		if (handler != null) {
			handler.onRetrieverStarted(running, this);
		}
	}

	public void onError(Exception e) {
		Log.w(TAG, "retrieving " + m_lastUrl, e);
		IRetrieverHandler handler = m_handler;
		if (handler != null) {
			handler.onRetrieverError(e, this);
		}
	}

	/**
	 * Called with each request before it is sent, e.g. to add an Authorization header.
	 */
	public void updateRequestAuthentication(HttpURLConnection conn) {
	}

	/**
	 * Stores the items of one fetched page. The default reads a JSON array of item objects.
	 * Returns false if the page can't be used; nothing of it is kept then.
	 */
	public boolean parseJson(SQLiteDatabase database, InputStream inputStream) throws IOException {
		JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				JsonCacheDbHelper.putItem(database, itemIdKey, reader, this);
			}
			reader.endArray();
		} finally {
			reader.close();
		}
		return true;
	}

	/**
	 * After each stored page: set pageHandle.currentUrl to the next page and return true, or
	 * return false when there is no other page.
	 */
	public abstract boolean handlePages(CachedJsonArray.PageHandle pageHandle);

	@Override
	public boolean onReadJsonField(String name, JsonReader reader) {
		return false;
	}

	/**
	 * The item field whose object holds name/value properties; each becomes a column of the row.
	 * Null for none.
	 */
	public String getPropertyNameValueKey() {
		return null;
	}

	/**
	 * SQL condition on the stored columns for the rows shown, or null for all rows.
	 */
	public String getQueryWhere() {
		return null;
	}

	/**
	 * SQL ORDER BY for the rows shown, or null for the order the server sent them in.
	 */
	public String getQueryOrderBy() {
		return null;
	}

	/**
	 * The columns getQueryOrderBy names.
	 */
	public String[] getOrderByField() {
		return null;
	}

	@Override
	public int getCount() {
		return m_cursor == null ? 0 : m_cursor.getCount();
	}

	/**
	 * The id of the row.
	 */
	@Override
	public Object getItem(int position) {
		return getIdForPosition(position);
	}

	public String getIdForPosition(int position) {
		if (m_cursor == null || !m_cursor.moveToPosition(position)) {
			return null;
		}
		int col = m_cursor.getColumnIndex(itemIdKey);
		return col < 0 ? null : m_cursor.getString(col);
	}

	/**
	 * The position of the row with this id, or -1.
	 */
	public int getPositionForID(String id) {
		int count = m_cursor == null ? 0 : m_cursor.getCount();
		for (int i = 0; i < count; i++) {
			if (id != null && id.equals(getIdForPosition(i))) {
				return i;
			}
		}
		return -1;
	}
}
