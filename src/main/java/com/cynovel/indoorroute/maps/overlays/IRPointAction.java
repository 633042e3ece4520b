/*
 * An IRPoint built from a center point that also carries the following point and the
 * MapOverlayPath.PointerType chosen for it.
 */
package com.cynovel.indoorroute.maps.overlays;

import com.zenrera.indoorroute.IRPoint;

public class IRPointAction extends IRPoint {
	
	public MapOverlayPath.PointerType type;
	public IRPoint next;
	
	public IRPointAction(IRPoint ptCenter, IRPoint ptNext, MapOverlayPath.PointerType type_) {
		super(ptCenter);
		type = type_;
		next = ptNext;
	}
}
