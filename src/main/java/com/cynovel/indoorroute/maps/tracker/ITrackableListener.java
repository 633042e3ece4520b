/*
 * Receives notice when a TrackableObject is added, updated with an IUniversalIface point, or
 * removed, along with begin and commit calls around changes; each change method may throw
 * IllegalStateException.
 */
package com.cynovel.indoorroute.maps.tracker;

import com.cynovel.indoorroute.utils.IUniversalIface;

public interface ITrackableListener {
    void onUpdated(TrackableObject trackableObject, IUniversalIface universalPoint) throws IllegalStateException;

    void onAdded(TrackableObject trackableObject, IUniversalIface universalPoint) throws IllegalStateException;

    void onRemoved(TrackableObject trackableObject) throws IllegalStateException;

    void onBeginChanges();

    void onCommitChanges();
}
