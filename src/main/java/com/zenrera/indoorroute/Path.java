package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.List;

/**
 * this class constructs path between two given routing nodes
 * 
 */
public class Path extends AStar<RouteNode>
{
	RouteNode mStop;

	public List<RouteNode> findPath(RouteNode aStart, RouteNode aStop)
	{
		mStop = aStop;
		return compute(aStart);
	}
	@Override protected boolean isGoal(RouteNode aState)
	{
		return aState.equals(mStop);
	}

	/**
	 * Returns the first link touching aDest, or MAX_VALUE for nodes not directly linked.
	 */
	@Override protected Double g(RouteNode aOrigin, RouteNode aDest)
	{// the length of the first link connecting the two nodes
		if (aOrigin.equals(aDest))
			return 0.0;
		for (RouteNodeLink aLink: aOrigin.neighbors)
		{
			if (aDest.equals(aLink.node1) || aDest.equals(aLink.node2))
				return aLink.length;
		}
		return Double.MAX_VALUE;
	}

	/**
	 * Measures from aDest to the goal, ignoring aOrigin.
	 */
	@Override protected Double h(RouteNode aOrigin, RouteNode aDest)
	{// the distance between the goal and the given state
		double length = RouteNodeLink.distanceBetweenNodes(mStop, aDest);
		return length;
	}

	@Override protected List<RouteNode> generateSuccessors(RouteNode aState)
	{
		ArrayList<RouteNode> list = new ArrayList<RouteNode>();
		for (RouteNodeLink aLink: aState.neighbors)
		{
			// A link joins two nodes; the successor is whichever end is not aState.
			RouteNode node = aLink.node1.equals(aState)?aLink.node2:aLink.node1;
			list.add(node);
		}
		return list;
	}

}
