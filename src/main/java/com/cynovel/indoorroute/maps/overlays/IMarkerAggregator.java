/*
 * Declares one check that takes a Marker and answers with a boolean.
 */
package com.cynovel.indoorroute.maps.overlays;

import com.mapbox.mapboxsdk.overlay.Marker;

public interface IMarkerAggregator {
	
	boolean aggregate(Marker mk);

}
