/*
 * Keeps a marker layer in step with trackable objects reported through a listener. Subclasses
 * decide which objects belong to the layer and how markers are built and updated.
 * getTrackerListener lazily creates one listener and returns that same one on every later call.
 * Adds and removes only set a flag, and populate() runs when onCommitChanges finds it set, so
 * changes are meant to sit between onBeginChanges and onCommitChanges.
 */
package com.cynovel.indoorroute.maps.overlays;

import com.cynovel.indoorroute.maps.tracker.ITrackableListener;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.indoorroute.utils.IUniversalIface;
import com.cynovel.utilslib.Logger;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.MapView;

public abstract class MapOverlayTrackable extends MapOverlayAbstract implements ILayerOverlay {
    private ITrackableListener m_listener;

    protected abstract Marker createMarker(TrackableObject object);
    protected abstract boolean checkTrackableType(TrackableObject object);
    protected abstract void updateMarker(TrackableObject object);

    public MapOverlayTrackable(MapView map) {
        super(map);
    }

    public ITrackableListener getTrackerListener() {
        return m_listener != null ? m_listener : (m_listener = new ITrackableListener() {
            boolean m_bShouldPopulated = false;

            @Override
            public void onCommitChanges() {
                if (!m_bShouldPopulated) {
                    return;
                }
                m_bShouldPopulated = false;
                populate();
            }

            @Override
            public void onAdded(final TrackableObject object, IUniversalIface param) throws IllegalStateException {
                if (!checkTrackableType(object)) {
                    return;
                }

                // Markers are keyed by the object's key, which onRemoved uses to find them again.
                addMarker(createMarker(object), object.getKey());
                m_bShouldPopulated = true;
            }

            @Override
            public void onUpdated(TrackableObject object, IUniversalIface param) throws IllegalStateException {
                if (!checkTrackableType(object)) {
                    return;
                }

                // Updates do not set the flag, so a batch of only updates never calls populate.
                updateMarker(object);
            }

            @Override
            public void onRemoved(TrackableObject object) {
                if (!checkTrackableType(object)) {
                    return;
                }

                // Set before the removal, so a failing removal still repopulates on commit; any
                // exception, such as one raised for a key with no marker, is only logged.
                m_bShouldPopulated = true;
                try {
                    String key = object.getKey();
                    Marker marker = m_mapMarkers.remove(key);
                    mItemList.remove(mItemList.indexOf(marker));
                    marker.setParentHolder(null);
                } catch (Exception e) {
                    Logger.log("Exception " + e.getMessage());
                    e.printStackTrace();
                }
            }

            @Override
            public void onBeginChanges() {
                m_bShouldPopulated = false;
            }
        });
    }
}
