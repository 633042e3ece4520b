package com.zenrera.indoorroute;

import java.util.HashSet;

public class MonitorPoint extends IRPoint
{
	private int serverState;
	private boolean enabled;
	long lastTimeResponded;
	public final String address;

	public HashSet<MonitorPointNeighbor> linkedPoints = new HashSet<MonitorPointNeighbor>();

	/**
	 * Null when the point is not placed on the map.
	 */
	private RouteNode linkedNode; // is set to not null if point exists on the map
	public final double w; // weight of power influence while approximation
							// of point position

	public MonitorPoint(String ipAddress, double x, double y, double z)
	{
		super(x, y, z);
		serverState = 0;
		linkedNode = null;
		this.address = ipAddress;
		this.w = 1.0;
		lastTimeResponded = 0;
	}

	public MonitorPoint(String ipAddress, double x, double y, double z, double weight)
	{
		super(x, y, z);
		serverState = 0;
		linkedNode = null;
		this.address = ipAddress;
		// Weights below 0.0001, including zero and negatives, fall back to 1.0.
		if (weight < 0.0001)
			this.w = 1.0;
		else
			this.w = weight;
		lastTimeResponded = 0;
	}

	synchronized public void setLinkedNode(RouteNode node)
	{
		linkedNode = node;
	}

	synchronized public RouteNode getLinkedNode()
	{
		return linkedNode;
	}

	/**
	 * Neighbors are unique by neighbor address, so a second path to the same point is dropped and
	 * false is returned.
	 */
	public boolean addNeighbor(MonitorPointNeighbor aNeighbor)
	{
		if (aNeighbor.equals(this))
			return false;
		if (!linkedPoints.contains(aNeighbor))
		{
			linkedPoints.add(aNeighbor);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * sets val for point state 
	 * @param aStateValue
	 */
	synchronized public void setServerState(int aStateValue, boolean aEnabled)
	{
		serverState = aStateValue;
		enabled = aEnabled;
	}

	/**
	 * 
	 * @return the current server state value of the monitor point
	 */
	synchronized public int getServerState()
	{
		return serverState;
	}

	synchronized public void updateTime(long aTime)
	{
		lastTimeResponded = aTime;
	}

	synchronized public long lastRespondTime()
	{
		return lastTimeResponded;
	}

	/**
	 * @return true if point is down when WiFi shut down for given timeout 
	 */
	synchronized public boolean isPointDown()
	{
		// Points that never responded have time 0 and so count as down.
		return (System.currentTimeMillis() - lastTimeResponded) > Config.getConfig().monitorPointInvisibleTimeout;
	}

	/**
	 * Two points are equal when their addresses match; hashCode uses the address to agree with
	 * this.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null && o instanceof MonitorPoint)
		{
			return (((MonitorPoint) o).address.equals(address));
		}
		return super.equals(o);
	}

	@Override
	public int hashCode()
	{
		return address.hashCode();
	}

	@Override
	public String toString()
	{
		return " Monitor: [" + address + "]";
	}
	public boolean isEnabled()
	{
		return enabled;
	}
}
