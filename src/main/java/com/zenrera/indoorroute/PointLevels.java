/*
 * Loads etalon signal levels from a JSON file into a map from point name to a monitor-ID-to-level
 * map, and serves lookups from it. Because entries are stored with HashMap.put, a later point with
 * the same name replaces an earlier one. The static helpers clamp a value to a range and scale it
 * to 0..1.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

public class PointLevels {
	public class LevelsHolder {
		double minLevel;
		double maxLevel;
		HashMap<String, Double> levels;
	}
	
	/**
	 * getEtalonRecordsForPoint(Record) looks up by the record's monitor ID, so the "point" names
	 * in the file are matched against monitor IDs.
	 */
	HashMap<String, HashMap<String, Double>> etalonRecords = new HashMap<String, HashMap<String,Double>>();
	
	/**
	 * Expects a JSON array of objects, each with "point" and "records". Returns true after a full
	 * parse. A missing file, read error or JSON error returns false, and points stored before the
	 * error stay in the map.
	 */
	public boolean loadLevels(String path) {
		BufferedReader reader = null;
		try {
			// The reader is closed on every path.
			reader = new BufferedReader(new FileReader(path));
			
			JSONArray levelArray = new JSONArray(new JSONTokener(reader));
			for (int i = 0; i < levelArray.length(); ++i) {
				JSONObject level = levelArray.getJSONObject(i);
				String name = level.getString("point");
				JSONArray monitors = level.getJSONArray("records");
				if (monitors.length() <= 0) {
					Log.println(0, " empty records array for " + name + "!!! skipping...");
					continue;
				}
				HashMap<String, Double> monitorsMap = new HashMap<String, Double>(monitors.length());
				for (int monitorNum = 0; monitorNum < monitors.length(); ++monitorNum) {
					JSONObject monitor = monitors.getJSONObject(monitorNum);
					Record record = Record.fromJson(monitor);
					// Records that fromJson rejects are skipped; a repeated monitor ID keeps its
					// last level.
					if (record != null)
						monitorsMap.put(record.mMonitorID, record.mPowerLevel);
				}
				
				// A point with no usable record is not stored, so its lookup returns null.
				if (monitorsMap.size() > 0)
					etalonRecords.put(name, monitorsMap);
			}
			Log.println(0, "PointLevels loaded for " + etalonRecords.size() + " points");
			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		
		return false;
	}
	
	/**
	 * If minValue exceeds maxValue, the result is always maxValue.
	 */
	public static double fitInRange(double value, double minValue, double maxValue) {
		if (value < minValue)
			value = minValue;
		if (value > maxValue)
			value = maxValue;
		return value;
	}
	
	/**
	 * Example: -70 in the range -90..-50 gives 20 / 40 = 0.5. Equal bounds give 0.0 / 0.0, which
	 * is NaN.
	 */
	public static double calcWeight(double value, double minLevel, double maxLevel) {
		value = fitInRange(value, minLevel, maxLevel);
		return (value - minLevel) / (maxLevel - minLevel);
	}
	
	public HashMap<String, Double> getEtalonRecordsForPoint(Record r) {
		return getEtalonRecordsForPoint(r.mMonitorID);
	}
	
	public HashMap<String, Double> getEtalonRecordsForPoint(String recordID) {
		return etalonRecords.get(recordID);
	}
}
