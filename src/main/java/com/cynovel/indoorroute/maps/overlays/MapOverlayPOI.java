/*
 * Fills a map layer with markers built from the hotpoints of a POI adapter. It loads them once
 * when built and again each time the adapter reports a change. Each hotpoint is processed once,
 * and its markers are kept only if they are on this overlay's floor. Markers at the same point are
 * keyed by the point's string form, so a marker that can aggregate absorbs later ones at that
 * point instead of adding a duplicate.
 */
package com.cynovel.indoorroute.maps.overlays;

import android.database.DataSetObserver;

import com.cynovel.indoorroute.maps.overlays.manager.LAYER;
import com.cynovel.indoorroute.maps.tracker.PositionTrackerHandler;
import com.cynovel.indoorroute.utils.IRMapPoiAdapter;
import com.cynovel.indoorroute.utils.WeakValueHashMap;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.HashSet;

public class MapOverlayPOI extends MapOverlayAbstract implements ILayerOverlay {

	WeakValueHashMap<String, Marker> m_map = new WeakValueHashMap<>();
	/**
	 * Hotpoints already turned into markers, which stops a change notification from adding them
	 * again.
	 */
	HashSet<MarkerHotpoint.Hotpoint> m_setHpt = new HashSet<>();
	IRMapPoiAdapter m_adapter;
	private final PositionTrackerHandler m_trackerHandler;

	private LAYER mLayer;

	public MapOverlayPOI(MapView mapView, IRMapPoiAdapter adapter, final LAYER which,
			PositionTrackerHandler trackerHandler) {
		super(mapView);
		mLayer = which;
		m_trackerHandler = trackerHandler;
		// A null adapter fails this check, so the overlay stays empty and no observer is
		// registered.
		if (!(adapter instanceof IRMapPoiAdapter))
			return;
		m_adapter = adapter;
		int cnt = adapter.getCount();
		for (int i = 0; i < cnt; i++)
			addHpt(adapter.getPoiInfo(i));
		if (cnt > 0)
			populate();

		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				// Adapter changes go through addHpt again, so only hotpoints not yet in m_setHpt
				// add markers.
				for (int i = 0; i < m_adapter.getCount(); i++)
					addHpt(m_adapter.getPoiInfo(i));
			}
		});
	}

	private boolean addHpt(MarkerHotpoint.Hotpoint hpt) {
		if (m_setHpt.contains(hpt) || hpt == null)
			return false;

		m_setHpt.add(hpt);

		for (MarkerHotpoint m : hpt.createMarkers(m_mapView, m_trackerHandler)) {
			// Markers whose point is on another floor are dropped; the hotpoint still counts as
			// handled.
			if (m.getIRPoint().z != m_floorId)
				continue;
			addMarker(m);
		}
		return true;
	}

	@Override
	public void addMarker(Marker m) {
		// Markers are keyed by the point's string form, so two markers share a slot only when
		// their points print the same.
		String key = m.getPoint().toString();
		Marker existent = m_map.get(key);
		if (existent instanceof IMarkerAggregator) {
			// When the existing marker accepts m, nothing is added. Otherwise m replaces the
			// existing entry in the map and is added as its own item.
			if (((IMarkerAggregator) existent).aggregate(m))
				return;
		}
		m_map.put(key, m);
		super.addItem(m);
	}

	@Override
	public LAYER whichLayer() {
		return mLayer;
	}
}
