/*
 * Lets an overlay report which LAYER it belongs to.
 */
package com.cynovel.indoorroute.maps.overlays;

import com.cynovel.indoorroute.maps.overlays.manager.LAYER;

public interface ILayerOverlay {

	LAYER whichLayer();

}
