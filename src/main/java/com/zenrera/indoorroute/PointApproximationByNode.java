package com.zenrera.indoorroute;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class used to calculate position of point by several records from monitor points located on the node for which this point 
 * has the shortest distance.
 * 
 */
public class PointApproximationByNode
{

	Map<String, StationPositionByNodeCalculator> mCache;
	IMonitorPointsCollection mCollection;

	public PointApproximationByNode(IMonitorPointsCollection mCollection)
	{
		mCache = Collections.synchronizedMap(new HashMap<String, StationPositionByNodeCalculator>());
		this.mCollection = mCollection;
	}

	public boolean approximatePointCoordinates(WifiStation station)
	{
		// only stations tagged with a route node are approximated
		if (station.tag == null || !(station.tag instanceof RouteNode))
			return true;

		StationPositionByNodeCalculator calculator = mCache.get(station.mac);
		if (calculator == null)
		{
			// first record for this station: create its calculator
			calculator = new StationPositionByNodeCalculator(station, (RouteNode) station.tag);
			mCache.put(station.mac, calculator);
			return false;
		}
		else
		{
			return calculator.approximate(station, (RouteNode) station.tag);
		}
	}
}
