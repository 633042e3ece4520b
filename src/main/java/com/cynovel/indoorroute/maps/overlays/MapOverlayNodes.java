/*
 * Shows one pin for each route node on the map's floor, labelled with the node's hash code.
 * Tapping a pin opens a popup with two buttons: one sets the node as the user's location, and the
 * other starts a route to it. Markers are created and moved through the trackable base's
 * createMarker and updateMarker hooks, keyed by the tracked object's key, which also becomes the
 * marker title.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.RouteNode;
import com.cynovel.indoorroute.app.ui.DrawableTextWriter;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.Tools;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class MapOverlayNodes extends MapOverlayTrackable {

	/**
	 * Read from the map view once in the constructor, so a node whose floor differs from this
	 * value never gets a marker.
	 */
	private final int m_floorId;

	public MapOverlayNodes(MapView mapView) {

		super(mapView);
		m_floorId = MapTools.getFloorId(mapView);
	}

	@Override
	protected Marker createMarker(TrackableObject t) {
		return new MapMarkerNode(m_mapView, t);
	}

	@Override
	protected void updateMarker(TrackableObject t) {
		// The marker is looked up by the same key that checkTrackableType requires to be non-null.
		MapMarkerNode m = (MapMarkerNode) getMarker(t.getKey());
		m.update(m_mapView, t);
	}

	@Override
	protected boolean checkTrackableType(TrackableObject t) {
		// All four conditions must hold. A node on another floor is rejected even when its key is
		// valid.
		return t != null && t.getNode() != null && t.getKey() != null && Tools.isEqual(t.getNode().z, this.m_floorId);
	}

	@Override
	public LAYER whichLayer() {
		return LAYER.NODES;
	}

	private class MapMarkerNode extends MapMarkerAbstract {
		private TrackableObject m_t;

		@Override
		protected InfoWindow createTooltip(MapView aView) {
			// The popup is built with its description text hidden. Both click handlers read m_t
			// when the button is pressed, so they act on the node given by the latest update.
			return new PopupView(R.layout.fragment_map_popup_node, aView, false) {
				@Override
				public void onOpen(Marker marker) {
					View view = getView();
					String title = marker.getTitle();
					AQuery aq = new AQuery(view);
					aq.id(R.id.tv_pin_descr).gone();
					aq.id(R.id.bt_pin_im_here).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							RouteNode n = m_t.getNode();
							// Sets the tapped node as the user's location and closes the popup.
							MapLocationProvider.getInstance().setOverloadMyLocation(n);
							closeToolTip();
						}
					});
					aq.id(R.id.bt_pin_route_to).clicked(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The popup closes before routing starts, and the node is passed as
							// both arguments to routeTo.
							closeToolTip();
							RouteNode n = m_t.getNode();
							MapLocationProvider.getInstance().router().routeTo(n, n);
						}
					});
				}
			};
		}

		public MapMarkerNode(MapView mapView, TrackableObject t) {
			super(mapView, MapTools.geo(mapView, t.getNode()));
			// The label is the node's hashCode in tiny red text centered on the pin image, and it
			// is drawn only here.
			setMarker(new DrawableTextWriter().base(R.drawable.map_pin_node).text(String.valueOf(t.getNode().hashCode()))
					.textTiny().textColor(Color.RED).gravity(Gravity.CENTER).render());
			setHotspot(HotspotPlace.CENTER);
			setTitle(t.getKey());
			// m_t is assigned after the marker is set up, so getIRPoint returns null until this
			// line runs.
			m_t = t;
		}

		public void update(MapView mapView, TrackableObject t) {
			m_t = t;
			// Only the tracked object and the position change; the label keeps the hash code drawn
			// in the constructor.
			setPoint(MapTools.geo(mapView, t.getNode()));
		}

		@Override
		public IRPoint getIRPoint() {
			return m_t == null ? null : m_t.getNode();
		}
		
		@Override
		public boolean hasContent() {
			return true;
		}
	}

	@Override
	public int getOverlayIndex() {
		return FragmentMap.MAP_LAYER_INDEX_NODES;
	}
}
