/*
 * Shows one event's page in the inherited web view and adds a menu action that hands the event to
 * a calendar app. launch checks its inputs and stores the event's Title as a Parcelable argument
 * next to the arguments built by prepareArguments. It then starts the fragment through
 * MainActivity. The menu click later reads that same argument back under the same key.
 */
package com.cynovel.indoorroute.app.newsfeed;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.app.R;
import com.cynovel.indoorroute.app.profile.FragmentWebView;
import com.cynovel.indoorroute.utils.Tools;

public class FragmentBusinessEvent extends FragmentWebView {
	// args
	enum _ARG {
		LIST_ITEM
	}

	public static FragmentWebView launch(FragmentActivity a, String baseUrl,
			NewsAdapter.Title listItem) {
		// Returns null and opens nothing when the URL is empty or the item has no title.
		if (Tools.isEmpty(baseUrl) || listItem == null
				|| Tools.isEmpty(listItem.title)) {
			return null;
		}
		Bundle args = prepareArguments(listItem.title, baseUrl);
		args.putParcelable(_ARG.LIST_ITEM.toString(), listItem);
		FragmentBusinessEvent f = new FragmentBusinessEvent();
		MainActivity.fragmentTransaction(a.getSupportFragmentManager(), f,
				args, null);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without this call the fragment's onCreateOptionsMenu is never invoked, so the reminder
		// item would not appear.
		setHasOptionsMenu(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_reminder_menu, menu);
		MenuItem addReminderItem = menu.findItem(R.id.ab_menu_add_reminder);
		addReminderItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Bundle args = getArguments();
				NewsAdapter.Title listItem = args == null ? null : (NewsAdapter.Title) args
						.getParcelable(_ARG.LIST_ITEM.toString());
				if (listItem == null) {
					return false;
				}

				// Builds the calendar provider's insert intent: the event MIME type plus title,
				// allDay, beginTime and endTime extras, with times as epoch milliseconds. A
				// missing begin or end time is simply left out.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType("vnd.android.cursor.item/event");
				intent.putExtra("title", listItem.title);
				intent.putExtra("allDay", false);
				if (listItem.timeBegin != null) {
					intent.putExtra("beginTime", listItem.timeBegin.getTime());
				}
				if (listItem.timeEnd != null) {
					intent.putExtra("endTime", listItem.timeEnd.getTime());
				}
				Tools.startActivity(getActivity(), intent);

				return true;
			}
		});
	}
}
