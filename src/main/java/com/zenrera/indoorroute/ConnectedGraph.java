/*
 * Collects every link from the monitor-point collection's nodes into one set and snaps a position
 * onto the closest link on the same z level. The constructor fills the set, and nearestPoint runs
 * each same-level link through nearestPointForLink, keeps the closest candidate, and maps it onto
 * the link's path when the link has intermediate points.
 */
package com.zenrera.indoorroute;

import java.util.HashSet;
import java.util.Set;

public class ConnectedGraph
{
	/**
	 * Stays null when the collection is null or has no nodes, which makes nearestPoint log an
	 * error and return null.
	 */
	HashSet<RouteNodeLink> links = null;
	IMonitorPointsCollection collection;
	
	public ConnectedGraph(IMonitorPointsCollection aCollection)
	{
		collection = aCollection;
		fillLinks();
	}

	public void fillLinks()
	{
		if (collection == null)
		{
			return;
		}
		Set<RouteNode> nodes = collection.getNodes();
		if (nodes==null || nodes.size()<=0)
			return;
		// A link listed by both of its end nodes is held once only if RouteNodeLink's equals and
		// hashCode treat the two as equal.
		links = new HashSet<RouteNodeLink>();

		for(RouteNode node: nodes)
		{
			for(RouteNodeLink lnk: node.neighbors)
			{
				links.add(lnk);
			}
		}
	}

	/**
	 * Writes its result into nearestPoint: when isPointInSegment accepts the point, it keeps what
	 * that call left there; otherwise it moves to whichever end is closer to its current value,
	 * with ties going to node1.
	 */
	private void nearestPointForLink(RouteNodeLink lnk, IRPoint fromPoint, IRPoint nearestPoint)
	{
		if (Route.isPointInSegment(fromPoint, lnk.node1, lnk.node2, nearestPoint))
		{ // case 1: it nearest point is on the link
			
		}
		else
		{
			// case 2: distance to node1 is less that this from node2
			double ds1 = RouteNodeLink.distanceBetweenNodes(nearestPoint, lnk.node1);
			double ds2 = RouteNodeLink.distanceBetweenNodes(nearestPoint, lnk.node2);
			
			if (ds1 > ds2)
			{
				nearestPoint.copyFrom(lnk.node2);
			}
			else
			{
				nearestPoint.copyFrom(lnk.node1);
			}
		}
	}
	
	public IRPoint nearestPoint(IRPoint fromPoint, RouteNodeLink forRoute, String macAddress)
	{
		boolean isDebug = (Config.debugMACAddress!=null && Config.debugMACAddress.equalsIgnoreCase(macAddress));
		if (links == null)
		{
			Log.println(0, "nearestPoint Connected graph error: no links!!!");
			return null;
		}
		if (isDebug)
			Log.println(0, ">==== nearestPoint fromPoint " + fromPoint);
		
		double nearestZ = fromPoint.z;
		IRPoint trialNearestPoint = new IRPoint(fromPoint);
		Double nearestDs = Double.MAX_VALUE;
		RouteNodeLink nearestLink = null;
		IRPoint nearestPoint = null;
		
		for (RouteNodeLink lnk : links)
		{ // check for each link, find minimal distance
			// Only links with both ends on fromPoint's z level are candidates.
			if (lnk.node2.z != lnk.node1.z || lnk.node2.z != nearestZ)
			{
				continue;
			}
			nearestPointForLink(lnk, fromPoint, trialNearestPoint);
			if (nearestLink == null)
			{
				// The best match is copied out because trialNearestPoint is overwritten for every
				// link.
				nearestPoint = new IRPoint(trialNearestPoint);
				nearestDs = RouteNodeLink.distanceBetweenNodes(fromPoint, trialNearestPoint);
				nearestLink = lnk;
			}
			else
			{ // check for min
				double ds = RouteNodeLink.distanceBetweenNodes(fromPoint, trialNearestPoint);
				if (ds < nearestDs)
				{
					nearestPoint.copyFrom(trialNearestPoint);
					nearestDs = ds;
					nearestLink = lnk;
				}
			}
		}
		
		if (nearestPoint == null)
		{
			if (isDebug)
				Log.println(0, "nearestPoint null");
			return null;
		}

		if (nearestLink.getIntermediatePoints()==null)
		{
			if (isDebug)
				Log.println(0, "nearestPoint " + nearestPoint + " link = " + nearestLink);
			return nearestPoint;
		}
		
		// return updated road
		double d = RouteNodeLink.distanceBetweenNodes(nearestLink.node1, nearestPoint);
		d /= nearestLink.length;
		nearestPoint = nearestLink.getPointAtPath(d);
		if (isDebug)
			Log.println(0, "nearestPoint link aftrer path " + nearestPoint + " at link " + nearestLink + "; d = " + d);
		return nearestPoint;
	}

	public class LinkPoint
	{
		
	}
}
