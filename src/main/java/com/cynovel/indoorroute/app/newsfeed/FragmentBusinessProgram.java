/*
 * Reuses the newsfeed screen for the business program. It swaps in its own base URL, the
 * program.json list and the day-grouped BusinessProgramAdapter. A tapped row opens a
 * FragmentBusinessEvent at the base URL with the row's bodyLink appended.
 */
package com.cynovel.indoorroute.app.newsfeed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentBusinessProgram extends FragmentNewsfeed {

	@Override
	protected String getBaseUrl() {
		return Tools.getString(R.string.business_program_base_url);
	}

	@Override
	protected NewsAdapter createAdapter() {
		return new BusinessProgramAdapter(getActivity());
	}

	@Override
	protected void onListItemClicked(NewsAdapter.Title listItem) {
		FragmentBusinessEvent.launch(getActivity(),
				getBaseUrl() + listItem.bodyLink, listItem);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container,
				savedInstanceState);
		// Runs after super.onCreateView, which sets the news title, so this title replaces it.
		resetAbTitle(R.string.drawer_menu_business_program);

		return result;
	}

	@Override
	protected String getJsonList() {
		return "program.json";
	}
}
