/*
 * Builds walkable point lists through the node graph. Consecutive nodes are joined with
 * Path.findPath, and each link's intermediate points are inserted in travel direction. The route
 * can start and end at arbitrary points instead of the end nodes. A projection test leaves out an
 * end node when the given start or end point already lies along the first or last segment, so the
 * route does not double back to it.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.List;

public class Route {

	public static ArrayList<IRPoint> makeRoute (ArrayList<RouteNode> nodes, IRPoint firstPoint) {
		if (nodes == null || nodes.size() < 2)
			return null;
		ArrayList<RouteNode> route = new ArrayList<RouteNode>();
		for (int i = 1; i < nodes.size(); i++) {
			// If any leg has no path, the whole route fails with null.
			List<RouteNode> routePart = new Path().findPath(nodes.get(i - 1), nodes.get(i));
			if (routePart == null || routePart.size() == 0)
				return null;
			// Each leg starts at the node where the previous one ended, so the duplicate junction
			// node is dropped before appending.
			if (route.size() > 0 && route.get(route.size() - 1).equals(routePart.get(0))) {
				route.remove(route.size() - 1);
			}
			route.addAll(routePart);
		}
		return reCalcFirstPoint(route, firstPoint, null);
	}

	public static ArrayList<IRPoint> makeRoute (RouteNode nodeOne, RouteNode nodeTwo, IRPoint firstPoint, IRPoint lastPoint) {
		if (nodeOne == null || nodeTwo == null)
			return null;
		ArrayList<IRPoint> route = new ArrayList<IRPoint>();
		Path path = new Path();
		List<RouteNode> found = path.findPath(nodeOne, nodeTwo);
		if (found == null)
			return null;
		ArrayList<RouteNode> res = new ArrayList<RouteNode>(found);
		if (res.size() == 0)
			return null;
		route = reCalcFirstPoint(res, firstPoint, lastPoint);
		return route;
	}

	private static ArrayList<IRPoint> reCalcFirstPoint(ArrayList<RouteNode> fullRoute, IRPoint firstPoint, IRPoint lastPoint) {
		ArrayList<IRPoint> newRoute = new ArrayList<IRPoint>();
		if (firstPoint == null) {
			newRoute.add(fullRoute.get(0));
		} else {
			newRoute.add(firstPoint);
			// With a single node there is no first segment to test, so that node is always kept
			// after firstPoint.
			if (fullRoute.size() == 1 || !isPointInSegment(firstPoint, fullRoute.get(0), fullRoute.get(1), null)) {
				newRoute.add(fullRoute.get(0));
			}
		}
		for (int i = 1; i < fullRoute.size(); i++) {
			RouteNode nodeOne = fullRoute.get(i - 1);
			RouteNode nodeTwo = fullRoute.get(i);
			RouteNodeLink link = nodeOne.getLinkToNode(nodeTwo);
			if (link != null && link.getIntermediatePoints() != null) {
				// Intermediate points are stored from node1 to node2, and hashCode is the node id.
				// A mismatch means the link is walked from node2, so its points are added in
				// reverse.
				if (nodeOne.hashCode() != link.node1.hashCode()) {
					for (int j = link.intermediatePoints.size() - 1; j >= 0; j--) {
						newRoute.add(link.intermediatePoints.get(j));
					}
				} else {
					for (int j = 0; j < link.intermediatePoints.size(); j++) {
						newRoute.add(link.intermediatePoints.get(j));
					}
				}
			}
			// The final node is not added here; the lastPoint handling below decides whether it
			// appears.
			if (i < fullRoute.size() - 1) {
				newRoute.add(nodeTwo);
			}
		}
		if (lastPoint == null) {
			// A one-node route has already had its node added as the start, so it is not repeated.
			if (fullRoute.size() > 1) {
				newRoute.add(fullRoute.get(fullRoute.size() - 1));
			}
		} else {
			// If lastPoint projects onto the final segment, it already lies on the way and the
			// last node is skipped.
			if (fullRoute.size() > 1 && !isPointInSegment(lastPoint, fullRoute.get(fullRoute.size() - 2), fullRoute.get(fullRoute.size() - 1), null)) {
				newRoute.add(fullRoute.get(fullRoute.size() - 1));
			}
			newRoute.add(lastPoint);
		}
		return newRoute;
	}

	/**
	 * Tests the projection of point onto the infinite line against the bounding box of the segment
	 * ends. When left and right coincide, the projection is NaN, every comparison is false and the
	 * result is true.
	 */
	public static boolean isPointInSegment (IRPoint point, IRPoint left, IRPoint right, IRPoint forProjection) {
		boolean result = true;
		if (forProjection == null) {
			forProjection = new IRPoint(point);
		}
		pointIntersection(forProjection, point, left, right);
		double minX = Math.min(left.x, right.x);
		double maxX = Math.max(left.x, right.x);
		double minY = Math.min(left.y, right.y);
		double maxY = Math.max(left.y, right.y);
		if (forProjection.x < minX || forProjection.x > maxX || 
				forProjection.y < minY || forProjection.y > maxY)
			result = false;
		return result;
	}

	public static void pointIntersection (IRPoint image, IRPoint orig, IRPoint linePoint1, IRPoint linePoint2) {
		// Projects orig onto the line through linePoint1 and linePoint2 (p1 + t * (p2 - p1))
		double dx = linePoint2.x - linePoint1.x, dy = linePoint2.y - linePoint1.y;
		// Example: p1 (0,0), p2 (4,0), orig (1,3) gives t = (1*4 + 3*0) / 16 = 0.25, so image is
		// (1,0).
		double t = ((orig.x - linePoint1.x) * dx + (orig.y - linePoint1.y) * dy) / (dx * dx + dy * dy);
		image.x = linePoint1.x + t * dx;
		image.y = linePoint1.y + t * dy;
		image.z = orig.z;
	}

}
