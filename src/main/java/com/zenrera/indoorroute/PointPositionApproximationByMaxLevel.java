/*
 * Places the client exactly on the monitor with the first record after an in-place sort, copying
 * that monitor's x, y and z. Smoothing and cache cleanup go to an internal
 * PointApproximationPlain. Because every fix is marked accurate, the smoother receives each one
 * when approximation is enabled.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collections;

public class PointPositionApproximationByMaxLevel implements
		IPointCoordinatesApproximation {
	PointApproximationPlain approximator = null;
	IMonitorPointsCollection mCollection;

	public PointPositionApproximationByMaxLevel(
			IMonitorPointsCollection collection) {
		super();
		approximator = new PointApproximationPlain(collection);
		mCollection = collection;
	}

	@Override
	public boolean calcPosition(String mac, WifiStation clientCoordinatesArg,
			ArrayList<Record> records) {
		// The list must be non-empty: get(0) below throws IndexOutOfBoundsException on an empty
		// ArrayList.
		Collections.sort(records, MonitorManager.recordsComparator);
		boolean debugOut = Config.debugMACAddress != null
				&& Config.debugMACAddress.equalsIgnoreCase(mac);
		if (debugOut) {
			Log.println(0, "begin dumpRecords =======================");
			PointPositionApproximationByNode.dumpRecords(records);
		}
		Record maxLevelPoint = records.get(0);
		// External records are filled by the config and skip the monitor lookup.
		if (Config.getConfig().checkRecordForExternalPoint(maxLevelPoint)) {
			return Config.getConfig().fillExternalPoint(mac, clientCoordinatesArg, records);
		}
		MonitorPoint maxLevelMonitorPoint = mCollection
				.getPointByAddress(maxLevelPoint.mMonitorID);
		clientCoordinatesArg.z = maxLevelMonitorPoint.z;
		clientCoordinatesArg.mac = mac;
		// The packet time comes from the top record alone, cast to int.
		clientCoordinatesArg.avgTimeLastPacket = (int) maxLevelPoint.mTime;
		// All records count as visible, even though only the first one sets the position.
		clientCoordinatesArg.visibleMonitorPoints = records.size();
		clientCoordinatesArg.positionAccurate = true;
		clientCoordinatesArg.x = maxLevelMonitorPoint.x;
		clientCoordinatesArg.y = maxLevelMonitorPoint.y;
		if (debugOut) {
			Log.println(0, "client set to position: " + clientCoordinatesArg);
			Log.println(0, "end dumpRecords =======================");
		}
		return true;
	}

	@Override
	public void cleanOldRecords() {
		approximator.cleanOldRecords();
	}

	@Override
	public boolean approximatePointCoordinates(WifiStation clientCoordinates) {
		return approximator.approximatePointCoordinates(clientCoordinates);
	}

}
