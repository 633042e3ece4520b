/*
 * Limits the Wi-Fi overlay to stations chosen in a debug setting and labels their pins with names
 * from it. The selection is parsed from JSON once in the constructor, so a later change to the
 * setting only affects a new overlay. The popup shows the station MAC, or a stored replacement,
 * and wires hidden debug start and stop buttons to the map fragment.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.app.Activity;
import android.view.View;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.app.dialog.DialogMacSelector;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.google.gson.GsonBuilder;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

public class MapOverlayWifiFiltered extends MapOverlayWifi

{
	private final DialogMacSelector.Selected selectedMacs;
	public MapOverlayWifiFiltered(Activity iactivity, MapView mapView) {
		super(iactivity, mapView);
		Logger.log("created overlay Friends");
		// Gson returns null for a null string, so with no stored setting selectedMacs stays null
		// and the filter lets every station through.
		selectedMacs = new GsonBuilder().create().fromJson(Tools.getSettingString(R.string.prefs_dbg_mac_set, null), DialogMacSelector.Selected.class);
	}

	@Override
	protected boolean checkTrackableType(TrackableObject t) {
		if (!super.checkTrackableType(t))
			return false;

		// When the own-location source is overloaded, the device's own MAC is kept off this
		// overlay; the match ignores case.
		if (MapLocationProvider.getInstance().isMyLocationOverloaded()) {
			if (t.getKey().equalsIgnoreCase(Tools.myMac())) {
				return false;
			}
		}

		if (selectedMacs == null || selectedMacs.isEmpty())
			return true;

		// Keys are lowercased before the lookup, so the selection has to hold lowercase MACs to
		// match.
		return selectedMacs.containsKey(t.getKey().toLowerCase());
	}// func

	@Override
	protected String getMarkerTitle(TrackableObject t) {
		// A selection entry with a non-empty value replaces the MAC as the pin label; otherwise
		// the base title, the MAC, is used.
		final String _title = selectedMacs == null ? null : selectedMacs.get(t.getKey().toLowerCase()); 
		if (!Tools.isEmpty(_title))
			return _title;
		return super.getMarkerTitle(t);
	}

	@Override
	protected PopupView getPopupView(final MapMarkerWifiUser marker,
			final MapView mapView) {
		final WifiStation clt = marker.m_clt;
		return new PopupView(R.layout.fragment_map_popup_wifi_point, mapView, false) {
			MapMarkerAbstract mMarker = marker;
			@Override
			public void onOpen(Marker iMarker) {
				
				final View view = getView();
				// A replacement saved earlier under the prefix key plus the station MAC is shown
				// in place of the real MAC.
				final String _mac = Tools.getSharedPreferences().getString(Tools.getString(R.string.prefs_dbg_mac_replace_prefix) + clt.mac, null);
				final AQuery aq = new AQuery(view);
				aq.id(R.id.te_wifi_mac).text(Tools.isEmpty(_mac) ? clt.mac : _mac);

				
				
				// Both debug buttons are wired but start hidden; each closes the popup and passes
				// the marker's point and the MAC from the text field, saved through _readMac, to
				// the fragment.
				aq.id(R.id.bt_pin_im_here_start_debug).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMarker.closeToolTip();
						FragmentMap _fragment = mMarker._getFragmentMap();
						_fragment._debug_imHere_start(mMarker.getIRPoint(), _readMac(aq));
					}
				}).visibility(View.GONE);

				aq.id(R.id.bt_pin_im_here_stop_debug).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mMarker.closeToolTip();
						FragmentMap _fragment = mMarker._getFragmentMap();
						_fragment._debug_imHere_stop(mMarker.getIRPoint(), _readMac(aq));
					}
				}).visibility(View.GONE);
				
			}// on open

			// stores an edited MAC as the replacement for this station
			private String _readMac(final AQuery aq) {
				final String _macReplaced = aq.id(R.id.te_wifi_mac).getText().toString();
				if (!clt.mac.equals(_macReplaced))
					Tools.getSharedPreferences().edit().putString(Tools.getString(R.string.prefs_dbg_mac_replace_prefix) + clt.mac, _macReplaced).apply();
				return _macReplaced;
			}// func

		};
	}
	
	@Override
	public int getOverlayIndex() {	return FragmentMap.MAP_LAYER_INDEX_WIFI;	}

}
