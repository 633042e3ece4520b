/*
 * Picks which of two sides a scan of records belongs to, using only monitors seen on one side. The
 * constructor builds the exclusive sets (testFilters) and the monitor-to-side lookup (filters),
 * and predict reads both. predict scores each side from the readings of those monitors and returns
 * the side key, or Integer.MIN_VALUE when it cannot decide.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.CntHolder;
import com.zenrera.indoorroute.MonitorManager;
import com.zenrera.indoorroute.Record;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

public class EuristicSeparator {

	public EuristicSeparator(SeparatorTrainer trainer) {
		// A monitor listed under both keys is skipped on both sides, so only monitors unique to
		// one side can vote.
		for (Integer x : trainer.filter.keySet()) {
			HashSet<String> res = new HashSet<>();
			HashSet<String> pair = trainer.filter.get(getOpposite(x, trainer.filter));
			for (String monitor : trainer.filter.get(x)) {
				if (pair.contains(monitor)) {
					continue;
				}
				res.add(monitor);
				filters.put(monitor, x);			
			}
			testFilters.put(x, res);
		}

		
	}
	
	public HashMap<Integer, HashSet<String>> outFilters = new HashMap<>(2);
	public HashMap<Integer, HashSet<String>> testFilters = new HashMap<>(2);
	public HashMap<Integer, HashSet<String>> testFilters2 = new HashMap<>(2);
	public HashSet<String> triggers = new HashSet<>();

	public HashMap<String, Integer> sides = new HashMap<>();

	public HashMap<String, Integer> filters = new HashMap<>();

	
	/**
	 * predict ignores readings at or below this value.
	 */
	public double min_power =  -70;
	
	public int getOpposite(int p) {
		return getOpposite(p, testFilters);
	}
	
	/**
	 * Returns the first key other than p in the map's iteration order, or Integer.MIN_VALUE when
	 * there is none; with more than two keys, which one comes back depends on HashMap order.
	 */
	public int getOpposite(int p, HashMap<Integer, HashSet<String>>  filters ) {
		for (Integer i : filters.keySet()) {
			if (i == p) continue;
			return i;
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Sorts the caller's list in place and reads its first element, so records must not be empty.
	 */
	public int predict(ArrayList<Record> records, PrintWriter out, int expected) {
		Collections.sort(records, MonitorManager.recordsComparator);
		int maxIndex = 0;
		int minIndex = 0;
		String curMonStation = records.get(0).mMonitorID;
		HashMap<Integer, CntHolder> counters = new HashMap<>();
		for (Integer i : testFilters.keySet()) {
			counters.put(i, new CntHolder());
		}
		for (Record r : records) {
			if (r.mPowerLevel <= min_power) {
				continue;
			}
			Integer side = filters.get(r.mMonitorID);
			
			if (side == null) {
				continue;
			}
			CntHolder h = counters.get(filters.get(r.mMonitorID));
			h.cnt ++;
			h.power += r.mPowerLevel;
			if (h.max_power < r.mPowerLevel) {
				h.max_power = r.mPowerLevel;
			}
		}
		for (Integer i : counters.keySet()) {
			CntHolder h = counters.get(i);
			// A single reading above -50 decides at once: the first side in iteration order whose
			// strongest kept reading passes it wins, before any averages are taken.
			if (h.max_power > -50) {
				return i;
			}
			if (h.cnt > 0) {
				h.avg_power = h.power/h.cnt;
			} else {
				// An empty side gets -100, below any reading kept at the default min_power of -70,
				// so it becomes min with cnt 0 and the next check returns undecided.
				h.avg_power = -100;
				h.power = -100;
			}
		}
		CntHolder min = null;
		CntHolder max = null;
		for (Integer i : counters.keySet()) {
			CntHolder h = counters.get(i);
			if (max == null || h.avg_power > max.avg_power) {
				max = h;
				maxIndex = i;	
			}
			// This compares against the current min, so after the loop min holds the last side with
			// the lowest average in iteration order.
			if (min == null || h.avg_power <= min.avg_power) {
				min = h;
				minIndex = i;
			}			
		}
		if (min.cnt == max.cnt && min.cnt==1) {
			return Integer.MIN_VALUE;
		}
		// Example: averages -60 and -65 differ by 5, so the -60 side wins; -60.05 and -60.0 differ
		// by 0.05, which gives Integer.MIN_VALUE.
		if (min.cnt < 1 || (maxIndex != minIndex && Math.abs(max.avg_power - min.avg_power) <0.1)) {
			return Integer.MIN_VALUE;
		}
		if (out!=null && expected!=Integer.MIN_VALUE && expected!=maxIndex) {
			out.println(">==== same size is true");
			for (Integer i : counters.keySet()) {
				CntHolder h = counters.get(i);
				out.println("> " + i + " cnt: "+ h.cnt + "; p: "+ h.power + "; ap: "+h.avg_power);			
			}	
		}


		return maxIndex;
	}
}
