/*
 * Picks the floor for a monitor's batch of signal records from the first record's signal strength.
 * Per-point thresholds come from a JSON file or from a supplied map. A reading at or above its
 * threshold takes the floor from that point's z coordinate and caches it per monitor. A weaker
 * reading reuses the cached floor if that entry was touched within maxFloorAge milliseconds, and
 * cleanOldRecords evicts entries older than that.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

public class FloorChooser {

	IMonitorPointsCollection collection;
	
	public FloorChooser( IMonitorPointsCollection aCollection, String aPath ) {
		collection = aCollection;
		load(aPath, this.pointLevels); 
		Log.println(Log.RUN_LEVEL, "FloorChooser load levels for " + pointLevels.size() + " points" );
	}

	public FloorChooser( IMonitorPointsCollection aCollection, HashMap<String,Double> thresholds ) {
		pointLevels.putAll(thresholds);
		collection = aCollection;
	}

	/**
	 * Milliseconds, compared against System.currentTimeMillis().
	 */
	public static long maxFloorAge = 20000;
	
	public HashMap<String,Double> pointLevels = new HashMap<String,Double>();

	public static double defaultThreshold = -40;

	public double getThresholdForPoint(String ip) {
		Double level = pointLevels.get(ip);
		if (level != null)
			return level;
		return defaultThreshold;
	}
	
	/**
	 * The int cast truncates z toward zero, so 2.7 gives floor 2; subclasses override this to map
	 * records to groups.
	 */
	protected int getFloorForRecord( Record aRec ) {
		return ((int)collection.getPointByAddress(aRec.mMonitorID).z);
	}
	
	private class FloorHolder {
		int lastFloor;
		long lastTime;
		FloorHolder( int floor ) {
			lastFloor = floor;
			lastTime = System.currentTimeMillis();
		}
	}
	
	HashMap<String,FloorHolder> floors = new HashMap<String,FloorHolder>();
	
	protected String debName = "floor";
	
	/**
	 * Only the first record is read, so an empty list throws. With a threshold of -50, a reading
	 * of -45 sets and caches the floor, and a later -60 reuses it if the entry was touched within
	 * 20000 ms. Each reuse resets the entry's time, so a run of weak readings keeps the entry
	 * alive.
	 */
	public int getFloorForRecords(String aMonitorIP, ArrayList<Record> records, boolean aDebug) {
		Record rec = records.get(0);
		double  pThresh = getThresholdForPoint(rec.mMonitorID);
		int floor = Integer.MIN_VALUE;
		if (rec.mPowerLevel >= pThresh) {
			floor = getFloorForRecord( records.get(0) );
			floors.put( aMonitorIP, new FloorHolder(floor));
		} else {
			// Weak signal: reuse the last floor seen for this monitor while it is fresh
			FloorHolder holder = floors.get(aMonitorIP);
			long time = System.currentTimeMillis();
			// An entry aged exactly 20000 ms already counts as stale here.
			if (holder == null || holder.lastTime <= time - maxFloorAge)
			{
				if (aDebug) { 
					Log.println(Log.RUN_LEVEL, ">==== Choose "+debName+" by FloorChooser failed");
				}
				return Integer.MIN_VALUE;
			}
			floor = holder.lastFloor;
			holder.lastTime = time;
		}
		if (aDebug) { 
			Log.println(Log.RUN_LEVEL, ">==== Choose "+debName+" by FloorChooser " + floor);
		}
		return floor;
	}
	
	public void cleanOldRecords() {
		long cleanTime = System.currentTimeMillis() - maxFloorAge;
		// Iterates over a copy of the keys so that removing entries does not disturb the loop.
		HashSet<String> keys = new HashSet<String>(floors.keySet()); 
		for ( String station: keys ) {
			FloorHolder holder = floors.get(station); 
			if (holder.lastTime < cleanTime)
				floors.remove(station);
		}
	}

	/**
	 * Reads an array of objects with keys "p" (address) and "l" (level) into levels. On failure it
	 * prints the error, returns false and keeps the entries read before the failure.
	 */
	static public boolean load(String aPath, HashMap<String,Double> levels) {
		try (BufferedReader reader = new BufferedReader( new FileReader(aPath))) {
			JSONArray rootArr = new JSONArray(new JSONTokener(reader));
			
			for (int i=0; i < rootArr.length(); ++i) {
				
				JSONObject pointObj = rootArr.getJSONObject(i);
				String ipNode = pointObj.getString("p");
				levels.put(ipNode, pointObj.getDouble("l"));
			}
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} 
		return false;
	}
	
}
