/*
 * Hosts a list of feed rows loaded from the JSON list at getBaseUrl() plus getJsonList(), with a
 * refresh menu action. onCreateView builds the list, attaches the adapter from createAdapter, then
 * calls init, which shows cached rows and starts a download. Taps on Title rows go to
 * onListItemClicked. Subclasses change the feed by overriding those four methods.
 */
package com.cynovel.indoorroute.app.newsfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cynovel.indoorroute.app.FragmentBase;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.profile.FragmentWebView;
import com.cynovel.indoorroute.app.ui.RefreshMenuHandler;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentNewsfeed extends FragmentBase {
	protected RefreshMenuHandler refreshMenuHandler;

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the handler makes the next onCreateView build a new one for the current
		// activity.
		refreshMenuHandler = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		resetAbTitle(R.string.drawer_menu_news);
		String baseUrl = getBaseUrl() + getJsonList();
		if (Tools.isEmpty(baseUrl)) {
			throw new IllegalStateException("baseUrl can't be empty");
		}

		_refreshMenuHandler();
		View result = inflater
				.inflate(R.layout.fragment_newsfeed, container, false);
		final ListView lv = (ListView) result.findViewById(R.id.lv_newsfeed);
		NewsAdapter a = createAdapter();
		// The adapter is attached before init so that rows parsed from the cache or the download
		// appear when the adapter notifies.
		lv.setAdapter(a);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object o = lv.getAdapter().getItem(position);
				if (o instanceof NewsAdapter.Title) {
					NewsAdapter.Title t = (NewsAdapter.Title) o;
					FragmentNewsfeed.this.onListItemClicked(t);
				}
			}
		});

		a.init(baseUrl, null);

		setHasOptionsMenu(true);

		return result;
	}

	protected void onListItemClicked(NewsAdapter.Title listItem) {
		FragmentWebView.launch(getActivity(), listItem.title, getBaseUrl()
				+ listItem.bodyLink);
	}

	protected NewsAdapter createAdapter() {
		return new NewsAdapter(getActivity());
	}

	protected String getBaseUrl() {
		return Tools.getString(R.string.newsfeed_base_url);
	}

	protected String getJsonList() {
		return "list.json";
	}

	private RefreshMenuHandler _refreshMenuHandler() {
		if (refreshMenuHandler == null) {
			refreshMenuHandler = new RefreshMenuHandler(getActivity(),
					new Runnable() {
						@Override
						public void run() {
							// The list is looked up from the current view on each refresh, so a
							// refresh after the view is gone does nothing.
							View v = FragmentNewsfeed.this.getView();
							ListView lv = v == null ? null
									: (ListView) v
											.findViewById(R.id.lv_newsfeed);
							ListAdapter a = lv == null ? null
									: lv.getAdapter();
							if (!(a instanceof NewsAdapter)) {
								return;
							}
							NewsAdapter adapter = (NewsAdapter) a;
							adapter.refresh(null);
						}
					});
		}
		return refreshMenuHandler;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Uses the lazy getter rather than the field, which is null after onDestroyView.
		_refreshMenuHandler().onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public int getBackgroundColor() {
		return 0;
	}
}
