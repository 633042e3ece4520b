/*
 * Gives access to monitor points by address, plus route nodes, walls and a refresh call.
 */
package com.zenrera.indoorroute;

import java.util.Set;

public interface IMonitorPointsCollection {
	MonitorPoint getPointByAddress(String ad);
	int size();
	Set<RouteNode> getNodes();
	Set<Wall> getWalls();
	
	boolean updateCollection();
	Set<String> getPointsAddresses();
}
