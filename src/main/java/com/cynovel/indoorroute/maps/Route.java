/*
 * Builds the point list drawn for a route through several stops. makeRoute finds a path between
 * each consecutive pair of nodes with Path, joins the legs, and returns null if there are fewer
 * than two nodes or any leg has no path. reCalcFirstPoint turns the node chain into IRPoints that
 * start at the user's location and inserts each link's intermediate points in travel order.
 * isPointInSegment projects the location onto the first leg to decide whether the first node is
 * skipped.
 */
package com.cynovel.indoorroute.maps;

import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.RouteNodeLink;
import com.zenrera.indoorroute.Path;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the route and holds calculated results
 */
public class Route {

    public static ArrayList<IRPoint> makeRoute(ArrayList<RouteNode> nodes, IRPoint lastMyLoc) {
        if(null == nodes){
            return null;
        }
        if (nodes.size() < 2) {
            return null;
        }

        ArrayList<RouteNode> result  = new ArrayList<RouteNode>();

        // For stops A, B, C the legs A..B and B..C both contain B, so the duplicate at the joint
        // is removed once before the second leg is added.
        for (int i = 1, size = nodes.size(); i < size; i++) {
            List<RouteNode> path = new Path().findPath(nodes.get(i - 1), nodes.get(i));
            if (null == path || path.size() == 0) {
                return null;
            } else {
                if (result.size() > 0 && result.get(result.size() - 1).equals(path.get(0))) {
                    result.remove(result.size() - 1);
                }
                result.addAll(path);

            }

        }

        return reCalcFirstPoint(result, lastMyLoc);

    }

    /**
     * The result is never empty here, because makeRoute adds at least one non-empty path.
     */
    private static ArrayList<IRPoint> reCalcFirstPoint(ArrayList<RouteNode> result, IRPoint sp) {
        ArrayList<IRPoint> route = new ArrayList<IRPoint>();
        // With no known location the route simply starts at the first node.
        if (null == sp){
            route.add(result.get(0));
        }else{
            route.add(sp);
            // When the user's projection falls on the first segment, the first node is left out so
            // the line runs from the user straight on toward the second node; a single-node result
            // always keeps it.
            if (result.size() == 1 || !isPointInSegment(sp, result.get(0), result.get(1))) {
                route.add(result.get(0));
            }
        }

        for (int i = 1,size= result.size(); i < size; i++) {
            RouteNode prevN      = result.get(i - 1);
            RouteNode nd           = result.get(i);
            RouteNodeLink link = prevN.getLinkToNode(nd);


            if (null != link && null != link.getIntermediatePoints()) {
                // Intermediate points are listed from node1 to the other end, so they are added in
                // reverse when travel starts at the other end; the ends are compared by hashCode.
                if (prevN.hashCode() != link.node1.hashCode()) {
                    for (int j = link.intermediatePoints.size() - 1; j >= 0; j--) {
                        route.add(
                        		link.intermediatePoints.get(j));
                    }
                } else {
                    for (int j = 0; j < link.intermediatePoints.size(); j++) {
                        route.add(
                        		link.intermediatePoints.get(j));
                    }
                }

            }
            route.add(nd);


        }

        return route;
    }

    public static boolean isPointInSegment(IRPoint sp, IRPoint nd1, IRPoint nd2) {

        // B lies on the line through the ends, so the bounding-box test equals B lying between
        // them. For ends (0,0) and (1,0) and sp (0.4,0.3), B is (0.4,0), which is inside.
        IRPoint B = pointIntersection(sp, nd1, nd2);

        double minX = Math.min(nd1.x, nd2.x);
        double maxX = Math.max(nd1.x, nd2.x);
        double minY = Math.min(nd1.y, nd2.y);
        double maxY = Math.max(nd1.y, nd2.y);


        return B.x >= minX && B.x <= maxX && B.y >= minY && B.y <= maxY;
    }

    // foot of the perpendicular dropped from D onto the line through nd1 and nd2
    public static IRPoint pointIntersection(IRPoint D, IRPoint nd1, IRPoint nd2) {

        double dx = nd2.x - nd1.x, dy = nd2.y - nd1.y;
        // t is the projection parameter, 0 at nd1 and 1 at nd2. Identical ends give 0/0 = NaN,
        // which fails every comparison in isPointInSegment, so it returns false.
        double t = ((D.x - nd1.x) * dx + (D.y - nd1.y) * dy) / (dx * dx + dy * dy);

        // The result keeps D's floor.
        return new IRPoint(nd1.x + t * dx, nd1.y + t * dy, D.z);
    }
}
