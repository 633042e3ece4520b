/*
 * An invisible, transparent marker placed at a map point only to carry the my-position popup. show
 * asks the map fragment to pop it up, and closing the popup removes the marker from the map again.
 * The popup offers cancelling an active route plus hidden debug actions: toggling an accuracy
 * meter, and starting or stopping a position recording, either by hand or with an automatic stop
 * after a time taken from the settings.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.view.View;

import com.androidquery.AQuery;
import com.zenrera.indoorroute.IRPoint;
import com.indoorroute.redsquare.R;
import com.cynovel.indoorroute.app.MainActivityBase;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.AccuracyMeter;
import com.cynovel.indoorroute.utils.Tools;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public class MarkerIm extends MapMarkerAbstract {

	public MarkerIm(MapView mapView, IRPoint irPoint) {
		super(mapView, MapTools.geo(mapView, irPoint));
		setMarker(Tools.getResources().getDrawable( R.color.transparent));

		setHotspot(HotspotPlace.BOTTOM_CENTER);
	}// constr

	public void show() {
		final FragmentMap _fm =  _getFragmentMap(); 
		_fm.popupMarker(this);
		
	}// func

	@Override
	protected InfoWindow createTooltip(MapView mapView) {
		return new PopupView(com.indoorroute.redsquare.R.layout.fragment_map_popup_my_position, mapView, false) {
			private Marker m_marker;

			@Override
			public void onOpen(Marker iMarker) {
				// Kept so onClose can remove this same marker from the map.
				m_marker = iMarker;
				final MarkerIm _marker = (MarkerIm) m_marker; 
				_marker.getIRPoint();

				final AQuery aq = new AQuery(getView());
				aq.id(com.indoorroute.redsquare.R.id.cb_auto_share_my_position).visibility(View.GONE);
				
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_share_my_pos).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						throw new IllegalStateException("not yet implemented");
					}// on clicked
				}).visibility(View.GONE);

				// Shown only while the router has an active route.
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_cancel_route).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						MapLocationProvider.getInstance().router().cancel();
					};// on clicked
				}).visibility(MapLocationProvider.getInstance().router().isActive() ? View.VISIBLE : View.GONE);

				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here_switch_accuracy_measurement).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						final FragmentMap _fragmentMap = _getFragmentMap();
						if(_fragmentMap == null) {
							Tools.toast(com.indoorroute.redsquare.R.string.msg_error);
							return;
						}
						
						// The first press creates a meter and registers it for Wi-Fi station
						// updates; the next press calls prepareToDie and drops it.
						if (mAccuracyMeter == null){
							mAccuracyMeter = new AccuracyMeter();
							PositionTrackerHandler.getInstance().addWifiStationListener(mAccuracyMeter);
						}else {
							mAccuracyMeter.prepareToDie();
							mAccuracyMeter = null;
						}
						return;
					}// on clicked
				}).visibility(View.GONE);

				
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here_start_debug_auto).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						final FragmentMap _fragment = _getFragmentMap();
						if(_fragment != null)
							_fragment._debug_imHere_start(getIRPoint(), Tools.myMac());

						// The setting is added to the current time in milliseconds below, so it is
						// used as a millisecond count.
						final int record_time = Tools.getSettingStringAsInteger(com.indoorroute.redsquare.R.string.prefs_timeout_record_auto_stop, com.indoorroute.redsquare.R.string.prefs_timeout_record_auto_stop_default);
						
						// counts down once a second, then stops the recording
						Tools.post(new Runnable() {
							// The deadline is fixed once, when the runnable is built; each run
							// reposts itself 1000 ms later until the deadline passes. With 5000
							// the log counts about 5 down to 1, and reaching 0 plays a sound and
							// stops the recording.
							long time = System.currentTimeMillis() + record_time;
							@Override
							public void run() {
								long delta = Math.max(0, time - System.currentTimeMillis());
								MainActivityBase.logDebug(String.format("ждите: %1$d сек.", delta / 1000L), 0, true);
								if (delta > 0) {
									Tools.post(this, 1000);
								} else {
									FragmentMap _fm = _getFragmentMap();
									MainActivityBase.logDebug(String.format("Можно идти дальше", delta), 0, true);
									Tools.playSound(2);
									if(_fm != null)
										_fm._debug_imHere_stop(getIRPoint(), Tools.myMac());
								}
							}// run
						});// post
					}// on clicked
				}).visibility(View.GONE);

				
				// The manual start and stop use the marker's current point and the device MAC;
				// both buttons start hidden.
				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here_start_debug).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						final FragmentMap _fragment = _getFragmentMap();
						if(_fragment != null)
							_fragment._debug_imHere_start(getIRPoint(), Tools.myMac());
					}// on clicked
				}).visibility(View.GONE);

				aq.id(com.indoorroute.redsquare.R.id.bt_pin_im_here_stop_debug).clicked(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeToolTip();
						final FragmentMap _fragment = _getFragmentMap();
						if(_fragment != null)
							_fragment._debug_imHere_stop(getIRPoint(), Tools.myMac());						
					}// on clicked
				}).visibility(View.GONE);

			}

			@Override
			public void onClose() {
				if(m_marker == null)
					return;
				m_mapView.removeMarker(m_marker);
			}
			
		};// return
	}// func

	/*************************** geo staff *****************************/
	@Override
	public IRPoint getIRPoint() {
		// Converts the current geo position back to map x/y on each call, so the result follows
		// any setPoint.
		return MapTools.geo2irxy(m_mapView, getPoint());
	}// func
	
	@Override
	public boolean hasContent() {
		return true;
	}

	/**
	 * Static, so the toggle state is shared by every MarkerIm, and at most one meter is alive
	 * until it is toggled off.
	 */
	private static AccuracyMeter mAccuracyMeter = null;
	
}// class
