/*
 * Backs the layer selection list with the layers a user may toggle, kept in enum order. init adds
 * the menu-listed non-POI layers and subscribes to MapPoiAdapterManager. POI layers are appended
 * as their adapters arrive, and the finish callback sorts and refreshes the list. Each row shows a
 * title, an icon, a description line for social layers, and a checked state taken from stored
 * visibility.
 */
package com.cynovel.indoorroute.maps.overlays.manager;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.indoorroute.utils.IRMapPoiAdapter;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapLayersAdapter extends BaseAdapter implements MapPoiAdapterManager.Listener {

	class Holder {
		TextView title;
		TextView descr;
		ImageView icon;

		public Holder(View base) {
			title = (TextView) base.findViewById(R.id.tv_overlay_title);
			descr= (TextView) base.findViewById(R.id.tv_overlay_descr);
			icon = (ImageView) base.findViewById(R.id.iv_overlay_icon);

			base.setTag(this);
		}
	}

	private List<LAYER> mLayers;

	public MapLayersAdapter() {
		mLayers = new ArrayList<>();
	}

	public void init() {
		for (LAYER l : LAYER.values()) {
			if (!l.shouldBeFiltered() && !l.isPoi())
				mLayers.add(l);
		}
		MapPoiAdapterManager.getInstance()
				.addListener(this);
	}

	public void switchSelectAll() {
		boolean bVisible = !isAllVisible();
		for (LAYER l : mLayers) {
			// Forced off-site dialogs keep this from opening login or MAC dialogs, so social and
			// WIFI layers change only as those shortcut rules allow.
			l.setVisibleAsync(bVisible, null, true);
		}
		notifyDataSetChanged();
	}

	public boolean isAllVisible() {
		for (LAYER l : mLayers) {
			// Async layers are ignored, so the list counts as all visible when every other layer
			// is. With no other layers the answer is true, and the toggle then hides all.
			if (!l.isAsync() && !l.isVisible())
				return false;
		}
		return true;
	}

	@Override
	public void onPoiAdapterReceived(LAYER layer, IRMapPoiAdapter poiAdapter) {
		// No refresh happens here; rows appear once onPoiAdapterFinish sorts and notifies.
		mLayers.add(layer);
	}

	@Override
	public void onPoiAdapterFinish() {
		Collections.sort(mLayers, new Comparator<LAYER>() {

			@Override
			public int compare(LAYER lhs, LAYER rhs) {
				return lhs.ordinal() - rhs.ordinal();
			}
		});

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mLayers.size();
	}

	@Override
	public Object getItem(int i) {
		return mLayers.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup parent) {
		Holder holder = null;
		if (convertView == null) {
			convertView = View.inflate(Utils.getApplicationContext(), R.layout.fragment_map_overlays_list_item, null);
			holder = new Holder(convertView);
		} else {
			holder = (Holder) convertView.getTag();
		}

		LAYER layer = mLayers.get(i);

		if (convertView == null
				|| holder == null
				|| layer == null)
			return null;

		holder.title.setText(layer.menuTitle());
		holder.icon.setImageResource(layer.iconResource());
		// Besides the text and icon, the row's checked state is set on the parent, which must be a
		// ListView for that cast to succeed.
		holder.descr.setVisibility(layer.isSocialRequired() ? View.VISIBLE : View.GONE);
		((ListView) parent).setItemChecked(i, layer.isVisible());

		return convertView;
	}
}
