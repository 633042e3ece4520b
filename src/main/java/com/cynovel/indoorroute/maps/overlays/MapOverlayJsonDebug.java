/*
 * Fetches point groups as JSON from the configured server with an authorization header. Points on
 * the overlay's floor are drawn as small circles labelled "x,y", coloured by the index of their
 * group. The first fetch starts in the constructor, and reload() is ignored while a request is
 * pending. Results are added to the existing markers, and a point whose key is already present is
 * skipped. The markers report no content, so they are drawn but cannot be tapped.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.drawable.BitmapDrawable;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.ClientConfig;
import com.cynovel.indoorroute.app.ui.DrawableHelper;
import com.cynovel.indoorroute.app.ui.DrawableTextWriter;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.utils.AbstractAuthenticatedCachedJsonArrayAdapter;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.cynovel.utilslib.Utils;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;

//debug overlay showing point groups loaded from the server
public class MapOverlayJsonDebug extends MapOverlayAbstract implements ILayerOverlay{

	public MapOverlayJsonDebug(MapView mv) {
		super(mv);
		reload();
	}

	/**
	 * Expects an array of objects, each with a "points" array; a missing key throws JSONException,
	 * which the request callback logs.
	 */
	private void readMarkers(String strJson) throws JSONException {
		JSONArray jsonAll = new JSONArray(strJson);
		int jsonAllSize = jsonAll.length();
		for(int idx=0; idx<jsonAllSize; idx++){
			JSONObject j = jsonAll.getJSONObject(idx);
			JSONArray jPoints = j.getJSONArray("points");
			readPoints(idx, jPoints);
		}
	}
	
	/**
	 * Circle radius of 3 dp, converted to pixels once when the class loads.
	 */
	public static final int RADIUS = Utils.dpToPx(3);
	public static final int[] COLORS = new int[]{
		Tools.getColor(R.color.blue_dark),
		Tools.getColor(R.color.red_dark),
		Tools.getColor(R.color.green_dark),
		Tools.getColor(R.color.gray_dark),
		Tools.getColor(R.color.yellow_dark)
	};

	private void readPoints(int groupIdx, JSONArray jPoints) {
		// Colours cycle by group index; group 7 gives 7 % 5 = 2, which is green_dark.
		int color = COLORS[groupIdx % COLORS.length];
		int jPointsSize = jPoints.length();
		for(int idx=0; idx<jPointsSize; idx++){
			JSONObject j = jPoints.getJSONObject(idx);
			final IRPoint pt = IRPoint.fromJson(j);
			// Skips entries that IRPoint.fromJson returns as null and points on other floors.
			if(pt==null || !Tools.isEqual(pt.z, m_floorId))
				continue;

			MapMarkerAbstract marker = new MapMarkerAbstract(m_mapView, MapTools.geo(m_mapView, pt)) {
				@Override
				public IRPoint getIRPoint() {return pt;}
				// No content means markerHitTest rejects these markers.
				@Override
				public boolean hasContent() {
					return false;
				}
			};
			
			BitmapDrawable icon = new DrawableTextWriter()
			.base(DrawableHelper.circle(RADIUS, color))
			.preserveCenter()
			.textColor(color)
			.textTiny()
			.text(pt.x+","+pt.y)
			.render();

			marker.setParentHolder(this);
			marker.setMarker(icon);
			marker.setHotspot(Marker.HotspotPlace.CENTER);
			
			// Keyed by pt.toString(), so a point whose key already exists, whether from an earlier
			// group or an earlier reload, keeps its first marker and colour.
			addMarker(marker, pt.toString());
		}
		// Called once per group, after all its markers are added.
		populate();
	}

	@Override
	public LAYER whichLayer() {
		return LAYER.POINTS;
	}
	
	/**
	 * Set when a request is issued and cleared in its callback, so overlapping reloads are
	 * dropped.
	 */
	private boolean reloadInProgress;

	public void reload() {
		if(reloadInProgress)
			return;
		// The token is looked up for the current object ID and sent as the Authorization header.
		String authToken = AbstractAuthenticatedCachedJsonArrayAdapter.getAuthProperty(ClientConfig.getCurrentObjectID());
		final AQuery aq = new AQuery(Utils.getApplicationContext());
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String obj, AjaxStatus status) {
				// Cleared before the null check, so a failed request still allows the next reload.
				reloadInProgress = false;
				if(obj==null)
					return;
				try {
					readMarkers(obj);
				} catch (Exception e) {
					Logger.log(e);
				}
			}
		};
		cb.header("Authorization", authToken);
		String server = ClientConfig.getServerIP();
		String url = "https://"+server+"/api_v1/tpoints.json";
		Logger.log(url);
		aq.ajax(url , String.class, cb);
		reloadInProgress = true;
	}

	@Override
	public int getOverlayIndex() {
		return FragmentMap.MAP_LAYER_INDEX_POINTS;
	}
}
