/*
 * Specialises AStar for a graph of RouteNodes joined by RouteNodeLinks. findPath stores the target
 * in mStop, which isGoal and h read, then calls compute from the start node. g gives the length of
 * a direct link, and generateSuccessors gives the far end of each link.
 */
package com.cynovel.indoorroute;

import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.RouteNodeLink;

import java.util.ArrayList;
import java.util.List;

public class Path extends AStar<RouteNode>{

	RouteNode mStop;

	public List<RouteNode> findPath(RouteNode start, RouteNode stop) {
		mStop  = stop;
		return compute(start);
	}
	@Override
	protected boolean isGoal(RouteNode nd) {
		return nd.equals(mStop);
	}

	@Override
	protected Double g(RouteNode a, RouteNode b) {
		if (a.equals(b))
			return 0.0;
		for (RouteNodeLink link : a.neighbors){
			if (b.equals(link.node1) || b.equals(link.node2))
				return link.length;
		}
		// Nodes with no direct link get Double.MAX_VALUE as cost.
		return  Double.MAX_VALUE;  //big enough ?
	}

	@Override
	protected Double h(RouteNode n, RouteNode goal) {
		return RouteNodeLink.distanceBetweenNodes(mStop, goal);
	}

	@Override
	protected List<RouteNode> generateSuccessors(RouteNode nd) {
		List<RouteNode> succ = new ArrayList<RouteNode>();
		for (RouteNodeLink link : nd.neighbors){
			RouteNode newNode;
			// A link holds its two ends in either order, so the neighbour is whichever end is not
			// nd.
			if (link.node1.equals(nd))
				newNode = link.node2;
			else
				newNode = link.node1;

			succ.add(newNode);
		}
		return succ;
	}




}
