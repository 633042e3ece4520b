/*
 * Loads a floor classifier written by FloorTrainer.save and predicts a floor from one set of
 * monitor records. load reads the input-column and output-floor labels from the JSON file, then
 * loads either an SVM or an ANN model, chosen by Config.useSVM. predict uses the same flag to pick
 * predictSVM or predictANN, so the flag must match the one used at load time; otherwise the needed
 * model is null and the result is null. Both paths turn records into a row with fillDataRow, whose
 * encoding must stay identical to FloorTrainer's.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.Record;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_ml;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;

public class FloorPredictor {
	opencv_ml.CvANN_MLP mlp = null;
	
	/**
	 * Monitor id to input column, as saved by FloorTrainer.
	 */
	LinkedHashMap<String, Integer> inputs = new LinkedHashMap<>();
	/**
	 * Output column index to floor number, in the order of the saved outputs array.
	 */
	LinkedHashMap<Integer, Integer> outputs = new LinkedHashMap<>();
	/**
	 * Floor numbers the model knows; predictSVM snaps unknown results onto these.
	 */
	HashSet<Integer> possibleOuts = new HashSet<>();
	
	
	protected opencv_ml.CvSVM svm = null;
	
	public String name = null;
	
	/**
	 * Clears the earlier labels first, so labels from two loads never mix; only the first line of
	 * the label file is parsed. Returns false for an empty directory, a missing file, a read error
	 * or malformed JSON.
	 */
	public boolean load(String directory, String name) {
		
		if (directory == null || directory.isEmpty()) {
			return false;
		}
		inputs.clear();
		outputs.clear();
		possibleOuts.clear();
		this.name = name;
		try {
			BufferedReader r = new BufferedReader(new FileReader( directory + "/" + FloorTrainer.INP_OUTP_FILE_NAME));
			JSONObject root;
			try {
				root = new JSONObject(r.readLine());
			} finally {
				r.close();
			}
			JSONArray items = root.getJSONArray(FloorTrainer.INPUTS);
			for (int i=0; i<items.length(); i++) {
				JSONObject item = items.getJSONObject(i);				
				int inp = item.getInt("i");
				String macName = item.getString("m");
				inputs.put(macName, inp);
			}
			JSONArray oitems = root.getJSONArray(FloorTrainer.OUTPUTS);
			for (int i=0; i<oitems.length(); i++) {			
				int inp = oitems.getInt(i);
				Integer fl = inp;
				outputs.put(i, inp);
				possibleOuts.add(fl);
			}
			
			if (Config.useSVM) {
				svm = new opencv_ml.CvSVM();
				svm.load(directory + "/" + FloorTrainer.SVM_FILE_NAME);
			} else {
				mlp = new opencv_ml.CvANN_MLP();
				mlp.load(directory + "/" + FloorTrainer.MLP_FILE_NAME);
			}
			return true;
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
	}
	
	/**
	 * A floor with its confidence weight; toString renders it as a small JSON object.
	 */
	public class PredictedFloor {
		public float weight=0;
		public final int floor;
		
		public PredictedFloor(int floor) {
			this.floor = floor;
		}
		@Override
		public String toString() {

			return "{ \"weight\":"+weight + ",\"floor\":"+floor +"}";
		}
	}
	
	
	/**
	 * Every column starts at 1, the value for a monitor with no reading. Each record of a known
	 * monitor then overwrites its column with Utils.getPowerLever. Records of unknown monitors are
	 * dropped, and a repeated monitor keeps its last value.
	 */
	private boolean fillDataRow(opencv_core.CvMat mlData, int row, Collection<Record> prediction, boolean withNulls) {
		if (withNulls) {
			for (int cc = 0; cc < inputs.size(); cc++) {
					opencv_core.cvSet2D(mlData, row, cc, opencv_core.cvScalar(1));
			}
		}
		for (Record r : prediction) {
			if (inputs.containsKey(r.mMonitorID)) {
				opencv_core.cvSet2D(mlData, 
						row, 
						inputs.get(r.mMonitorID), 
						opencv_core.cvScalar(
								Utils.getPowerLever(r)
								)
						);				
			}
		}
		return true;
	}
	
	/**
	 * Returns null without an ANN model or without records; otherwise one output per trained
	 * floor, in outputs column order.
	 */
	private opencv_core.CvMat predictInt(Collection<Record> prediction) {
		if (mlp == null ) {
			return null;
		}
		if (prediction == null || prediction.isEmpty()) {
			return null;
		}
		opencv_core.CvMat data = Utils.createCvMat(1, inputs.size(), opencv_core.CV_32FC1); 
		opencv_core.CvMat result = Utils.createCvMat(1, outputs.size(), opencv_core.CV_32FC1);		
		
		if (!fillDataRow(data, 0, prediction, true)) {
			return null;
		}
		mlp.predict(data, result);
		return result;
	}
	
	public PredictedFloor predict(Collection<Record> prediction, boolean print) {
		if (print && name!=null) Log.println(0, ">====  floor ANN use " + name);		
		if (Config.useSVM ) {
			return predictSVM(prediction);
		} else {
			return predictANN(prediction);
		}
	}

	/**
	 * Classifies the records with the SVM. If the raw result is not a known
	 * floor, the nearest known floor is used and the weight is the absolute
	 * raw result; otherwise the weight is 1.
	 * 
	 * @param prediction
	 * @return
	 */
	public PredictedFloor predictSVM(Collection<Record> prediction) {
		if (svm == null || prediction == null || prediction.isEmpty()) {
			return null;
		}
		opencv_core.CvMat data = Utils.createCvMat(1, inputs.size(), opencv_core.CV_32FC1); 
		float weight = 0.f; 		
		
		if (!fillDataRow(data, 0, prediction, true)) {
			return null;
		}

		float sfloor = svm.predict(data);
		// The cast truncates, so a raw 2.6 counts as floor 2 when 2 is known, and is returned as 2
		// with weight 1.
		if (!possibleOuts.contains((int)sfloor)) {
			// snap to the nearest known floor
			float minDeviation = Float.MAX_VALUE;
			float selected = 0;
			for (Integer i : possibleOuts) {
				Float f = Float.valueOf((float)i.intValue());
				float deviation = f-sfloor;
				deviation*=deviation;
				// The strict comparison keeps the first closest floor in HashSet order on a tie.
				// Example: raw 2.6 with floors {1, 3} gives squared deviations 2.56 and 0.16, so
				// floor 3 with weight 2.6.
				if (minDeviation > deviation) {
					selected = f.floatValue();
					minDeviation = deviation;
				}				
			}
			weight = Math.abs(sfloor);
			sfloor = selected;
		} else {
			weight = 1.f;
		}
		
		PredictedFloor result = new PredictedFloor((int)sfloor);
		result.weight = weight;
		return result;
	}


	/**
	 * Takes the highest output as the floor; the runner-up is tracked only for the debug log.
	 * Training sets +1 for the true floor's column and -1 elsewhere, so a confident output is near
	 * +1.
	 */
	public PredictedFloor predictANN(Collection<Record> predivtion) {
		opencv_core.CvMat result = predictInt(predivtion);
		
		if (result == null ) {
			return null;
		}
		
		FloatPointer rb = result.data_fl();
		float iWeight = 0.f;
				
		float maxV = rb.get(0);
		float minV = rb.get(0);
		// The runner-up starts as column 1. The loop from column 1 keeps it, or moves the old
		// maximum into it when a larger value appears.
		iWeight = rb.get(1);
		int maxIndex = 0;
		int nmaxIndex = 1;
		
		for (int i=1; i<outputs.size(); i++) {
			float v = rb.get(i);
			
			if (maxV < v) {
				iWeight = maxV;
				nmaxIndex = maxIndex; 
				maxV = v;
				maxIndex = i;
			} else if (iWeight < v) {
				iWeight = v;
				nmaxIndex = i;
			}
			if (minV > v) {
				minV = v;
			}
		}
		
		float weight = maxV;
		float deviation = maxV - minV;
		// Outputs spread over less than 0.5 give no answer. Example: [-0.9, 0.8, -0.2] has spread
		// 1.7 and its max 0.8 is at column 1, giving outputs.get(1) with weight 0.8.
		if (deviation < 0.5) {
			Log.println(1, "Wrong deviation " + deviation +" :\n-----------");
			return null;
		}

		
		// Debug logging is switched by the station of the first record.
		if (Config.isDebugOn(predivtion.iterator().next().mStationMac)) {
			Log.println(0, "pmax  = " + iWeight + " for p = "+ outputs.get(nmaxIndex));
		}
		
		PredictedFloor outFloor = new PredictedFloor(outputs.get(maxIndex));
		outFloor.weight = weight;
		
		// A top output at or below zero is rejected even when the spread passed.
		if (weight <= 0) {
			if (Config.isDebugOn(predivtion.iterator().next().mStationMac)) {
				Log.println(0, "Unsurred prediction max = " + maxV + " point = " + outFloor);				
			}

			return null;
		}
		return outFloor;
	}
	
	

}
