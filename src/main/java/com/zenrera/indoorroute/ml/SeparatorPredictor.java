/*
 * Extends the floor predictor with a map from separator label to a set of point names. The map is
 * read from the "filter" section of inoutlabels.json after the base model loads. getFilter
 * predicts a label for a sample and returns that label's name set.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.Record;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

public class SeparatorPredictor extends FloorPredictor {

	/**
	 * Key is the "i" of each filter entry; the value holds that entry's point names.
	 */
	public HashMap<Integer, HashSet<String>> filter = new HashMap<Integer, HashSet<String>>();
	
	public HashSet<String> getFilter(Collection<Record> sample, boolean verbose){
		
		PredictedFloor floor = predict(sample, verbose);
		int f = floor.floor;
			
		// With an SVM loaded, the predicted floor is reduced to its sign, -1 or 1, so those must
		// be the filter keys. getFilter returns null when no set has the key.
		if(svm != null) f = (floor.floor < 0) ? -1: 1;
		return filter.get(f);
	}
	
	@Override
	public boolean load(String path, String name) {
		if (!super.load(path, name))
			return false;

		try {
			BufferedReader in = new BufferedReader(new FileReader(
					path + "/inoutlabels.json"));
			// The tokener reads the whole file, so the header need not fit on one line here.
			JSONTokener jt = new JSONTokener(in);
			JSONObject head = new JSONObject(jt);
			in.close();
			JSONArray points = head.getJSONArray(SeparatorTrainer.FILTER);
			for (int i = 0; i < points.length(); i++) {
				JSONObject node = points.getJSONObject(i);
				int nodeNum = node.getInt("i");
				JSONArray pnames = node.getJSONArray(SeparatorTrainer.POINTS);
				// Entries with no point names are skipped. load fails if no entry is left.
				if(pnames.length() <= 0) continue;
				HashSet<String> set = new HashSet<String>();
				for (int j = 0; j < pnames.length(); ++j) {
					String pname = pnames.getString(j);
					set.add(pname);
				}
				if(set.size() > 0) this.filter.put(nodeNum, set);
			}
			if (this.filter.isEmpty()) {
				Log.println(0, "Error!!! Can't find points in " + name
						+ " firectory: " + path);
				return false;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return super.load(path, name);
	}
}
