/*
 * Draws one marker per monitor point on the current floor and tints each by its server state,
 * using the updated monitor data that the trackable base passes to createMarker and updateMarker.
 * reload fetches a space-separated address list from the server into apEnabled, then redraws every
 * existing marker. resetBitmap reads apEnabled each time it runs, so markers created before the
 * first response show as not enabled until the callback redraws them. The constructor starts the
 * first reload.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.Color;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.MonitorPoint;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ui.DrawableHelper;
import com.cynovel.indoorroute.app.ui.DrawableTextWriter;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.HashSet;

public class MapOverlayMonitors extends MapOverlayTrackable {

	/**
	 * Set once a request is sent and cleared when its callback runs, so repeated reload calls
	 * while a request is pending do nothing.
	 */
	private boolean reloadInProgress;
	/**
	 * Addresses the server reported, or null until the first non-null response arrives.
	 */
	private HashSet<String> apEnabled;
	
	public MapOverlayMonitors(MapView mapView) {
		super(mapView);

		reload();
	}

	public void reload() {
		if (reloadInProgress)
			return;
		// The Authorization header is built from the current object ID.
		String auth = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
		AQuery aq = new AQuery(Utils.getApplicationContext());
		AjaxCallback<String> callback = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				reloadInProgress = false;
				// A null body leaves the previous apEnabled set in place.
				if (json == null)
					return;
				try {
					// The whole set is replaced, so an address missing from the new response stops
					// counting as enabled.
					apEnabled = new HashSet<>();
					String[] split = json.split(" ");
					if (split != null)
						for (int i = 0; i < split.length; i++) {
							String s = split[i];
							// Consecutive spaces produce empty tokens, which are skipped; for
							// example "a  b" yields only a and b.
							if (!Tools.isEmpty(s))
								apEnabled.add(s.trim());
						}
					
					// Markers are redrawn here because each one reads apEnabled only when its
					// bitmap is rebuilt.
					for (Marker m : mItemList) {
						if (!(m instanceof MapMarkerMonitor))
							return;
						((MapMarkerMonitor) m).resetBitmap();
					}
				} catch (Exception e) {
					Logger.log(e);
				}
			}

		};
		callback.header("Authorization", auth);
		String url = "https://" + ClientConfig.getServerIP() + "/wifi/wifihosts";
		Logger.log(url);
		aq.ajax(url, String.class, callback);
		// The flag is raised after the request is queued, and the callback clears it.
		reloadInProgress = true;
	}
	
	@Override
	protected Marker createMarker(TrackableObject t) {
		return new MapMarkerMonitor(m_mapView, t.getMon());
	}

	@Override
	protected void updateMarker(TrackableObject t) {
		MapMarkerMonitor m = (MapMarkerMonitor) getMarker(t.getKey());

		if (m != null)
			m.update(m_mapView, t.getMon());
	}

	@Override
	protected boolean checkTrackableType(TrackableObject t) {
		// Accepts only objects that have a monitor point on this overlay's floor and a key,
		// because markers are looked up by that key.
		return t != null 
				&& t.getMon() != null 
				&& Tools.isEqual(t.getMon().z, this.m_floorId) 
				&& t.getKey() != null;
	}

	@Override
	public LAYER whichLayer() {
		return LAYER.MONITORS;
	}

	private class MapMarkerMonitor extends MapMarkerAbstract {

		private MonitorPoint m_mon;
		public MapMarkerMonitor(MapView mapView, MonitorPoint mon) {
			super(mapView, MapTools.geo(mapView, mon.x, mon.y, mon.z));
			m_mon = mon;
			resetBitmap();
		}
		
		public void update(MapView mapView, MonitorPoint mon){
			setPoint(MapTools.geo(mapView, mon));
			m_mon = mon;
			resetBitmap();
		}

		public void resetBitmap() {
			// An address counts as enabled only after a response has listed it.
			boolean enabled = apEnabled != null && apEnabled.contains(m_mon.address);
			DrawableTextWriter twMarker = new DrawableTextWriter();

			int radius = Utils.dpToPx(3)+1;
			// State 0 gives a translucent reddish dot, and any other state gives a greenish one.
			// The text is blue when the address is enabled, or else a dark red or dark green.
			if (m_mon.getServerState() == 0) {
				twMarker.base(DrawableHelper.circle(radius, Color.argb(150, 255, 150, 150)));
				twMarker.textColor(Tools.getResources().getColor(enabled ? R.color.bluel :  R.color.red_dark));
			} else {
				twMarker.base(DrawableHelper.circle(radius,Color.argb(150, 150, 255, 150)));
				twMarker.textColor(Tools.getResources().getColor(enabled ? R.color.bluel : R.color.green_dark));
			}
			setMarker(twMarker.preserveCenter().text(m_mon.address.replace("172.16.", "")).render());
			setHotspot(HotspotPlace.CENTER);
		}

		@Override
		public IRPoint getIRPoint() {
			return m_mon;
		}
		
		@Override
		public boolean hasContent() {
			return false;
		}
	}

	@Override
	public int getOverlayIndex() {
		return FragmentMap.MAP_LAYER_INDEX_MONITORS;
	}
}
