/*
 * Estimates a client's position from the Wi-Fi monitor records that heard it, then smooths
 * successive estimates per client. calcPosition runs calcPosition_old, which takes a
 * power-weighted centroid of monitor coordinates. calcPosition_experimental instead moves toward
 * the reference monitor using etalon levels loaded in the constructor. approximatePointCoordinates
 * feeds accurate positions into a per-MAC StationPositionApproximation kept in mCache and copies
 * back its last good position, and cleanOldRecords evicts stale entries. Both calcPosition
 * variants sort the caller's record list in place.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class PointApproximationPlain implements IPointCoordinatesApproximation {
	/**
	 * Per-MAC smoothers, created on a client's first accurate position and evicted by
	 * cleanOldRecords.
	 */
	HashMap<String, StationPositionApproximation> mCache = new HashMap<String, StationPositionApproximation>();
	IMonitorPointsCollection mCollection = null;
	/**
	 * Built once from the monitor collection and handed to every smoother this instance creates.
	 */
	ConnectedGraph graph;
	/**
	 * Reference levels keyed by monitor ID; if loading fails it stays empty, and the experimental
	 * path then logs and returns false.
	 */
	PointLevels etalonLevels;
	/**
	 * Scratch counts of records per sequence number, cleared at the start of each calcPosition_old
	 * call.
	 */
	HashMap<Long, Integer> sequenceCache = new HashMap<Long, Integer>();
	
	public PointApproximationPlain(IMonitorPointsCollection collection) {
		super();
		this.graph = new ConnectedGraph(collection);
		mCollection = collection;
		etalonLevels = new PointLevels();
		try {
			// A load failure is only printed, and construction still succeeds.
			etalonLevels.loadLevels("EtalonLevels/config.json");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public boolean calcPosition(String mac, WifiStation clientCoordinatesArg, ArrayList<Record> monitorPointsArg) {
		// The public entry always uses the weighted-centroid method.
		return calcPosition_old(mac, clientCoordinatesArg, monitorPointsArg);
	}
	
	/**
	 * Needs an etalon entry for the first record after sorting and at least four records in all.
	 * Each later record with an etalon level gives a point between the reference monitor and its
	 * own monitor, and the plain average of those points becomes x and y. z is taken from the
	 * reference monitor.
	 */
	public boolean calcPosition_experimental(String mac, WifiStation clientCoordinatesArg,
			ArrayList<Record> monitorPointsArg) {
		if (monitorPointsArg == null)
			return false;
		if (monitorPointsArg.size() <= 0)
			return false;
		WifiStation clientCoordinates = clientCoordinatesArg;

		ArrayList<Record> monitorPoints = monitorPointsArg;
		
		// After sorting, index 0 is treated as the reference record for the etalon lookup and for
		// every distance below.
		Collections.sort(monitorPoints, MonitorManager.recordsComparator);
		clientCoordinates.avgTimeLastPacket = 0;
		
		// When the config flags the first record as external, it fills the position itself and no
		// estimate is made here.
		if (Config.getConfig().checkRecordForExternalPoint(monitorPoints.get(0))) {
			return Config.getConfig().fillExternalPoint(mac, clientCoordinates, monitorPoints);
		}
		boolean debugOut = Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(mac);
		HashMap<String, Double> etalonRecords = etalonLevels.getEtalonRecordsForPoint(monitorPoints.get(0)); 
		if (debugOut) {
			Log.println(0, "begin dumpRecords =======================");
			PointPositionApproximationByNode.dumpRecords(monitorPoints);
		}
		if (etalonRecords != null) {
			Record maxLevelPoint = monitorPoints.get(0);
			double maxLevel = etalonRecords.get(maxLevelPoint.mMonitorID);
			double maxRealLevel = maxLevelPoint.mPowerLevel;
			MonitorPoint maxLevelMonitorPoint = mCollection.getPointByAddress(maxLevelPoint.mMonitorID);
			double z = maxLevelMonitorPoint.z;
			// This checks the record count only after the etalon lookup.
			if (monitorPoints.size() < 4)
				return false;
			double x = 0;
			double y = 0;
			int count = 0;
			// Starts at 1 because index 0 is the reference record.
			for (int i = 1; i < monitorPoints.size(); i++) {
				Record record = monitorPoints.get(i);
				Double recordLevel = etalonRecords.get(record.mMonitorID);
				if (recordLevel == null)
					continue;
				MonitorPoint monitor = mCollection.getPointByAddress(record.mMonitorID);
				double diffLevel = Math.abs(record.mPowerLevel - maxRealLevel);
				// Half the etalon gap is the cap: a measured gap of 6 against an etalon gap of 20
				// gives d = 6/10 = 0.6, so the point sits 60% toward the reference monitor. Equal
				// etalon levels make this zero, a cap any gap reaches: d is 1 then.
				double levelDelta = Math.abs(recordLevel - maxLevel) / 2;
				if (diffLevel > levelDelta)
					diffLevel = levelDelta;
				double d = levelDelta > 0 ? diffLevel / levelDelta : 1;
				// d weights the reference monitor: equal measured levels give d = 0 and put the
				// point on this record's monitor.
				double wx = maxLevelMonitorPoint.x * d + (1 - d) * monitor.x;
				double wy = maxLevelMonitorPoint.y * d + (1 - d) * monitor.y;
				x += wx;
				y += wy;
				if (debugOut) {
					Log.println(0, "d: " + d + " (" + wx + "," + wy + ") diff: " + diffLevel + " factor = " + levelDelta + " point: " + record.mMonitorID);
				}
				clientCoordinates.avgTimeLastPacket += record.mTime;
				count += 1;
			}
			// If no later record had an etalon level, no position is produced.
			if (count != 0) {
				clientCoordinates.avgTimeLastPacket /= (count + 1);
			} else
				return false;
			if (count != 0) {
				clientCoordinates.z = z;
				z = clientCoordinates.z;
				clientCoordinates.x = x/count;
				clientCoordinates.y = y/count;
				clientCoordinates.mac = mac;
				clientCoordinates.visibleMonitorPoints = count+2;
				// With fetchMaxStrongestMonitors at 0 or below, min(4, it) is at most 0, so any
				// count passes as accurate.
				clientCoordinates.positionAccurate = clientCoordinates.visibleMonitorPoints >= Math.min(4, Config.getConfig().fetchMaxStrongestMonitors);
				return true;
			} else {
				return false;
			}
		} else {
			Log.println(0, "Error!!! got null etalonRecords for point " + monitorPoints.get(0));
		}
		
		
		return false;
	}
	
	
	/**
	 * Weighted centroid. Each used record's monitor is weighted by calcDistanceByPower of its
	 * level, times the monitor's w. x, y and z are the weighted sums divided by the total weight,
	 * and z is then passed through convertToRealAccuracy with the building floors.
	 */
	public boolean calcPosition_old(String mac, WifiStation clientCoordinatesArg,
			ArrayList<Record> monitorPointsArg) {
		if (monitorPointsArg == null)
			return false;
		if (monitorPointsArg.size() <= 0)
			return false;
		WifiStation clientCoordinates = clientCoordinatesArg;

		ArrayList<Record> monitorPoints = monitorPointsArg;
		long maxSequenceNumber = 0;
		int maxSequence = 0;
		// With packet analysis on, this finds the sequence number carried by the most records. On
		// a tie, the key the HashMap yields first is kept.
		if (Config.getConfig().isPacketAnalyzeEnabled) {	
		//find period with max sequenceNumber count
			sequenceCache.clear();
			for (Record r : monitorPoints) {
				if (sequenceCache.containsKey(r.mSequenceNumber)) {
					Integer val = sequenceCache.get(r.mSequenceNumber);
					sequenceCache.put(r.mSequenceNumber, val+1);
				} else
					sequenceCache.put(r.mSequenceNumber, 1);
			}
			for (Long s : sequenceCache.keySet()) {
				Integer val = sequenceCache.get(s);
				if (val > maxSequence) {
					maxSequence = val;
					maxSequenceNumber = s;
				}
			}
		}
		
		Collections.sort(monitorPoints, MonitorManager.recordsComparator);
		// Filtering applies only when approximation is on and the top sequence is common enough.
		// For example, with 5 records sharing sequence 42 and a minimum of 4, only those 5 records
		// are used.
		boolean needFilterbySequence = Config.getConfig().isPointsApproximationEnabled && maxSequence >= Config.getConfig().minNumberOfPointsForMaxAccuracy;
		clientCoordinates.avgTimeLastPacket = 0;
		
		if (Config.getConfig().checkRecordForExternalPoint(monitorPoints.get(0))) {
			return Config.getConfig().fillExternalPoint(mac, clientCoordinates, monitorPoints);
		}
		
		double x = 0;
		double y = 0;
		double z = 0;
		double sumWeight = 0;
		int count = 0;
		
		for(Record record : monitorPoints) {
			if (needFilterbySequence && record.mSequenceNumber != maxSequenceNumber)//skip records with not same sequence number
				continue;
			// Example: weights 2 and 1 for monitors at x = 0 and x = 3 give x = (2·0 + 1·3) / 3 =
			// 1.
			double d = MonitorManager.calcDistanceByPower(record.mPowerLevel, 7);
			MonitorPoint monitor = mCollection.getPointByAddress(record.mMonitorID);
			d = d * monitor.w;
			sumWeight += d;
			x += d * monitor.x;
			y += d * monitor.y;
			z += d * monitor.z;
			clientCoordinates.avgTimeLastPacket += record.mTime;
			++count;
			// Caps how many records are used; since the list is sorted, these are the first N that
			// pass the filter. A value of 0 or less means no cap.
			if (Config.getConfig().fetchMaxStrongestMonitors > 0) {
				if (count == Config.getConfig().fetchMaxStrongestMonitors)
					break;
			}
		}
		
		boolean debugOut = Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(mac);
		if (debugOut) {
			Log.println(0, "begin dumpRecords =======================");
			PointPositionApproximationByNode.dumpRecords(monitorPoints);
		}
		clientCoordinates.avgTimeLastPacket /= count;
		if (count != 0) {
			// A zero total weight yields no position instead of a division by zero.
			if (sumWeight == 0)
				return false;
			x /= sumWeight;
			y /= sumWeight;
			z /= sumWeight;
			clientCoordinates.z = z;
			// This converted z replaces the raw weighted z.
			z = MonitorManager.convertToRealAccuracy(z, Config.getConfig().absoluteBuildingFloors);
			clientCoordinates.z = z;
			clientCoordinates.x = x;
			clientCoordinates.y = y;
			clientCoordinates.mac = mac;
			clientCoordinates.visibleMonitorPoints = count;
			clientCoordinates.positionAccurate = clientCoordinates.visibleMonitorPoints >= Math.min(4, Config.getConfig().fetchMaxStrongestMonitors);
			
			return true;
		} else {
			return false;
		}
	}

	/**
	 * With approximation off, the position passes through unchanged as success. A client without a
	 * smoother also passes through with true until it reports an accurate position, which creates
	 * one. After that, an inaccurate position returns false. An accurate one is replaced by the
	 * smoother's last good position, and false comes back if it has none yet.
	 */
	@Override
	public boolean approximatePointCoordinates(WifiStation clientCoordinates) {
		if (!Config.getConfig().isPointsApproximationEnabled)
			return true;
		String mac = clientCoordinates.mac;
		StationPositionApproximation approximator = mCache.get(mac);
		if (approximator == null) {
			if (!clientCoordinates.positionAccurate)
				return true;
			mac = new String(clientCoordinates.mac);
			approximator = new StationPositionApproximation(mac, graph);
			mCache.put(mac, approximator);
		}
		long startCalc = System.currentTimeMillis();
		if (approximator != null) {
			if (clientCoordinates.positionAccurate) {
				approximator.addNewPosition(clientCoordinates);
				
				WifiStation approximateStation = approximator.getLastGoodPosition();
				if (Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(clientCoordinates.mac)) {
					if (approximateStation == null)
						Log.println(0, ">==== final position null");
					else
						Log.println(0, ">==== final position " + approximateStation);
					Log.println(0, "end dumpRecords =======================");
				}
				if (approximateStation == null)
					return false;
				clientCoordinates.x = approximateStation.x;
				clientCoordinates.y = approximateStation.y;
				// A radius the client already has is kept; the smoother's radius fills it only
				// when it is 0.
				if (clientCoordinates.r == 0) {
					clientCoordinates.r = approximateStation.r;
				}
				clientCoordinates.xr = approximateStation.xr;
				clientCoordinates.yr = approximateStation.yr;
				clientCoordinates.z = approximateStation.z;
			} else
				return false;
			
			return true;
		}
		return false;
	}

	@Override
	public void cleanOldRecords() {
		long currentTime = System.currentTimeMillis();
		// Iterating over a copy of the keys lets entries be removed inside the loop. Age is the
		// current time in milliseconds minus each smoother's last position time.
		HashSet<String> macSet = new HashSet<String>(mCache.keySet());
		for (String mac : macSet) {
			long diff = currentTime - mCache.get(mac).getLastPositionTime();
			if (diff > Config.getConfig().approximationCacheMaxStoreTime)
				mCache.remove(mac);
		}
	}

}
