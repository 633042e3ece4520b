/*
 * Serves a fixed set of data through IMonitorPointsCollection: four monitor points keyed by
 * address, six route nodes and an empty wall set. The points are stored once in the constructor.
 * The nodes are built on the first getNodes call and cached. updateCollection reloads nothing.
 */
package com.zenrera.indoorroute;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TestMonitorPointsCollection implements IMonitorPointsCollection {
    /**
     * Keyed by address, so storing a second point under the same address replaces the first.
     */
    Map<String,MonitorPoint> mPoints = new HashMap<>();
    /**
     * Stays null until the first getNodes call, which builds the set once and returns that same
     * instance afterwards.
     */
    Set<RouteNode> nodes = null;
    /**
     * Nothing here adds to this set, so getWalls returns an empty set.
     */
    private HashSet<Wall> walls = new HashSet<>();

	private void storePoint(String ipAddress, double x, double y, double z) {
        mPoints.put(ipAddress,new MonitorPoint(ipAddress,x,y,z));
    }
	
	public TestMonitorPointsCollection() {
            //floor0_points

            storePoint("192.168.0.50",0,0,0);
            // The four points take the four corner combinations of 0 and 1 for x and y, all at z
            // 0.
            storePoint("192.168.0.51",0,1,0);
            storePoint("192.168.0.52",1,0,0);
            storePoint("192.168.0.53",1,1,0);
	}
	
    @Override
    public int size() {
        return mPoints.size();
    }

    @Override
    public Set<String> getPointsAddresses() {
        return mPoints.keySet();
    }

	@Override
	public Set<RouteNode> getNodes() {
		if(nodes == null) {
			nodes = new HashSet<>();
			// Six nodes get ids 1 to 6, and every one passes 0 as its last argument.
			RouteNode node = new RouteNode(1,0,0.3448275862068966,0,0.5454545454545454,0);
			nodes.add(node);
			node = new RouteNode(2,0,0.3448275862068966,0.5454545454545454,1,0);
			nodes.add(node);
			node = new RouteNode(3,0.3448275862068966,0.6896551724137931,0,0.696969696969697,0);
			nodes.add(node);
			node = new RouteNode(4,0.6896551724137931,1,0,0.696969696969697,0);
			nodes.add(node);
			node = new RouteNode(5,0.3448275862068966,0.6896551724137931,0.696969696969697,1,0);
			nodes.add(node);
			node = new RouteNode(6,0.6896551724137931,1,0.696969696969697,1,0);
			nodes.add(node);
		}
		
		return nodes;
	}

    @Override
    public MonitorPoint getPointByAddress(String address) {
        // Gives null for an address that was never stored.
        return mPoints.get(address);
    }

    @Override
    public Set<Wall> getWalls() {
        return walls;
    }

    @Override
    public boolean updateCollection() {
        return false;
    }
}
