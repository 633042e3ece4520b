/*
 * Places a tap marker on the map at an IR point and gives it a popup of actions for that spot. The
 * constructor converts the point to map coordinates and anchors the marker there. createTooltip
 * builds a PopupView whose onOpen wires the buttons each time the popup opens, converting the
 * marker's position back to IR coordinates for the actions. The actions reach the map fragment
 * through _getFragmentMap and the shared MapLocationProvider, and closing the popup removes the
 * marker from the map view.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.IRPoint;
import com.indoorroute.redsquare.R;
import com.cynovel.indoorroute.MapArea;
import com.cynovel.indoorroute.app.FragmentSearchResult;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class MarkerTap extends MapMarkerAbstract {
	private final IRPoint m_pt;
	private final MapArea m_area;
	private final MapView m_mapView;
	private final PositionTrackerHandler m_trackerHandler;

	public MarkerTap(MapView mapView, PositionTrackerHandler trackerHandler, IRPoint pt, MapArea area) {
		super(mapView, MapTools.geo(mapView, pt));
		m_pt = pt;
		m_area = area;
		m_mapView = mapView;
		m_trackerHandler = trackerHandler;
		// The marker drawable comes from the R.color.transparent color resource, and CENTER puts
		// the hotspot on the tapped point itself.
		setMarker(com.cynovel.indoorroute.utils.Tools.getResources().getDrawable(R.color.transparent));
		setHotspot(HotspotPlace.CENTER);
	}

	@Override
	protected InfoWindow createTooltip(MapView mv) {
		return new PopupView(com.indoorroute.redsquare.R.layout.fragment_map_popup_just_tap, mv, true) {

			// Set on each open; onClose uses it to remove this marker, and does nothing if the
			// popup closes before any open.
			private Marker m_marker;

			@Override
			public void onOpen(final Marker marker) {
				m_marker = marker;
				// ptTap is recomputed from the marker's map position rather than taken from m_pt,
				// and every button below captures this value.
				final IRPoint ptTap = MapTools.geo2irxy(m_mapView, m_marker.getPoint());
				AQuery aq = new AQuery(getView());
				// What's here is hidden when there is no area or the area has no linkedNodes. Its
				// click still rechecks m_area and the map fragment before opening the search
				// results for m_area.id.
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_whats_here).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						closeToolTip();
						if (m_area == null)
							return;

						FragmentMap fragmentMap = _getFragmentMap();
						if (fragmentMap == null)
							return;

						com.cynovel.indoorroute.app.MainActivity.fragmentTransaction(
								fragmentMap,
								new FragmentSearchResult(),
								FragmentSearchResult.createSearchArguments(m_area.id),
								null);
					}
				}).visibility(m_area == null || m_area.linkedNodes == null ? View.GONE : View.VISIBLE);

				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						closeToolTip();
						MapLocationProvider.getInstance().setOverloadMyLocation(ptTap);
					}
				});

				aq.id(com.indoorroute.redsquare.R.id.bt_pin_route_to).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						closeToolTip();
						MapLocationProvider.getInstance().router().routeTo(ptTap);
					}
				});

				// Cancel route is shown only if the router was active when the popup opened; the
				// visibility is not refreshed while the popup stays open.
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_cancel_route).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						closeToolTip();
						MapLocationProvider.getInstance().router().cancel();
					}
				}).visibility(MapLocationProvider.getInstance().router().isActive() ? View.VISIBLE : View.GONE);

				aq.id(com.indoorroute.redsquare.R.id.bt_pin_put_bookmark).clicked(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						closeToolTip();

						FragmentMap fragmentMap = _getFragmentMap();
						if (fragmentMap == null)
							return;

						fragmentMap.createBookmark(ptTap);
					}
				});
			}

			@Override
			public void onClose() {
				if (m_marker == null)
					return;

				m_mapView.removeMarker(m_marker);
			}
		};
	}

	@Override
	protected FragmentMap _getFragmentMap() {
		// The map view's context must be a FragmentActivity or this cast throws. Null is returned
		// when the fragment in R.id.stub is not a FragmentMap, and callers then skip their action.
		FragmentActivity fa = (FragmentActivity) m_mapView.getContext();
		FragmentManager fm = fa.getSupportFragmentManager();
		Fragment f = fm.findFragmentById(com.indoorroute.redsquare.R.id.stub);
		if (f instanceof FragmentMap)
			return (FragmentMap) f;
		return null;
	}

	@Override
	public IRPoint getIRPoint() {
		return m_pt;
	}

	@Override
	public boolean hasContent() {
		return true;
	}
}
