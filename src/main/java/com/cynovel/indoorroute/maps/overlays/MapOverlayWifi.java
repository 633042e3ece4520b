/*
 * Shows Wi-Fi stations tracked by the trackable base overlay as map pins on the current floor. The
 * base class asks checkTrackableType which objects belong here, then calls createMarker for new
 * keys and updateMarker for known ones. Each marker keeps its station and glides to a new position
 * with a ValueAnimator. Subclasses supply the overlay index and may change the pin title and the
 * popup, which is null here.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.app.ui.DrawableTextWriter;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.Tools;
import com.cynovel.utilslib.Logger;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public abstract class MapOverlayWifi extends MapOverlayTrackable {
	protected final String m_myMac = Tools.myMac();
	protected final Activity m_activity;

	public MapOverlayWifi(Activity iactivity, MapView mapView) {
		super(mapView);
		m_activity = iactivity;
	}

	@Override
	protected Marker createMarker(TrackableObject obj) {
		Logger.log("Create "+obj.getKey());
		return new MapMarkerWifiUser(m_mapView, obj);
	}

	@Override
	protected void updateMarker(TrackableObject obj) {
		// Keys without a marker yet are skipped; the cast holds because createMarker in this class
		// only creates MapMarkerWifiUser.
		MapMarkerWifiUser _marker = (MapMarkerWifiUser) getMarker(obj.getKey());
		if (_marker != null)
			_marker.update(m_mapView, obj);
	}

	@Override
	protected boolean checkTrackableType(TrackableObject t) {
		final WifiStation _wifiStation = t == null ? null : t.getWifiStation();
		// Equivalent to: the object carries a station (instanceof is false for null), the
		// station's z equals m_floorId, and the key is non-null; anything else is rejected.
		return !(!(_wifiStation instanceof WifiStation) || !Tools.isEqual(_wifiStation.z , m_floorId) || t.getKey() == null);
	}

	@Override
	public LAYER whichLayer() {
		return LAYER.FRIENDS;
	}

	class MapMarkerWifiUser extends MapMarkerAbstract {
		protected WifiStation m_clt;
		public MapMarkerWifiUser(MapView mapView, TrackableObject t) {
			super(mapView, MapTools.geo(mapView, t.getWifiStation()));
			m_clt = t.getWifiStation();
			setMarker(getMarkerResource(t));
			setHotspot(HotspotPlace.BOTTOM_CENTER);
		}// func

		public void update(MapView mapView, TrackableObject obj) {
			m_clt = obj.getWifiStation();
			m_gptTo = MapTools.geo(mapView, m_clt);
			// The start is the point currently drawn, which during an animation is an interpolated
			// point, so a new move begins where the pin is rather than at the old target.
			m_gptFrom = getPoint();

			if (MapTools.equal(m_gptTo, m_gptFrom)) {
				setPoint(m_gptTo);
				return;
			}

			// an interrupted animation continues linearly from the current position
			boolean _isRunning = false;
			if (m_valueAnimator!=null && m_valueAnimator.isRunning()) {
				_isRunning = true;
				m_valueAnimator.cancel();
			}

			m_valueAnimator = ValueAnimator.ofFloat(0f, 1f);
			m_valueAnimator.setDuration(Tools.getResources().getInteger(R.integer.animation_short));
			m_valueAnimator.setInterpolator(_isRunning ? new LinearInterpolator() : new AccelerateDecelerateInterpolator());
			m_valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final float _fr = animation.getAnimatedFraction();
					// Linear blend between the two points; for example, from latitude 10 to 12 at
					// fraction 0.25 it gives 10 + 2 × 0.25 = 10.5.
					double lat = m_gptFrom.getLatitude() + (m_gptTo.getLatitude() - m_gptFrom.getLatitude()) * _fr;
					double lng = m_gptFrom.getLongitude() + _fr * (m_gptTo.getLongitude() - m_gptFrom.getLongitude());
					setPoint(new LatLng(lat, lng));
					m_mapView.invalidate();
					// Clearing the animator at the end lets the next update tell a finished move
					// from a running one.
					if(_fr == 1)
						m_valueAnimator = null;
				}
			});
			m_valueAnimator.start();
		}

		/**
		 * The listener reads m_gptFrom and m_gptTo on every frame, so update sets both before it
		 * calls start.
		 */
		private ValueAnimator m_valueAnimator;
		private ILatLng m_gptFrom;
		private LatLng m_gptTo;

		@Override
		protected InfoWindow createTooltip(MapView mapView) {
			return getPopupView(this, mapView);
		}

		@Override
		public IRPoint getIRPoint() {
			return m_clt;
		}

		@Override
		public boolean hasContent() {
			return true;
		}
	}// class

	protected Drawable getMarkerResource(TrackableObject t) {
		// Draws the title text onto a gray human pin; the base title is the station MAC.
		return new DrawableTextWriter().base(R.drawable.map_pin_human_gray).text(getMarkerTitle(t)).render();
	}

	protected String getMarkerTitle(TrackableObject t) {
		return t.getWifiStation().mac;
	}

	/*************************** popups *****************************/

	protected PopupView getPopupView(final MapMarkerWifiUser marker, final MapView mapView) {
		return null;
	}

	@Override
	public abstract int getOverlayIndex();

}// class
