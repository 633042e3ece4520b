/*
 * Assigns a record to a floor group from the z coordinate of its monitor point, but only when the
 * reading is stronger than that point's configured level.
 */
package com.zenrera.indoorroute;

import java.util.HashMap;
import java.util.HashSet;

public class FloorChooserFT extends AbstractPointsSepatator {
	
	IMonitorPointsCollection collection;
	
	public FloorChooserFT( IMonitorPointsCollection aCollection, String aPath ) {
		collection = aCollection;
		FloorChooser.load(aPath, pointLevels); 
		Log.println(Log.RUN_LEVEL, "FloorFT load levels for " + pointLevels.size() + " points" );
	}

	public HashMap<String,Double> pointLevels = new HashMap<String,Double>();

	@Override
	public int getGroupForPoint(Record aRecord, boolean aDebug ) {
		Double level = pointLevels.get(aRecord.mMonitorID);
		// A known level rejects readings at or below it: with a level of -50, readings of -55 or
		// -50 give Integer.MIN_VALUE and -45 gives the floor. Points with no level always pass.
		if (level != null && ! (level < aRecord.mPowerLevel ) )
			return Integer.MIN_VALUE;
		return getGroupForPoint(aRecord.mMonitorID, aDebug);
	}
	
	@Override
	public int getGroupForPoint( String aPoint, boolean aDebug) {
		return ((int)collection.getPointByAddress(aPoint).z);
	}
	
	int floorsCount = 0;
	@Override
	public int getGroupsCount() {
		// Counted once from the distinct truncated z values; a result of zero is recomputed on
		// every call.
		if (floorsCount == 0 ) {
			HashSet<Integer> floors = new HashSet<Integer>();
			for (String point: collection.getPointsAddresses()) {
				floors.add((int)collection.getPointByAddress(point).z);
			}
			floorsCount = floors.size();
		}
		return floorsCount;
	}
	
}
