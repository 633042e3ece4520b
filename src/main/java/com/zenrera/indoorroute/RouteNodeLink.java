/*
 * Undirected edge between two RouteNodes. It has a length, an optional list of intermediate points
 * stored in node1-to-node2 order, and a lazily built point path used to find a position at a
 * distance along the link. Equality treats node1-node2 and node2-node1 as the same link, and the
 * hash is built to agree. fillPath and getPointAtPath walk the intermediate points forwards or
 * backwards depending on which end the walk starts from.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.HashSet;

public class RouteNodeLink {
	 
	public final RouteNode node1;
	public final RouteNode node2;
	public double length;
	private ArrayList<IRPoint> path = null;
	private ArrayList<Double> lengths = null;
	private double pathLength;
	public ArrayList<IRPoint> intermediatePoints = null;
	private int mHashCode = 0;

    public static double distanceBetweenNodes(IRPoint a, IRPoint b) {
        return distanceBetweenNodes(Config.getConfig(), a, b);
    }
	
	public static double distanceBetweenNodes(Config cfg, IRPoint a, IRPoint b) {
        // Coordinates are scaled by the length and width configured for each point's own floor,
        // e.g. floor length 100: a.x 0.1 and b.x 0.4 give dx = 10 - 40 = -30. The vertical part
        // comes from the configured height between the two floors.
        double dx = a.x * cfg.getFloorLength((int)a.z) - b.x * cfg.getFloorLength((int)b.z);
        double dy = a.y * cfg.getFloorWidth((int)a.z) - b.y * cfg.getFloorWidth((int)b.z);
        double dz = cfg.getHeightBetweenFloors((int)a.z, (int)b.z);
		return Math.sqrt(dx*dx + dy*dy + dz*dz);
	}
	
	public RouteNodeLink(RouteNode node1, RouteNode node2, double length) {
		if (node1 == null || node2 == null) {
			throw new IllegalArgumentException("Nodes can not be null");
		}
		this.node1 = node1;
		this.node2 = node2;
		this.length = length;
		// A length of exactly 0 means "compute from the node positions".
		if (length == 0)
			this.length = distanceBetweenNodes(node1, node2);
        // The hash combines the ids independently of node order, so links 1-2 and 2-1 hash alike
        // as equals treats them as the same link.
        mHashCode = String.valueOf(node1.id).hashCode() + String.valueOf(node2.id).hashCode();
	}
	
	/**
	 * Finds the link that continues through hub from src when hub has exactly two candidate links.
	 * Returns null when hub has one neighbour, or when there are zero, one or more than two
	 * candidates. With acceptOnlyBasicFloor, only links with both ends on hub's floor count. If
	 * src is not among the two, the first link in set order is returned.
	 */
	public static RouteNodeLink getOppositeLink (RouteNode hub, RouteNodeLink src, boolean acceptOnlyBasicFloor) {
		if (hub.neighbors.size() == 1)
			return null;
		
		HashSet<RouteNodeLink> possibleLinks;
		if (acceptOnlyBasicFloor) {
			possibleLinks = new HashSet<RouteNodeLink>(hub.neighbors.size());
			for (RouteNodeLink link : hub.neighbors) {
				if (link.node1.z == hub.z && link.node2.z == hub.z) {
					possibleLinks.add(link);
				}
			}
		} else {
			possibleLinks = hub.neighbors;
		}
		
		if (possibleLinks.size() == 1 || possibleLinks.size() > 2) {
			return null;
		} else {
			for (RouteNodeLink another : possibleLinks) {
				if (another.equals(src))
					continue;
				else
					return another;
			}
		}
		return null;
	}
	
	public synchronized IRPoint getPointAtPath (double distance) {
		// Builds the path once, from node1 through the intermediate points to node2, along with
		// its segment lengths. Later calls reuse it, so distance is measured from node1.
		if (this.path == null) {
			this.path = new ArrayList<>();
			this.fillPath(this.path, this.node1, true);
			this.lengths = new ArrayList<>(this.path.size());
			this.pathLength = MonitorPointNeighbor.calcPathLength(Config.getConfig(), this.path, this.lengths);
		}
		return MonitorPointNeighbor.getPositionAt(distance, this.path, this.pathLength, this.lengths);
	}
	
	public synchronized double recalculateLength() {
		// Replaces any length given to the constructor with the computed scaled distance.
		return length = distanceBetweenNodes (node1, node2);
	}

	public synchronized void addIntermediatePoint (IRPoint point) {
		if (this.intermediatePoints == null) {
			this.intermediatePoints = new ArrayList<IRPoint>();
		}
		this.intermediatePoints.add(point);
	}
	
	public synchronized RouteNode getOpposite (RouteNode node) {
		if (node == null)
			return null;
		else if (node.equals(node1))
			return node2;
		else if (node.equals(node2))
			return node1;
		else 
			return null;
	}
	
	public boolean isLinked (RouteNodeLink link) {
		// True when the two links share any end node, including a link compared with itself.
		if (link.node1.equals(this.node1) ||
				link.node1.equals(this.node2) ||
				link.node2.equals(this.node1) ||
				link.node2.equals(this.node2))
			return true;
		else 
			return false;
	}
	
	public synchronized ArrayList<IRPoint> getIntermediatePoints () {
		return this.intermediatePoints;
	}
	
	public boolean fillPath (ArrayList<IRPoint> path, RouteNode startNode) {
		return fillPath (path, startNode, false);
	}
	
	/**
	 * Appends the walk from startNode to the opposite end, adding startNode itself only when
	 * asked. Returns false, appending nothing, when startNode is not an end of this link or the
	 * opposite end is already in path, which stops a walk from revisiting a node.
	 */
	public synchronized boolean fillPath (ArrayList<IRPoint> path, RouteNode startNode, boolean mustAddStartNode) {
		if (path == null || startNode == null)
			return false;
		RouteNode endNode = getOpposite(startNode);
		if (endNode == null)
			return false;
		boolean reverse;
		// Intermediate points are stored from node1 to node2, so walking toward node1 reverses them.
		if (endNode.equals(node1)) {
			reverse = true;
		} else {
			reverse = false;
		}
		if (path.contains(endNode))
			return false;
		if (mustAddStartNode)
			path.add(startNode);
		if (this.intermediatePoints != null) {
			if (reverse) {
				for (int i = intermediatePoints.size() - 1; i >= 0; i--) {
					path.add(intermediatePoints.get(i));
				}
			} else {
				path.addAll(this.intermediatePoints);
			}
		}
		path.add(endNode);
		return true;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof RouteNodeLink) {
			RouteNodeLink link = (RouteNodeLink) o;
			return (link.node1.equals(this.node1) && link.node2.equals(this.node2)) ||
					(link.node1.equals(this.node2) && link.node2.equals(this.node1));
		}
		return super.equals(o);
	}
	
	@Override
	public String toString() {
		return "link from " + node1.id + " to " + node2.id + (this.intermediatePoints != null ? " intermediatePoints: " + intermediatePoints : "");
	}
	
	@Override
	public int hashCode() {
		return mHashCode;
	}
}
