/*
 * Graph node positioned at the centre of an axis-aligned box on one floor (z), with links to
 * neighbouring nodes in a set. Identity is the id alone: equals and hashCode use only id, so the
 * link set and route lookups match nodes by id. A node can carry a linked MonitorPoint, read and
 * written under synchronization.
 */
package com.zenrera.indoorroute;

import java.util.HashSet;

public class RouteNode extends IRPoint { 
	
	final int id;
	public final double xMin, xMax, yMin, yMax;
	public final double r;
	private MonitorPoint linkedPoint = null;
	public HashSet<RouteNodeLink> neighbors = new HashSet<RouteNodeLink>();
	
	public RouteNode(int id, double center_x, double center_y, double floor, double radius) {
		super(center_x, center_y, floor);
		this.id = id;
		// The box is a square with half-side |radius|.
		double a = Math.abs(radius);
		this.xMin = this.x - a;
		this.xMax = this.x + a;
		this.yMin = this.y - a;
		this.yMax = this.y + a;
		this.r = a;
	}
	
	public RouteNode(int id, double xMin, double xMax, double yMin, double yMax, double floor) {
		// The midpoint is the same whichever corner comes first, e.g. xMin 4, xMax 0 gives 4 +
		// (-4)/2 = 2.
		super(xMin + (xMax - xMin) / 2, yMin + (yMax - yMin) / 2, floor);
		this.xMin = Math.min(xMin, xMax);
		this.xMax = Math.max(xMin, xMax);
		this.yMin = Math.min(yMin, yMax);
		this.yMax = Math.max(yMax, yMin);
		this.id = id;
		// The larger half-extent, e.g. x 0..4 and y 0..2 gives r = 2.
		this.r = Math.max((this.xMax - this.xMin) / 2, (this.yMax - this.yMin) / 2);
	}

	public synchronized void setLinkedMonitorPoint (MonitorPoint point) {
		this.linkedPoint = point;
	}
	
	public synchronized MonitorPoint getLinkedMonitorPoint () {
		return this.linkedPoint;
	}
	
	public boolean addNeighbor (RouteNodeLink neighbor) {
		// A link is accepted only if one of its ends is this node by id; a duplicate in either
		// orientation returns false.
		if (!neighbor.node1.equals(this) && !neighbor.node2.equals(this))
			throw new IllegalArgumentException("Link must contain this node");
		if (!neighbors.contains(neighbor)) {
			neighbors.add(neighbor);
			return true;
		}
		return false;
	}
	
	public boolean isInSide (IRPoint point) {
		// Floors must match exactly, and the bounds are inclusive.
		if (point.z == this.z && 
				point.x <= this.xMax && point.x >= this.xMin &&
				point.y >= this.yMin && point.y <= this.yMax) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Linear scan over neighbours, matching the link in either orientation.
	 */
	public RouteNodeLink getLinkToNode (RouteNode another) {
		for (RouteNodeLink link : neighbors) {
			if ((link.node1.equals(this) && link.node2.equals(another)) || 
					(link.node1.equals(another) && link.node2.equals(this)))
					return link;
		}
		return null;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof RouteNode) {
			return ((RouteNode)o).id == this.id;
		}
		// Objects that are not RouteNodes fall back to IRPoint equality.
		return super.equals(o);
	}
	
	@Override
	public String toString() {
		return "Node " + id + " (" + super.toString() + ")";
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
}
