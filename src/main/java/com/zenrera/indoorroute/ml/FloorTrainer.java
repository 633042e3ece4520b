/*
 * Builds a floor classifier from recorded scans and saves it in the layout FloorPredictor.load
 * reads. parseDirectory reads each file in the directory: the floor comes from the URL-decoded
 * file name and each line gives one sample. It fills inputs (monitor id to column) and data (floor
 * to samples). train calls parseDirectory itself, then fits an SVM or an ANN according to
 * Config.useSVM. save comes after a successful train and writes the model under that flag's file
 * name, plus a JSON label file whose outputs order is the data key order, which is also the ANN
 * output column order.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.Record;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_ml;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;

public class FloorTrainer {
	/**
	 * A non-positive count keeps the default of 100000, which is used only as the ANN's iteration
	 * limit.
	 */
	public FloorTrainer(String directory, int iterations, IMonitorPointsCollection coll) {
		collection = coll;
		this.directory = directory;
		if (iterations>0) {
			this.iterations = iterations;
		}
	}
	int iterations = 100000;
	
	String directory;

	public static final String SVM_FILE_NAME = "svm.xml";
	public static final String MLP_FILE_NAME = "mlp.xml";
	public static final String INP_OUTP_FILE_NAME = "inoutlabels.json";
	public static final String INPUTS = "inputs";
	public static final String OUTPUTS = "outputs";

	

	opencv_ml.CvANN_MLP mlp = null;

	opencv_ml.CvSVM svm = null;

	/**
	 * Monitor id to input column, numbered in order of first appearance while loading.
	 */
	LinkedHashMap<String, Integer> inputs = new LinkedHashMap<>();

	/**
	 * Floor number to its samples, each sample holding the kept records of one line. Insertion
	 * order fixes the ANN output columns and the saved outputs array.
	 */
	public LinkedHashMap<Integer, ArrayList<ArrayList<Record>>> data = new LinkedHashMap<>();
	
	IMonitorPointsCollection collection;
	
	/**
	 * Same encoding as FloorPredictor.fillDataRow: all columns start at 1 for no reading, then
	 * each known monitor's column gets Utils.getPowerLever. Changing one without the other breaks
	 * saved models.
	 */
	protected void fillDataRow(opencv_core.CvMat mlData, int row, Collection<Record> prediction, boolean withNulls) {
		if (withNulls) {
			for (int cc = 0; cc < inputs.size(); cc++) {
					opencv_core.cvSet2D(mlData, row, cc, opencv_core.cvScalar(1));
			}
		}
		for (Record r : prediction) {
			if (inputs.containsKey(r.mMonitorID)) {
				float v = Utils.getPowerLever(r);
				opencv_core.cvSet2D(mlData, 
						row, 
						inputs.get(r.mMonitorID), 
						opencv_core.cvScalar(
								v
								)
						);				
			}
		}
	}

	/**
	 * Will not save without a trained model and with no parsed inputs or data.
	 */
	public boolean saveMLP(String fileName) {
		if (mlp == null ||  inputs.size()<=0 || data.size()<=0) {
			return false;
		}
		mlp.save(fileName);
		return true;
	}
	

	public boolean saveSVM(String fileName) {
		if (svm == null ||  inputs.size()<=0 || data.size()<=0) {
			return false;
		}
		svm.save(fileName);
		return true;
	}


	protected String getInOutFileName(String path) {
		return path + INP_OUTP_FILE_NAME;
	}
	
	/**
	 * Writes the model before the labels, so a failed label write leaves a model file without its
	 * labels. Returns false when the model for the current Config.useSVM is missing.
	 */
	public boolean save(String path) {
		File F = new File(path);
		F.mkdirs();
		String p = F.getAbsolutePath() + "/";
		
		//gen result file for nn
		
		if (Config.useSVM ) {
			if (!saveSVM(p + SVM_FILE_NAME)) {
				return false;
			}			
		} else {
			if (!saveMLP(p + MLP_FILE_NAME)) {
				return false;
			}
		}
		try {
			// Only opening the file can throw IOException here; PrintWriter does not throw on
			// write errors.
			PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(getInOutFileName(p), false)));
			JSONObject root = new JSONObject();
			if ( Config.mlFloorNumber != Integer.MIN_VALUE) {
				root.put("floor", Config.mlFloorNumber);
			}
			int inpPos = 0;			
			JSONArray inputs = new JSONArray();
			for (String inp : this.inputs.keySet()) {
				inpPos = this.inputs.get(inp);
				JSONObject item = new JSONObject();
				item.put("m", inp);
				item.put("i", inpPos);
				inputs.put(item);
			}
			root.put("inputs", inputs);
			JSONArray outputs = new JSONArray();
			// Outputs are floor numbers in data key order, so FloorPredictor maps ANN column i
			// back to the i-th floor.
			for (Integer out : this.data.keySet()) {
				outputs.put(out);
			}
			root.put("outputs", outputs);
			w.println(root.toString());
			w.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}


	/**
	 * The kernel is set to linear only when RBF is not requested; otherwise it stays at the
	 * CvSVMParams default. The iteration cap is ten times the sample count, so 250 samples give
	 * 2500, with epsilon 1e-9.
	 */
	protected opencv_ml.CvSVMParams getSVMParams() {
		opencv_ml.CvSVMParams params = new opencv_ml.CvSVMParams();
		if (Config.useSVMRBF == false) {
			params.svm_type(opencv_ml.CvSVM.C_SVC);
			params.kernel_type(opencv_ml.CvSVM.LINEAR);
		}
		params.svm_type(opencv_ml.CvSVM.C_SVC);
		params.nu(0.5);
		
		params.term_crit(opencv_core.cvTermCriteria(opencv_core.CV_TERMCRIT_ITER+opencv_core.CV_TERMCRIT_EPS, getDataSize() * 10, 1e-9));
		return params;
	}
	

	/**
	 * Each sample becomes one row, and its label is the floor number itself, unlike trainMLP's one
	 * column per floor. Returns false when parsing or training fails.
	 */
	private boolean trainSVM() {
		if (parseDirectory() != true) {
			Log.println(1, "Parsing of directory '" + directory + "' failed");
			return false;
		}
		
		int szData = getDataSize();
		Log.println(1, "szData = " + szData);
		opencv_core.CvMat mlData = Utils.createCvMat(szData, inputs.size(), opencv_core.CV_32FC1); 
		opencv_core.CvMat mlDataOut = Utils.createCvMat(szData, 1, opencv_core.CV_32FC1);
		int inputCount = 0;
		int rowCount = 0;
		int tranInputSize = inputs.size();
		int maxInputSize	 = 0;
		double globInpSize = 0;
		for (Integer output : data.keySet()) {
			int curOut = output.intValue();
			for (ArrayList<Record> curInputGroup : data.get(output)) {
				if (curInputGroup.size() < tranInputSize) {
					tranInputSize = curInputGroup.size();
				}
				if (curInputGroup.size() > maxInputSize) {
					maxInputSize = curInputGroup.size();
				}
				globInpSize += curInputGroup.size();
				inputCount ++;
				fillDataRow(mlData, rowCount, curInputGroup, true);
				opencv_core.cvSet2D(mlDataOut, rowCount, 0, opencv_core.cvScalar(curOut));
				rowCount++;
			}
		}
		// inputCount is positive here, because parseDirectory only succeeds with at least one
		// sample.
		Log.println(1, "Traing set stats: minInps: " + tranInputSize + "; maxInps: " + maxInputSize + "; abgInps: " + globInpSize/inputCount);

		svm = new opencv_ml.CvSVM();
		long trainStart = System.currentTimeMillis();
		
		Log.println(1, "train starting...");
		boolean mlRes = svm.train(mlData, mlDataOut, null, null, getSVMParams());
		Log.println(1, "train complete with " +  mlRes + "in " + (System.currentTimeMillis() - trainStart));
		if (!mlRes) {
			return false;
		}
		
		trainStart = System.currentTimeMillis();
		opencv_core.CvMat mlResult = Utils.createCvMat(mlDataOut.rows(), mlDataOut.cols(), opencv_core.CV_32FC1); 

		return true;
	}




	
	/**
	 * Must run with the same Config.useSVM as save and FloorPredictor, since each picks the model
	 * type from it.
	 */
	public boolean train() {
		if (Config.useSVM) {
			return trainSVM();
		} else {
			return trainMLP();
		}
	}
	
	
	/**
	 * Returns true whenever parsing succeeded; the int from mlp.train is only logged.
	 */
	private boolean trainMLP() {
		if (parseDirectory() != true) {
			Log.println(1, "Parsing of directory '" + directory + "' failed");
			return false;
		}
		
		// Three layers: one input per monitor, a hidden layer of monitors plus floors, and one
		// output per floor. For example, 12 monitors and 3 floors give 12, 15, 3.
		opencv_core.CvMat mlNN = Utils.createCvMat(3, 1, opencv_core.CV_32SC1);
		opencv_core.cvSet1D(mlNN, 0, opencv_core.cvScalar(inputs.size()));
		opencv_core.cvSet1D(mlNN, 1, opencv_core.cvScalar(inputs.size() + data.size() ));
		opencv_core.cvSet1D(mlNN, 2, opencv_core.cvScalar(data.size()));
		int szData = getDataSize();
		Log.println(1, "szData = " + szData);
		// The backprop weight step is the reciprocal of the sample count, so 200 samples give
		// 0.005.
		double scale = 1./szData;
		Log.println(1, "scale = " + scale +"\neps = " + 0.000000001 +"\nlayers =\n" + mlNN + " \n type = " + mlNN.type());
		mlp = new opencv_ml.CvANN_MLP();
		opencv_ml.CvANN_MLP_TrainParams parqms = new opencv_ml.CvANN_MLP_TrainParams();
		opencv_core.CvTermCriteria criteria = new opencv_core.CvTermCriteria();
		criteria.max_iter(iterations);
		criteria.epsilon(0.000000001);
		criteria.type(opencv_core.CV_TERMCRIT_EPS | opencv_core.CV_TERMCRIT_ITER);
		parqms.train_method(opencv_ml.CvANN_MLP_TrainParams.BACKPROP);
		parqms.bp_dw_scale(scale);
		parqms.term_crit(criteria);
		mlp.create(mlNN);
		
		
		Log.println(1, "ANN created");
		
		opencv_core.CvMat mlData = Utils.createCvMat(szData, inputs.size(), opencv_core.CV_32FC1); 
		opencv_core.CvMat mlDataOut = Utils.createCvMat(szData, data.size(), opencv_core.CV_32FC1);
		opencv_core.cvSet(mlDataOut, opencv_core.cvScalar(-1)); //trainer used negative samples as bad.
		int outputCount = 0;
		int inputCount = 0;
		int rowCount = 0;
		int tranInputSize = inputs.size();
		int maxInputSize	 = 0;
		double globInpSize = 0;
		for (Integer output : data.keySet()) {
			for (ArrayList<Record> curInputGroup : data.get(output)) {
				if (curInputGroup.size() < tranInputSize) {
					tranInputSize = curInputGroup.size();
				}
				if (curInputGroup.size() > maxInputSize) {
					maxInputSize = curInputGroup.size();
				}
				globInpSize += curInputGroup.size();
				inputCount ++;
				fillDataRow(mlData, rowCount, curInputGroup, true);
				// output column is the floor's position in data, not the floor number
				opencv_core.cvSet2D(mlDataOut, rowCount, outputCount, opencv_core.cvScalar(1));
				rowCount++;
			}
		
			
			// The column moves once per floor, after all of that floor's samples, so it matches
			// the floor's position in data.
			outputCount++;
		}
		Log.println(1, "Traing set stats: minInps: " + tranInputSize + "; maxInps: " + maxInputSize + "; abgInps: " + globInpSize/inputCount);

		long trainStart = System.currentTimeMillis();
		
		Log.println(1, "train starting...");
		// NO_OUTPUT_SCALE leaves the ±1 targets unscaled, the range that predictANN's 0.5 spread
		// and 0 cutoff compare against.
		int mlRes = mlp.train(mlData, mlDataOut, null, null, parqms, opencv_ml.CvANN_MLP.NO_OUTPUT_SCALE);
		Log.println(1, "train complete (" +  mlRes + ") in " + (System.currentTimeMillis() - trainStart));
		
		trainStart = System.currentTimeMillis();
		opencv_core.CvMat mlResult = Utils.createCvMat(mlDataOut.rows(), mlDataOut.cols(), opencv_core.CV_32FC1); 
		// Runs the whole training set through the network 100 times only to log the time per
		// sample; the results are discarded.
		for (int j=0; j<100; j++){
			mlp.predict(mlData, mlResult);
		}
		trainStart = System.currentTimeMillis() - trainStart;
		int lDataSizeProcessed = szData
				* 100;
		Log.println(1, "predicte speed  = " + lDataSizeProcessed + " in " + (trainStart) + " ms (" + (float)trainStart/lDataSizeProcessed + ")");
		

		return true;
	}

	protected int getDataSize() {
		int szData = 0;
		for (ArrayList<ArrayList<Record>> sets : data.values()) {
			szData += sets.size();
		}
		return szData;
	}
	
	/**
	 * Accepts every monitor when no floor restriction is set or all monitors are allowed;
	 * otherwise only a monitor whose point in the collection sits on Config.mlFloorNumber.
	 */
	private boolean checkMonitorFloor(String monitorMac) {
		return Config.mlFloorNumber == Integer.MIN_VALUE || Config.mlFloorAllowAllMonitors ||
				(collection.getPointByAddress(monitorMac)!=null 
				&& collection.getPointByAddress(monitorMac).z == Config.mlFloorNumber);
	}

	/**
	 * Each line is a JSON array of records forming one sample for floor curOut. A record is kept
	 * only above the configured minimum power and when its monitor passes checkMonitorFloor, and a
	 * line keeping fewer than 3 records is dropped. Read errors are printed, and lines read before
	 * the error still count.
	 */
	protected boolean loadFile(File file, int curOut) {
		if (file.isDirectory()) {
			return false;
		}
		//read file
		ArrayList<ArrayList<Record>> setsData = new ArrayList<>();
		String line;
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			while ((line = reader.readLine()) != null) {
				JSONArray array = new JSONArray(line);
				ArrayList<Record> cInputs = new ArrayList<>(array.length()); 
				for (int n = 0; n < array.length(); n++) {
					Record record = Record.fromJson(array.getJSONObject(n));
					if (record != null &&  (record.mPowerLevel> Config.getConfig().minPowerLevel )
							&& checkMonitorFloor(record.mMonitorID )) {
						cInputs.add(record);					
						if (inputs.containsKey(record.mMonitorID) == false) {
							System.out.println("new input: "+record.mMonitorID);
							System.out.println("new input power: "+record.mPowerLevel);
							// A new monitor takes the next free column, so column numbers follow
							// the order in which files and lines are read.
							inputs.put(record.mMonitorID, inputs.size());
						}
					}
				}
				if (cInputs.size()>=3) {
					setsData.add(cInputs);
				}
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (setsData.size() > 0) {
			ArrayList<ArrayList<Record>> outsetsData = data.get(Integer.valueOf(curOut));
			if (outsetsData == null) {
				outsetsData = new ArrayList<>(1);
				outsetsData.addAll(setsData);
				data.put(Integer.valueOf(curOut), outsetsData);
			} else {
				outsetsData.addAll(setsData);
			}
			return true; 
		}
		return false;
	}
	
	/**
	 * Clears inputs and data first, so each call rebuilds them. Each file name is URL-decoded into
	 * an IRPoint whose z, truncated to int, is the floor for every sample in that file; files that
	 * give no point are skipped. File.listFiles order is unspecified, so column and output order
	 * can differ between runs.
	 */
	public boolean parseDirectory() {
		if (directory == null || directory.isEmpty()) {
			return false;
		}
		inputs.clear();
		data.clear();
		//parse dir		
		File[] files = (new File(directory)).listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			
			if ( !file.isDirectory()) {
				System.out.println(","+file.getName());

				String absName = file.getName();
				IRPoint p = null;
				try {
					p = IRPoint.fromString(URLDecoder.decode(absName, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				if (p!=null) {
					System.out.println(","+p);
					loadFile(file, (int)p.z);					
				}
			}
		}
		
		
		return (data.size()>0 && inputs.size()>0);
	}

	
	

}
