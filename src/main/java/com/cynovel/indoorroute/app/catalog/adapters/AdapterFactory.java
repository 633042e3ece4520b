package com.cynovel.indoorroute.app.catalog.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.cynovel.cache.jsondb.AbstractCachedJsonArrayAdapter;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.catalog.FragmentCatalogPageBase;
import com.cynovel.indoorroute.app.catalog.PathItemHolder;
import com.cynovel.indoorroute.app.ui.ClipAdapter;
import com.cynovel.indoorroute.app.ui.ComplexAdapter;
import com.cynovel.indoorroute.app.ui.PathItem;
import com.cynovel.indoorroute.utils.Tools;

import java.util.LinkedHashMap;

/**
 * Creates the adapters of one catalog page on demand and keeps each under its TYPE's name.
 * INFO_PHOTO and INFO_TEXT are the photo row and the text row of the one INFO_FULL adapter. The
 * listener hears, on the UI thread, when an adapter is created and when its data is loaded.
 */
public class AdapterFactory {

	public enum TYPE {
		CATALOG, INFO_TEXT, COMMENTS, INFO_PHOTO, BUTTONS, INFO_FULL
	}

	public interface Listener {
		void onModeRequested(FragmentCatalogPageBase.MODE mode);

		void onDataLoaded(TYPE type, Adapter adapter);

		void onAdapterCreated(String adapterId, Adapter adapter);
	}

	private final FragmentActivity m_activity;
	private final Listener m_listener;
	private final PathItemHolder m_pathItemHolder;
	private final ComplexAdapter m_complexAdapter = new ComplexAdapter();
	private final LinkedHashMap<String, Adapter> m_adapters = new LinkedHashMap<String, Adapter>();

	private AdapterFactory(FragmentActivity activity, Listener listener, PathItemHolder pathItemHolder) {
		m_activity = activity;
		m_listener = listener;
		m_pathItemHolder = pathItemHolder;
	}

	public static AdapterFactory createAdapterFactory(FragmentActivity activity, Listener listener, PathItemHolder pathItemHolder) {
		return new AdapterFactory(activity, listener, pathItemHolder);
	}

	public ComplexAdapter getComplexAdapter() {
		return m_complexAdapter;
	}

	public Adapter getCachedAdapter(String key) {
		return m_adapters.get(key);
	}

	public Iterable<Adapter> getCachedAdapters() {
		return m_adapters.values();
	}

	/**
	 * The adapter of this type, created on the first call.
	 */
	public Adapter getAdapterInstance(TYPE type) {
		String key = type.toString();
		Adapter adapter = m_adapters.get(key);
		if (adapter == null) {
			adapter = createAdapter(type);
			m_adapters.put(key, adapter);
			m_listener.onAdapterCreated(key, adapter);
		}
		return adapter;
	}

	private Adapter createAdapter(final TYPE type) {
		PathItem pathItem = m_pathItemHolder.pathItem;
		switch (type) {
			case CATALOG:
				// A search or an area search lists its results on the root page; the pages
				// opened from there list the chosen item's children.
				if (pathItem.isRoot() && m_pathItemHolder.searchRequestAreaId >= 0) {
					return CatalogListingAdapter.newInstanceForAreaId(m_activity, m_pathItemHolder.searchRequestAreaId, new LoadHandler(type));
				}
				if (pathItem.isRoot() && !Tools.isEmpty(m_pathItemHolder.searchRequest)) {
					return CatalogListingAdapter.newInstanceForSearch(m_activity, m_pathItemHolder.searchRequest, new LoadHandler(type));
				}
				return CatalogListingAdapter.newInstanceForPathItem(m_activity, pathItem, m_pathItemHolder.bFavorites, new LoadHandler(type));
			case INFO_FULL:
				return CatalogInfoAdapter.newInstance(m_activity, pathItem, new LoadHandler(type));
			case INFO_PHOTO:
				return new ClipAdapter(getAdapterInstance(TYPE.INFO_FULL), 0, 0);
			case INFO_TEXT:
				return new ClipAdapter(getAdapterInstance(TYPE.INFO_FULL), 2, 2);
			case COMMENTS:
				final CommentsAdapter comments = new CommentsAdapter(pathItem, m_activity);
				comments.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						m_listener.onDataLoaded(TYPE.COMMENTS, comments);
					}
				});
				return comments;
			case BUTTONS:
				return new ButtonsAdapter();
			default:
				throw new IllegalArgumentException("unknown adapter type " + type);
		}
	}

	/**
	 * Reports a retrieval's data as loaded when it ends, and its stored copy already when that
	 * has rows. An error ends the retrieval too, so it is reported by the end.
	 */
	private class LoadHandler implements AbstractCachedJsonArrayAdapter.IRetrieverHandler {
		private final TYPE type;

		LoadHandler(TYPE type) {
			this.type = type;
		}

		@Override
		public void onRetrieverStarted(final boolean running, final Adapter adapter) {
			Tools.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!running || adapter.getCount() > 0) {
						m_listener.onDataLoaded(type, adapter);
					}
				}
			});
		}

		@Override
		public void onRetrieverError(Exception e, Adapter adapter) {
		}
	}

	/**
	 * The row of mode buttons: catalog (for an item with children), info, and comments (where
	 * the item has them on).
	 */
	private class ButtonsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(m_activity, R.layout.fragment_catalog_page_buttons, null);
			}
			PathItem pathItem = m_pathItemHolder.pathItem;
			AQuery aq = new AQuery(view);
			aq.id(R.id.bt_page_catalog).visibility(pathItem.hasChildren() ? View.VISIBLE : View.GONE).clicked(new ModeClick(FragmentCatalogPageBase.MODE.CATALOG));
			aq.id(R.id.bt_page_info).clicked(new ModeClick(FragmentCatalogPageBase.MODE.INFO));
			aq.id(R.id.bt_page_comments).visibility(pathItem.isCommentsAvailable() ? View.VISIBLE : View.GONE).clicked(new ModeClick(FragmentCatalogPageBase.MODE.COMMENTS));
			return view;
		}
	}

	private class ModeClick implements View.OnClickListener {
		private final FragmentCatalogPageBase.MODE mode;

		ModeClick(FragmentCatalogPageBase.MODE mode) {
			this.mode = mode;
		}

		@Override
		public void onClick(View v) {
			m_listener.onModeRequested(mode);
		}
	}
}
