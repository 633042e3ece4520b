/*
 * Base for icon overlays. A single tap selects the marker through the map view, and long presses
 * are consumed. Markers are stored both in the inherited item list and in a string-keyed map for
 * lookup. The floor id is read once from the map view at construction, and markers whose
 * hasContent() is false are left out of hit tests. Subclasses add markers with addMarker and then
 * call populate() themselves.
 */
package com.cynovel.indoorroute.maps.overlays;

import com.cynovel.indoorroute.maps.MapTools;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.HashMap;

public class MapOverlayAbstract extends ItemizedIconOverlay {
	
	protected final MapView m_mapView;
	protected final int m_floorId;

	public MapOverlayAbstract(final MapView mv) {
		super(mv.getContext(), new ArrayList<Marker>(),
			new OnItemGestureListener<Marker>() {
				@Override
				public boolean onItemSingleTapUp(int index, Marker item) {
					mv.selectMarker(item);
					return true;
				}

				@Override
				public boolean onItemLongPress(int index, Marker item) {
					return true;
				}
				});
		m_mapView = mv;
		m_floorId = MapTools.getFloorId(mv);
	}
	
	//storage for fast access and fast removal
	protected final HashMap<String, Marker> m_mapMarkers = new HashMap<String, Marker>();

	/**
	 * Empties both stores before populate() so the overlay's drawn items match the now empty
	 * lists.
	 */
	public void removeAllMarkers() {
		m_mapMarkers.clear();
		mItemList.clear();
		populate();
	}

	public void addMarker(Marker mk) {
		// Uses the marker's toString() as its key.
		addMarker(mk, mk.toString());
	}

	public void addMarker(Marker mk, String sIdx) {
		// A key that is already present leaves the earlier marker in place and drops the new one.
		// A null key skips the check, so it is added and replaces whatever map entry sits under
		// null.
		if(sIdx!=null)
			if(mItemList.contains(sIdx) || m_mapMarkers.containsKey(sIdx))
				return;
		
		// Does not call populate(); callers do that after adding a batch.
		mk.setParentHolder(this);
		this.mItemList.add(mk);
		m_mapMarkers.put(sIdx, mk);
	}

	/**
	 * Returns null for an unknown key.
	 */
	Marker getMarker(String sIdx) {
		try {
			return m_mapMarkers.get(sIdx);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	@Override
	protected boolean markerHitTest(final Marker marker, final Projection pj, final float x, final float y) {
		// Markers without content can never be tapped or selected.
		if(!marker.hasContent())
			return false;
		return super.markerHitTest(marker, pj, x, y);
	}

}
