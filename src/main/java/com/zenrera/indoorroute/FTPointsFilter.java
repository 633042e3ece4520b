/*
 * Narrows each batch of signal records to the monitor points of one group, chosen per floor from a
 * JSON configuration. The constructor loads that file into FTPointSeparator objects keyed by point
 * address plus "_" plus floor. All points of one floor entry share one separator, whose members
 * map gives each point's group. filterRecords finds the separator for the monitor key, derives a
 * group from the batch's first record, and keeps only the records whose monitor ID is in that
 * group's filter set. Cross points belong to no group but appear in every group's filter, and a
 * strong reading on one clears the separator's cached floor choices.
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

public class FTPointsFilter {

	/**
	 * outFilters maps each group to the point IDs that pass for it, members maps each point to its
	 * own group, and thresholds holds per-point levels set through addThreshold.
	 */
	public class FTPointSeparator extends AbstractPointsSepatator {
		public HashMap<Integer,HashSet<String> > outFilters = new HashMap<Integer,HashSet<String> >(2); 
		public HashMap<String,Integer> members = new HashMap<String,Integer>();
		public HashMap<String,Double> thresholds = new HashMap<String,Double>();
		NearestPointDetector nearestPointDetector;
		
		/**
		 * Hands its own members map to the detector, so points added later are visible to it. The
		 * detector's superclass constructor reads the floor chooser config file once per
		 * separator, and this constructor uses the outer filter's collection, which must already
		 * be set.
		 */
		public FTPointSeparator() {
			nearestPointDetector = new NearestPointDetector(collection, Config.pathFloorChooserConfig, members); 
		}
		
		public void addThreshold( String mac, double threshold) {
			thresholds.put(mac, threshold);
		}
		
		public void addPoint(int group, String point) {
			addPoint(group, point, false);
		}
			
		// Cross points are added to the filters but not registered as members
		public void addPoint(int group, String point, boolean fromDirect) {
			HashSet<String> filter = outFilters.get(group);
			if (filter == null) {
				filter = new HashSet<String>();
				outFilters.put(group, filter);
			}
			filter.add(point);
			if(!fromDirect) {
				members.put(point, group);
			}
		}	
	
		@Override
		public int getGroupForPoint(Record aRecord, boolean debug) {
			String mac = aRecord.mMonitorID;
			Double defaultThreshold = thresholds.get(mac);
			Integer group = members.get(mac);
			
			if ( group == null ) {
				return Integer.MIN_VALUE;
			}
			return group;
		}

		@Override
		public int getGroupForPoint(String point, boolean debug) {
			Integer group = members.get(point);
			
			if ( group == null ) {
				return Integer.MIN_VALUE;
			}
			return group;
		
		}
		
		@Override
		public int getGroupsCount() {
			return outFilters.size();
		}
	};
	
	/**
	 * Reports a record's floor as its group from the shared members map instead of the point's z
	 * coordinate, so the inherited getFloorForRecords and its floors cache work on groups.
	 */
	public class NearestPointDetector extends FloorChooser {
		
		public final HashMap<String, Integer> members;
		
		public NearestPointDetector( IMonitorPointsCollection ct, String aPath, HashMap<String,Integer> aMemb) {
			super(ct,aPath);
			members = aMemb; 
		}
		
		@Override
		protected int getFloorForRecord( Record aRec ) {
			if (members.containsKey(aRec.mMonitorID))
				return members.get(aRec.mMonitorID);
			return Integer.MIN_VALUE;
		}
	}
	
	
	public FTPointsFilter(IMonitorPointsCollection ct) {
		collection = ct;
		sideChooser = new FloorChooser(ct, Config.pathFloorChooserConfig);
		load(Config.pathPointFilterFTConfig);
	}
	
	/**
	 * True only for keys registered as group points; cross point keys give false.
	 */
	public boolean isMonitortAcceptable(String monitorIP) {
		return separators.containsKey(monitorIP);
	}
	
	HashMap<String, FTPointSeparator> separators = new HashMap<String, FTPointSeparator>();
	HashMap<String, FTPointSeparator> crossPoints = new HashMap<String, FTPointSeparator>();
	/**
	 * Returns null for cross points and unknown keys, and also when the derived side has no filter
	 * set.
	 */
	protected HashSet<String> getFilterForPoint( String monitorIP, Record aRecord, boolean debug) {
		FTPointSeparator sep = separators.get(monitorIP);
		if (sep == null) {
			// Check Cross Point 
			FTPointSeparator crossPoint = crossPoints.get(monitorIP);
			if (crossPoint != null) {
				   // A cross point reading at or above the detector's threshold clears every
				   // cached floor of that separator's detector; with a threshold of -50, a reading
				   // of -48 clears the cache and -55 does not.
				   double thr = crossPoint.nearestPointDetector.getThresholdForPoint(aRecord.mMonitorID); 
					if (aRecord.mPowerLevel >= thr) {
						crossPoint.nearestPointDetector.floors.clear();
						if (debug)
							Log.println(Log.RUN_LEVEL, "FTPointsFilter: Clear nearestPointDetector cache by crossPoint ");
					}
			}
			return null;
		}
		// The detector's lookup is tried first, and the separator's own member lookup is used only
		// when the detector gives Integer.MIN_VALUE.
		int side = sep.nearestPointDetector.getFloorForRecord(aRecord);
		if (side == Integer.MIN_VALUE){
			side = sep.getGroupForPoint(aRecord, debug); 
			if (debug ) 
			{
				Log.println(Log.RUN_LEVEL, "FTPointsFilter: choose side by ft  " + side );
			}
		} else {
			if (debug)
				Log.println(Log.RUN_LEVEL, "FTPointsFilter: choose side by nearest point  " + side );
		}

		return sep.outFilters.get(side);
	}
	
	/**
	 * One result list is reused on every call, and clear() wipes the previous result, so a caller
	 * must copy it before the next filterRecords call and must not call concurrently.
	 */
	ArrayList<Record> filteredRecords = new ArrayList<Record>(); 
	IMonitorPointsCollection collection;
	FloorChooser sideChooser;
	/**
	 * Only the first record picks the group. A null, empty or unmatched batch comes back as the
	 * same list object that was passed in.
	 */
	public ArrayList<Record>  filterRecords(String aMonitorIP, ArrayList<Record> records, boolean debug) {
		
		if (records == null || records.size() < 1)
			return records;
		
		HashSet<String> pointsFilter = getFilterForPoint(aMonitorIP, records.get(0), debug); 
		
		if (pointsFilter == null || pointsFilter.isEmpty())
			return records;
		
		filteredRecords.clear();
		for (Record rec: records){
				if (pointsFilter.contains(rec.mMonitorID))
					filteredRecords.add(rec);
		}
		return filteredRecords;
	}
	
	/**
	 * Expects an array of objects, each with "floor", a "filter" array of objects with "group" and
	 * "points", and an optional "crossPoints" array. Cross points are handled after that entry's
	 * groups, so they join every group already read for that floor. On a read or parse failure it
	 * prints the error and returns false, and it keeps whatever was loaded before the failure.
	 */
	public boolean load(String aPath) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader( new FileReader(aPath));
			JSONArray rootArr = new JSONArray(new JSONTokener(reader));
			
			for (int i=0; i < rootArr.length(); ++i) {
				
				JSONObject floorFilterObj = rootArr.getJSONObject(i);
				int floor = floorFilterObj.getInt("floor");
				FTPointSeparator separator = new FTPointSeparator();
				JSONArray criteria = floorFilterObj.getJSONArray("filter");
				for (int j = 0; j < criteria.length(); ++j) {
					JSONObject groupObj = criteria.getJSONObject(j);
					int group = groupObj.getInt("group");
					JSONArray points = groupObj.getJSONArray("points");
					for(int k=0;k<points.length();++ k) {
						String addr = points.getString(k);
						separators.put(addr + "_"+floor, separator);
						separator.addPoint(group, addr);
					}
				}
				if (floorFilterObj.has("crossPoints")) {
					JSONArray points = floorFilterObj.getJSONArray("crossPoints");
					for(int k=0;k<points.length();++ k) {
						String addr = points.getString(k);
						crossPoints.put(addr + "_"+floor, separator);
						for ( Integer grp: separator.outFilters.keySet() )
							separator.addPoint(grp, addr, true);
					}
				}
			}
			Log.println(Log.RUN_LEVEL, "FTPointsFilter load " + rootArr.length() + " filters for " + separators.size() + " points" );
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
	 * Builds an empty separator; its detector still reads the floor chooser config file.
	 */
	public FTPointSeparator makeTestSeparator() {
		return new FTPointSeparator();
	}
	
	/**
	 * Fixed two-group separator with nine points in each group.
	 */
	public FTPointSeparator makeTestSeparatorHUP_2Floor() {
		FTPointSeparator sep  = new FTPointSeparator();
		sep.addPoint(1, "172.16.2.93");
		sep.addPoint(1, "172.16.2.96");
		sep.addPoint(1, "172.16.2.98");
		sep.addPoint(1, "172.16.2.92");
		sep.addPoint(1, "172.16.2.61");
		sep.addPoint(1, "172.16.2.60");
		sep.addPoint(1, "172.16.2.95");
		sep.addPoint(1, "172.16.2.91");
		sep.addPoint(1, "172.16.2.94");
		
		sep.addPoint(2, "172.16.2.63");
		sep.addPoint(2, "172.16.2.70");
		sep.addPoint(2, "172.16.2.97");
		sep.addPoint(2, "172.16.2.82");
		sep.addPoint(2, "172.16.2.66");
		sep.addPoint(2, "172.16.2.62");
		sep.addPoint(2, "172.16.2.68");
		sep.addPoint(2, "172.16.2.81");
		sep.addPoint(2, "172.16.2.99");
		return sep; 
	}
	
	/**
	 * Puts thirteen points in group 1 and four in group 2. The per-point thresholds go only into
	 * the separator's thresholds map and not into its detector's levels.
	 */
	public FTPointSeparator makeTestSeparatorHUP_3Floor() {
		FTPointSeparator sep  = new FTPointSeparator();
		sep.addPoint(1, "172.16.3.44");
		sep.addPoint(1, "172.16.3.51");
		sep.addPoint(1, "172.16.3.73");
		sep.addPoint(1, "172.16.3.61");
		sep.addPoint(1, "172.16.2.98");
		sep.addPoint(1, "172.16.2.92");
		sep.addPoint(1, "172.16.2.61");
		sep.addPoint(1, "172.16.2.60");
		sep.addPoint(1, "172.16.2.95");
		sep.addPoint(1, "172.16.2.91");
		sep.addPoint(1, "172.16.2.94");
		sep.addPoint(1, "172.16.2.93");
		sep.addPoint(1, "172.16.2.96");
		
		sep.addThreshold("172.16.2.60", -50);
		sep.addThreshold("172.16.2.61", -51);
		sep.addThreshold("172.16.2.91", -52);
		sep.addThreshold("172.16.2.92", -54);
		sep.addThreshold("172.16.2.93", -64);
		sep.addThreshold("172.16.2.94", -57);
		sep.addThreshold("172.16.2.95", -50);
		sep.addThreshold("172.16.2.96", -63);
		sep.addThreshold("172.16.2.98", -57);
		sep.addThreshold("172.16.3.44", -48);
		sep.addThreshold("172.16.3.51", -49);
		sep.addThreshold("172.16.3.61", -49);
		sep.addThreshold("172.16.3.73", -49);
		
		sep.addThreshold("172.16.2.62", -65);
		sep.addThreshold("172.16.2.63", -63);
		sep.addThreshold("172.16.2.66", -54);
		sep.addThreshold("172.16.2.68", -58);
		sep.addThreshold("172.16.2.70", -54);
		sep.addThreshold("172.16.2.81", -51);
		sep.addThreshold("172.16.2.82", -53);
		sep.addThreshold("172.16.2.97", -61);
		sep.addThreshold("172.16.2.99", -52);
		
		sep.addThreshold("172.16.3.59", -50);
		sep.addThreshold("172.16.3.65", -46);
		
		sep.addThreshold("172.16.3.70", -54);
		sep.addThreshold("172.16.3.71", -52);
		
		sep.addPoint(2, "172.16.3.70");
		sep.addPoint(2, "172.16.3.71");
		
		sep.addPoint(2, "172.16.3.59");
		sep.addPoint(2, "172.16.3.65");
		
		return sep; 
	}
}
