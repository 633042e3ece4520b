/*
 * Wraps a monitor point, route node or Wi-Fi station, or a bare key for removal notices, under a
 * string key that identifies the item across comparison passes. Equality compares the key and the
 * wrapped object, so the handler can tell an update from an unchanged item.
 */
package com.cynovel.indoorroute.maps.tracker;

import com.zenrera.indoorroute.MonitorPoint;
import com.zenrera.indoorroute.RouteNode;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.ClientWifiStation;

public class TrackableObject {
	private final String m_key;
	private final RouteNode m_node;
	private final MonitorPoint m_mon;
	private final WifiStation m_wifiStation;

	public TrackableObject(String key) {
		m_key = key;
		m_node = null;
		m_mon = null;
		m_wifiStation = null;
	}

	public TrackableObject(MonitorPoint mon) {
		// Lowercasing makes addresses that differ only in case share one cache entry.
		m_key = mon.address.toLowerCase();
		m_node = null;
		m_mon = mon;
		m_wifiStation = null;
	}

	public TrackableObject(RouteNode node) {
		// The key is only as stable as RouteNode.hashCode().
		m_key = node.hashCode() + "";
		m_node = node;
		m_mon = null;
		m_wifiStation = null;
	}

	public TrackableObject(WifiStation station) {
		// ClientWifiStation supplies its own key; any other station uses its lowercased MAC.
		m_key = station instanceof ClientWifiStation ? ((ClientWifiStation)station).getKey(): station.mac.toLowerCase();
		m_node = null;
		m_mon = null;
		m_wifiStation = station;
	}

	/**
	 * Compares field by field; a null field matches only null.
	 */
	@Override
	public boolean equals(Object o) {
		boolean res = o instanceof TrackableObject;
		if (!res) return false;
		TrackableObject trackable = (TrackableObject) o;
		res = m_key.equals(trackable.m_key);
		if (!res) return false;
		res = (m_node == null  &&  trackable.m_node == null) || (m_node != null && m_node.equals(trackable.m_node));
		if (!res) return false;
		res = (m_mon == null  &&  trackable.m_mon == null) || (m_mon != null && m_mon.equals(trackable.m_mon));
		if (!res) return false;
		res = (m_wifiStation == null  &&  trackable.m_wifiStation == null) || (m_wifiStation != null && m_wifiStation.equals(trackable.m_wifiStation));
		return res;
	}

	public String getKey() {
		return m_key;
	}

	public MonitorPoint getMon() {
		return m_mon;
	}

	public RouteNode getNode() {
		return m_node;
	}

	public WifiStation getWifiStation() {
		return m_wifiStation;
	}
}
