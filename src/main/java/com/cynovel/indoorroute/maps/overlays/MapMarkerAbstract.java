/*
 * Base class for map pins that keeps the MapView it was built for and starts with an empty title
 * and description. When its info bubble is shown, the bubble is not panned at once; after the
 * bubble's first layout, once its bounds are known, the map is animated only if the bubble lies
 * outside the screen. Subclasses supply the IRPoint the pin stands for.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.graphics.Rect;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zenrera.indoorroute.IRPoint;
import com.cynovel.indoorroute.maps.FragmentMap;
import com.indoorroute.redsquare.R;
import com.mapbox.mapboxsdk.api.ILatLng;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

public abstract class MapMarkerAbstract extends Marker {

	protected final MapView m_mapView;

	/**
	 * Looks up whatever fragment sits in the R.id.stub container of the map's activity and returns
	 * null unless it is a FragmentMap; the cast means the map's context has to be a
	 * FragmentActivity.
	 */
	protected FragmentMap _getFragmentMap() {
		Fragment f = ((FragmentActivity) m_mapView.getContext()).getSupportFragmentManager().findFragmentById(R.id.stub);
		return f instanceof FragmentMap ? (FragmentMap) f : null;
	}

	public MapMarkerAbstract(MapView mv, ILatLng geoPt) {
		// geoPt has to be a LatLng at runtime; any other ILatLng implementation fails this cast
		// with a ClassCastException.
		super(mv, "", "", (LatLng) geoPt);
		m_mapView = mv;
	}

	@Override
	public void showBubble(InfoWindow bubble, final MapView mv, final boolean panIntoView) {
		super.showBubble(bubble, mv, false);	//panning is done manually below
		
		/*
		 * Wait for the first layout of the bubble, when its bounds are known, and then pan it into view
		 */
		bubble.getView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			// The listener stays attached, but only its first call does anything, so later
			// relayouts of the bubble never pan the map again.
			public boolean m_bFirstCall = true;
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if(!m_bFirstCall)
					return;
				m_bFirstCall = false;
				if(panIntoView){
				    Rect frame = mv.getProjection().getScreenRect();
				    int h2 = frame.height()/2;
				    int w2 = frame.width()/2;
				    //pin and bubble
				    Rect r = new Rect(left, top, right, bottom);
				    // Since w2 and h2 are half the frame size, the second offset reduces to
				    // (-frame.left, -frame.top). Example: frame 0,0,1000,800 gives w2=500, h2=400;
				    // bubble 900..1100 x 100..300 becomes 400..600 x -300..-100, which is outside
				    // the frame, so the map animates to the geo point under pixel (500,-200).
				    r.offset(-w2, -h2);
				    
				    if(!frame.contains(r)){
				    	r.offset(w2-frame.left-frame.width()/2, h2-frame.top-frame.height()/2);
					    ILatLng geoPointCenter = mv.getProjection().fromPixels(r.centerX(), r.centerY());
					    mv.getController().animateTo(geoPointCenter);    	
				    }
				}
			}
		});
		
	}
	
	public abstract IRPoint getIRPoint();

}
