/*
 * Shows the layer list with a select-all menu item and turns row taps into layer visibility
 * changes. The row's checked state after the tap is the requested visibility. When setVisibleAsync
 * reports the change as not applied, the row is unchecked, and the listener re-checks it once a
 * deferred change completes.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cynovel.indoorroute.app.FragmentBase;
import com.indoorroute.redsquare.R;

public class MapLayersFragment extends FragmentBase {

	private MapLayersAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called for the select-all item.
		setHasOptionsMenu(true);
		resetAbTitle(R.string.dlg_select_overlays);
		return inflater.inflate(R.layout.fragment_map_overlays, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mAdapter = new MapLayersAdapter();
		mAdapter.init();

		View v = getView();
		ListView lv = v == null ? null : (ListView) v.findViewById(R.id.lv_map_overlays_list);
		// The layout must contain lv_map_overlays_list; without it setup fails at once.
		if (lv == null)
			throw new IllegalStateException("lv == null");

		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!(parent instanceof ListView))
					return;

				final ListView lv = (ListView) parent;
				// Example: tapping an unchecked WIFI row requests visible, gets false and is
				// unchecked, then is checked again when the MAC dialog closes.
				if (!((LAYER) mAdapter.getItem(position))
						.setVisibleAsync(lv.isItemChecked(position),
								new Runnable() {

									@Override
									public void run() {
										lv.setItemChecked(position, true);
									}
								}))
					lv.setItemChecked(position, false);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_map_overlays, menu);
		MenuItem miSelectAll = menu.findItem(R.id.ab_menu_overlays_select_all);
		miSelectAll.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// Toggles every listed layer against isAllVisible and redraws the rows.
				mAdapter.switchSelectAll();
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public int getBackgroundColor() {
		return 0;
	}
}
