package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MonitorPointNeighbor      
{

	public final MonitorPoint neighborPoint;

	public final ArrayList<IRPoint> path;
	public final double length;
	public final ArrayList<Double> lengths;


	

	public MonitorPointNeighbor(Config config, MonitorPoint neighbor, ArrayList<IRPoint> aPath)
	{
		this.neighborPoint = neighbor;
		this.path = new ArrayList<IRPoint>(aPath);
		lengths = new ArrayList<Double>(aPath.size());
		this.length = calcPathLength(config, aPath, lengths);
	}

	/**
	 * d is a fraction of the whole path, 0 to 1; offset becomes the fraction within the found
	 * segment. Returns null for fewer than two points.
	 */
	public static IRPoint getPositionAt(double d, ArrayList<IRPoint> _path, double length, ArrayList<Double> _lengths)
	{
		if (_path == null || _path.size() < 2) {
			return null;
		}

		double d1 = length * d;
		double dLast = 0;
		double offset = d;
		int idx;

		// segment is not found: fall back to the first segment
		found:
		{
			// Two-point paths skip the search and always use the only segment.
			if (_path.size() > 2) {
				for (idx = 0; idx < _lengths.size(); idx++) {
					double dd = _lengths.get(idx);
					if (d1 >= dLast && d1 <= dLast + dd) {
						// e.g. segments 2 and 6 with d 0.5: d1 = 4, offset (4 - 2) / 6 = 1/3.
						offset = (d1 - dLast) / dd;
						break found;
					}
					dLast += dd;
				}
			}
			idx = 0;
		}

		if (idx == _path.size() - 1)
		{
			Log.println(0, "Error: idx = " + idx + " d = " + d + " length = " + length + " lengths = " + _lengths
					+ " dlast = " + dLast + " d1 = " + d1);
			return null;
		}
		else
		{
			IRPoint prev = _path.get(idx);
			IRPoint next = _path.get(idx + 1);
			return new IRPoint(prev.x + (next.x - prev.x) * offset,
							  		prev.y + (next.y - prev.y) * offset,
							  		(offset > 0.5) ? next.z : prev.z);
		}
	}

	public IRPoint getPositionAt(double d)
	{
		return getPositionAt(d, path, length, lengths);
	}

	/**
	 * Adds neighbor to both monitor points and puts given path between them.  
	 * If there are no path between these monitor points this method must not be executed
	 * @param point1
	 * @param aPath
	 * @param point
	 */
	public static void makeNeighborhood(Config config,MonitorPoint point1, ArrayList<IRPoint> aPath, MonitorPoint point)
	{
		// aPath is reversed in place, so the caller's list ends up reversed; the first neighbor
		// has already copied it.
		point1.addNeighbor(new MonitorPointNeighbor(config,point, aPath));
		Collections.reverse(aPath);
		point.addNeighbor(new MonitorPointNeighbor(config, point1, aPath));
	}

	/**
	 * Fills given array with intermediate points and returns the node where a monitor point is reached.
	 * @param aPath - the given path for filling
	 * @param aCurNode - current node
	 * @param aCurLink - the direction link
	 * @return - the node with a linked monitor point along aCurLink direction, or null
	 */
	public static RouteNode skipNodesToMonitor(ArrayList<IRPoint> aPath, RouteNode aCurNode, RouteNodeLink aCurLink)
	{

		/*
		 * if there is monitor point then stop approaching
		 */

		if (aCurNode.getLinkedMonitorPoint() != null)
		{
			aCurLink.fillPath(aPath, aCurNode);
			return aCurNode;
		}

		RouteNode oppNode = aCurLink.getOpposite(aCurNode);

		/*
		 * if there is monitor point then stop approaching
		 */
		if (oppNode.getLinkedMonitorPoint() != null)
		{
			aCurLink.fillPath(aPath, aCurNode);
			return oppNode;
		}

		RouteNodeLink oppLink = RouteNodeLink.getOppositeLink(oppNode, aCurLink, true);

		/*
		 * opposite link isnt found then break approaching
		 */
		if (oppLink == null)
			return null;

		aCurLink.fillPath(aPath, aCurNode);

		/*
		 * continue from the opposite node along its opposite link
		 */
		return skipNodesToMonitor(aPath, oppNode, oppLink);
	}

	/**
	 * Calculates path distance for given path and length of each link of the path.
	 * @param aPath - the to be calculated
	 * @return path distance of given aPath
	 */
	public static double calcPathLength(Config config, Collection<IRPoint> aPath, ArrayList<Double> out_lengths)
	{
		// A null path has length 0; a single point also gives 0 and adds no lengths.
		if (aPath == null)
			return 0;

		IRPoint prev = null;
		double distance = 0;
		double lastd = 0;

		/*
		 * summarizes length for each path segment
		 */
		for (IRPoint node : aPath)
		{
			if (prev != null) {
				lastd = RouteNodeLink.distanceBetweenNodes(config, prev, node);
				if (out_lengths != null) {
					out_lengths.add(lastd);
				}
				distance += lastd;
			}
			prev = node;

		}

		return distance;
	}

	/**
	 * Equality uses only the neighbor's address, matching MonitorPoint.addNeighbor's duplicate
	 * check.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof MonitorPointNeighbor)
		{
			return (((MonitorPointNeighbor) o).neighborPoint.address.equals(neighborPoint.address));
		}
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return neighborPoint.address.hashCode();
	}

	@Override
	public String toString()
	{
		return " Neighbor " + neighborPoint + " path: " + path;
	}
}
