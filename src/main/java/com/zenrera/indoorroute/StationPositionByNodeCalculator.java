/*
 * Moves a station's point a fixed step along the graph route from its previous point toward a new
 * estimate, remembering the result and its node for the next call.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;

public class StationPositionByNodeCalculator {
	public static double step = 0.5D;
	RouteNode pendingLink = null;
	IRPoint pendingPoint = null;
	IRPoint lastPoint;
	RouteNode lastLink;

	public StationPositionByNodeCalculator (IRPoint lastPoint, RouteNode lastLink) {
		this.lastPoint = lastPoint;
		this.lastLink = lastLink;
	}

	public static IRPoint findMiddle (IRPoint p1, RouteNode route1, 
			IRPoint p2, RouteNode route2) {
		ArrayList<IRPoint> route = Route.makeRoute(route1, route2, p1, p2);
		if (route == null)
			return null;
		
		ArrayList<Double> lengths = new ArrayList<Double>(route.size());
		double fullLength = MonitorPointNeighbor.calcPathLength(Config.getConfig(), route, lengths);
		// The returned point lies step units along the route from p1, whatever the route's total
		// length, and is null when no route exists.
		return MonitorPointNeighbor.getPositionAt(step, route, fullLength, lengths);
	}
	
	public boolean approximate (IRPoint currentPoint, RouteNode nearestNode) {
		IRPoint pointAtRoute = findMiddle(lastPoint, lastLink, currentPoint, nearestNode);
		
		if (pointAtRoute == null)
			return false;
		// Only x and y change; the caller's z is kept.
		currentPoint.x = pointAtRoute.x;
		currentPoint.y = pointAtRoute.y;
		// The state advances so the next call starts from the moved point and its node.
		lastLink = nearestNode;
		lastPoint = pointAtRoute;
		return true;
	}
}
