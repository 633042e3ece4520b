/*
 * Turns a set of station records into a predicted indoor point, using a model directory that
 * load() reads first. inoutlabels.json maps monitor IDs to input columns and each output index to
 * an IRPoint. Config.useSVM then picks whether svm.xml or mlp.xml is loaded. fillDataRow builds
 * the one-row input matrix from those shared maps. predict() chooses between predictSVM and the
 * MLP path, and predictAvg gives a weighted alternative on the MLP output. Every prediction
 * returns null until load() has succeeded.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.Record;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.bytedeco.javacpp.FloatPointer;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_ml.*;

public class Predictor {
             /**
              * Set only by load() when Config.useSVM is false. predictInt returns null while it is
              * null.
              */
             CvANN_MLP mlp = null;
			/**
			 * Monitor ID (field "m") to input column (field "i"). A repeated ID keeps the column
			 * of its last entry.
			 */
			LinkedHashMap<String, Integer> inputs = new LinkedHashMap<>();
			/**
			 * Position in the "outputs" array to point. This index is both the MLP output column
			 * and the SVM class label.
			 */
			LinkedHashMap<Integer, IRPoint> outputs = new LinkedHashMap<>();

			public String name = null;
			/**
			 * Returns false for an empty path or any read or parse error. The maps are cleared
			 * first, so a failed load leaves them empty or partly filled.
			 */
			public boolean load(String path, String name) {

				if (path == null || path.isEmpty())
					return false;
				this.inputs.clear();
				this.outputs.clear();
				this.name = name;

				try {

					BufferedReader in = new BufferedReader(
							new FileReader(path + "/inoutlabels.json"));
					String line;
					// Only the first line is read, so the whole JSON header must sit on one line.
					try {
						line = in.readLine();
					} finally {
						in.close();
					}
					JSONObject head = new JSONObject(line);
					JSONArray ins = head.getJSONArray("inputs");
					for (int i = 0; i < ins.length(); i++) {
						JSONObject node = ins.getJSONObject(i);
						int nodeNum = node.getInt("i");
						String nodeMac = node.getString("m");
						this.inputs.put(nodeMac, nodeNum);
					}
					JSONArray outs = head.getJSONArray("outputs");
					for (int i = 0; i < outs.length(); i++) {
						JSONObject node = outs.getJSONObject(i);
						
						this.outputs.put(i, IRPoint.fromJson(node));
					}
					// predict() tests Config.useSVM again, so it must have the same value at load
					// and at prediction time.
					if(Config.useSVM){
						svm = new CvSVM();
						svm.load(path +"/svm.xml");
					} else {
					mlp = new CvANN_MLP();
					mlp.load(path + "/mlp.xml");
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
  * With filterUnknown, every column starts at 1.0, so monitors missing from the sample keep 1.0.
  * Records from monitors not in inputs are skipped. A monitor seen twice keeps its last record's
  * value. Always returns true.
  */
 private boolean fillDataRow(CvMat ptData,
			int dataIndex, Collection<Record> sample, boolean filterUnknown) {
		if (filterUnknown) {
			for (int k = 0; k < inputs.size(); ++k) {
				cvSet2D(ptData, dataIndex, k, cvScalar(1.0));
			}
		}
		for (Record r : sample) {
			if (!inputs.containsKey(r.mMonitorID))
				continue;
			int pos = inputs.get(r.mMonitorID);
			cvSet2D(ptData, dataIndex, pos,
					cvScalar(Utils.getPowerLever(r)));
		}
		return true;
	}
			
			/**
			 * Runs the MLP on one 1 x inputs row into a 1 x outputs response. Returns null when
			 * there is no MLP or the sample is null or empty.
			 */
			private CvMat predictInt(Collection<Record> sample){
				if(mlp == null || sample == null || sample.isEmpty()) return null;
				CvMat ptData = Utils.createCvMat(1, inputs.size(), CV_32FC1);
				CvMat output = Utils.createCvMat(1, outputs.size(), CV_32FC1);
				
				if (!fillDataRow(ptData, 0,
						sample, true))
					return null;

				mlp.predict(ptData, output);
				return output;
				
			}
			
			/**
			 * Inner class, so instances belong to a Predictor. weight is the mean positive
			 * activation in predictAvg, the top activation in predictANN and 1 in predictSVM.
			 */
			public class PredictedPoint extends IRPoint{
				
				public float weight = 0.f;
				
				public PredictedPoint(IRPoint p){
					super(p);
				}
				
				public PredictedPoint(double x, double y, double z){
					super(x, y, z);
				}

				@Override
				public String toString() {
					return "{ \"weight\":" + weight + ",\"point\":" + super.toString() +"}";
				}
				
			}
			
			/**
			 * Averages the points of all positive outputs, weighted by activation. Example:
			 * outputs [0.6, -0.2, 0.2] for A(0,0,1), B and C(10,0,2) give weight 0.8, x = 2/0.8 =
			 * 2.5 and z = 1.0/0.8 = 1.25, which rounds to 1. The final weight is 0.8/2 = 0.4.
			 */
			public PredictedPoint predictAvg(Collection<Record> sample){
				CvMat output = predictInt(sample);
				if(output == null) return null;
				FloatPointer ptr = output.data_fl();
				PredictedPoint out = new PredictedPoint(0., 0., 0.f);
				out.weight = 0.f;
				int skiped = 0;
				for(int i = 0; i < outputs.size(); ++i){
					float val = ptr.get(i);
					if(val > 0.f){
						IRPoint p = outputs.get(i);
						out.x += p.x * val;
						out.y += p.y * val;
						out.z += p.z * val;
						out.weight += val;
						++skiped;
					}
				}
				if(out.weight > 0.f){
					out.x /= out.weight;
					out.y /= out.weight;
					out.z /= out.weight;
					// Only z is rounded to a whole floor; x and y stay fractional.
					out.z = Math.round(out.z);
					out.weight = out.weight/(float)skiped;
				} else {
					// No positive activation at all yields null.
					out = null;
				}
				return out;
			}
			/**
			 * One pass tracks the best output n1, the runner-up n2 and the minimum. The result is
			 * the point at n1 with weight max, or null when max is not above zero. A spread under
			 * 0.5 is only logged.
			 */
			public PredictedPoint predictANN(Collection<Record> sample) {
						CvMat output = predictInt(sample);
						if(output == null) return null;
						FloatPointer ptr = output.data_fl();
						int n1 = 0, n2 = 1;
						float max = ptr.get(n1), min = ptr.get(n1);
						float pmax = ptr.get(n2); 
						for(int i = 1; i < outputs.size(); ++i){
							float val = ptr.get(i);
							if(max < val){
								pmax = max; n2 = n1;
								max = val; n1 = i;
							} else if(pmax < val){
								pmax = val; n2 = i;
							}
							if(min > val){ 
								min = val;
							}
						}
						float deviation = (max - min);
						if(deviation < 0.5f)
							Log.println(1, "Wrong deviation " + deviation + " :\n-----------");

						// sample is known to be non-empty here because predictInt returned a
						// matrix, so next() has an element.
						if(Config.isDebugOn(sample.iterator().next().mStationMac))
							Log.println(0, "pmax  = " + pmax + " for p = " + outputs.get(n2));
						PredictedPoint ppoint = new PredictedPoint(outputs.get(n1));
						ppoint.weight = max;
						if(max <= 0) {
							if(Config.isDebugOn(sample.iterator().next().mStationMac))
								Log.println(0, "Unsurred prediction max = " + max + " point = " + ppoint);
							ppoint = null;
						}
						return ppoint;
			}
			
			/**
			 * verbose only adds a log line naming this model. The result comes from the model type
			 * chosen by Config.useSVM.
			 */
			public PredictedPoint predict(Collection<Record> sample, boolean verbose){
				if(verbose && name != null)
					Log.println(0, ">====  use " + name);
				if(Config.useSVM){
					return predictSVM(sample);
				}
				return predictANN(sample);
			}

			/**
			 * Set only by load() when Config.useSVM is true.
			 */
			CvSVM svm = null;
			public PredictedPoint predictSVM(Collection<Record> sample) {
						if(svm == null || sample == null || sample.isEmpty()) return null;
						CvMat ptData = Utils.createCvMat(1, inputs.size(), CV_32FC1);
						
						if (!fillDataRow(ptData, 0,
								sample, true))
							return null;
						
						// The float label is truncated to int and must be a key of outputs. Any
						// other label is logged and gives null.
						int pos = (int)svm.predict(ptData);
						if(!outputs.containsKey(pos)){
							Log.println(0, "SVM Predict impossible point: " + pos);
							return null;
						}
							
						PredictedPoint ppoint = new PredictedPoint(outputs.get(pos));
						ppoint.weight = 1.f;
						return ppoint;
			}
}
