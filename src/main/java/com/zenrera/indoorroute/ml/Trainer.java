/*
 * Builds a location classifier from recorded signal readings. parseDirectory reads every file in
 * the directory: the URL-decoded file name is a map point, and each line is a JSON array of
 * records. It groups the readings per point and gives each new monitor ID a column index. trainSVM
 * or trainMLP, chosen by train from Config.useSVM, turns each reading into a feature row and each
 * point into a class, then trains an OpenCV model kept in this instance. save writes that model
 * plus a JSON file holding the monitor-to-column mapping and the points in class order, which is
 * needed to interpret predictions.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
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

public class Trainer  {
    public static final String INP_OUTP_FILE_NAME = "inoutlabels.json";
	public static final String MLP_FILE_NAME = "mlp.xml";
	public static final String SVM_FILE_NAME = "svm.xml";
	public static final String INPUTS = "inputs";
	public static final String OUTPUTS = "outputs";
    public static final String FLOOR = "floor";

    String directory;
	/**
	 * Replaced only by a positive constructor argument, so it is always greater than zero.
	 */
	int iterations = 100000;
    opencv_ml.CvANN_MLP mlp = null;
    opencv_ml.CvSVM svm = null;
    /**
     * Monitor ID to feature column. Indexes are handed out in first-seen order 0, 1, 2, and so on,
     * so the map's iteration order matches the column order.
     */
    LinkedHashMap<String, Integer> inputs = new LinkedHashMap<String, Integer>();

    /**
     * Point to its list of readings. Insertion order fixes the class index used in training and
     * the order of "outputs" in save.
     */
    public LinkedHashMap<MapDataPoint, ArrayList<ArrayList<Record>>> data = new LinkedHashMap<MapDataPoint, ArrayList<ArrayList<Record>>>();

	public Trainer(String dirpath, int itr) {
	    directory=dirpath;
	    if (itr > 0)
	    	iterations = itr;
	}

    /**
     * Writes one reading into one sample row. With withFlt every column is first set to 1, the
     * same value getPowerLever gives for an absolute power of 90 or more, so a monitor missing
     * from this reading reads as that. Without it, unset columns keep whatever the matrix already
     * held. Both callers pass true.
     */
    private void fillDataRow(opencv_core.CvMat samples, int row, Collection<Record> inputData, boolean withFlt) {
        if (withFlt) {
	        for (int ic = 0; ic < inputs.size(); ic++) {
	            opencv_core.cvSet2D(samples, row, ic, opencv_core.cvScalar( 1 ));
	        }
        }
        for (Record r : inputData) {
            // Records whose monitor has no column are skipped. If a monitor appears twice in a
            // reading, the later record overwrites the earlier one.
            if (inputs.containsKey(r.mMonitorID)) {
            	opencv_core.cvSet2D(samples, row, inputs.get(r.mMonitorID), opencv_core.cvScalar( Utils.getPowerLever(r) ));
            }
        }
    }

	public boolean saveMLP(String outpPath) {
		// Nothing is written, and false is returned, until a model has been trained from non-empty
		// data.
		if (mlp!=null && inputs.size()>0 && data.size()>0) {

	        mlp.save(outpPath);
			return true;
		}
		return false;
	}

	public boolean saveSVM(String outpPath) {
		if (svm!=null && inputs.size()>0 && data.size()>0) {

	        svm.save(outpPath);
			return true;
		}
		return false;
	}

	public boolean save(String outpDirPath) {
    	File fl = new File(outpDirPath);
    	fl.mkdirs();
		String dirPath = fl.getAbsolutePath()+"/";

		// The same Config.useSVM flag that train uses picks which model to save. If that model is
		// absent, no JSON file is written.
		boolean retV = (Config.useSVM ? saveSVM(dirPath+SVM_FILE_NAME) : saveMLP(dirPath+MLP_FILE_NAME));
		if (!retV) {
			return false;
		}

        PrintWriter pout;
        try {
            // Replaces any existing labels file rather than appending to it.
            pout = new PrintWriter(new BufferedWriter(new FileWriter(dirPath+INP_OUTP_FILE_NAME, false)));
			JSONObject root = new JSONObject();
			// Integer.MIN_VALUE means no floor filter, so the "floor" key is written only when a
			// floor was chosen.
			if (Config.mlFloorNumber != Integer.MIN_VALUE)
				root.put(FLOOR, Config.mlFloorNumber);
			JSONArray arr = new JSONArray();
			for (String key : inputs.keySet()) {
				Integer val = inputs.get(key);
				JSONObject mon = new JSONObject();
				// "m" holds the monitor ID and "i" its feature column.
				mon.put("m", key);
				mon.put("i", val);
				arr.put(mon);
			}
			root.put("inputs", arr);
			arr = new JSONArray();
			// Points are written in class order. MLP output i, or SVM response i, corresponds to
			// the i-th entry here.
			for (MapDataPoint mp : data.keySet()) {
				arr.put(mp.point.toJson());
			}
			root.put(OUTPUTS, arr);
            pout.println(root.toString());
            pout.close();
        } catch (IOException e) {
            e.printStackTrace();
			return false;
        }

		return true;
	}



	/**
	 * Equality and hashing use only the point string. File names that decode to the same string
	 * therefore merge into one class, while differently written strings for the same point stay
	 * separate classes.
	 */
	public  class MapDataPoint {
		public final IRPoint point;
		public final String pStr;
		MapDataPoint(String p) {
			point = IRPoint.fromString(p);
			pStr = p;
		}

		@Override
		public int hashCode() {
			return pStr.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if(o instanceof MapDataPoint)
				return ((MapDataPoint)o).pStr.equals(pStr);
			// For any object that is not a MapDataPoint this falls back to identity, which gives
			// false.
			return super.equals(o);
		}
		@Override
		public String toString() {
			return pStr;
		}
	}

    public boolean train() {
		return (Config.useSVM ? trainSVM() : trainMLP());
    }

    /**
     * Builds one sample row per reading, and the response is the class index of its point. For
     * example, if point A has 2 readings and point B has 1, rows 0 and 1 get 0 and row 2 gets 1.
     */
    public boolean trainSVM() {
        if (!parseDirectory()) {
            Log.println(1,"Parsing of directory '" + directory+"' failed");
            return false;
        }
        int szData = getDataSize();
        Log.println(1,"szData = " + szData);

        opencv_core.CvMat samples = Utils.createCvMat(szData, inputs.size(), opencv_core.CV_32FC1);
        opencv_core.CvMat responces = Utils.createCvMat(szData, 1, opencv_core.CV_32FC1);
        // Every row is overwritten in the loop below, because the loop visits exactly szData
        // readings.
        opencv_core.cvSet(responces, opencv_core.cvScalar(-1));
        // These statistics are only logged. count is at least 1, because parseDirectory succeeds
        // only when data holds a point, and each point has at least one reading.
        int min = inputs.size();
        double avg = 0d;
        int max = 0;
        int count = 0;
        int row = 0;
        int outID = 0;
        for (MapDataPoint val : data.keySet()) {
            ArrayList<ArrayList<Record>> list = data.get(val);
            for (ArrayList<Record> input : list) {
                if (input.size() < min)
                    min = input.size();
                if (input.size() > max)
                    max = input.size();
                avg += input.size();
                count++;

                fillDataRow(samples, row, input, true);

                opencv_core.cvSet2D(responces, row, 0, opencv_core.cvScalar(outID));
                row++;
            }
            outID++;
        }
        Log.println(1,"Traing set stats: minInps: "+min + "; maxInps: "+max + "; abgInps: "+avg/count);

        svm = new opencv_ml.CvSVM();
        opencv_ml.CvSVMParams params = new opencv_ml.CvSVMParams();
		// When Config.useSVMRBF is set, the type and kernel keep their CvSVMParams defaults.
		if (!Config.useSVMRBF) {
	        params.svm_type(opencv_ml.CvSVM.C_SVC);
	    	params.kernel_type(opencv_ml.CvSVM.LINEAR);
		}
		
        // Only the iteration flag is given, so the epsilon value here is never consulted.
        params.term_crit(opencv_core.cvTermCriteria(opencv_core.CV_TERMCRIT_ITER, (iterations > 0 ? iterations : szData * 10), 0.000000001));

        long startTicks = System.currentTimeMillis();
        Log.println(1, "train starting...");

        boolean retV = svm.train(samples, responces, null, null , params);
        long endTicks = System.currentTimeMillis();
        Log.println(1,"train complete with " + retV + " in "+(endTicks - startTicks));
        return retV;
    }

    /**
     * Trains one output neuron per point, using targets of 1 for the reading's own point and -1
     * for every other point. The hidden layer has one neuron per monitor plus one per point. For
     * example, 5 monitors and 3 points give layers 5, 8 and 3.
     */
    public boolean trainMLP() {
        if (!parseDirectory()) {
            Log.println(1,"Parsing of directory '" + directory + "' failed");
            return false;
        }

        opencv_core.CvMat layers = Utils.createCvMat(3, 1, opencv_core.CV_32SC1);
        opencv_core.cvSet1D(layers, 0, opencv_core.cvScalar( inputs.size() ));
        opencv_core.cvSet1D(layers, 1, opencv_core.cvScalar( inputs.size()+data.size() ));
        opencv_core.cvSet1D(layers, 2, opencv_core.cvScalar( data.size() ));

        int szData = getDataSize();
        Log.println(1,"szData = " + szData);
        double eps_val = 1e-8;
        // The backpropagation weight step shrinks as the data grows. For example, 200 readings
        // give 0.005.
        double scale = 1d / szData;
        Log.println(1,"scale = " + scale+"\neps = "+ eps_val+"\nlayers =\n" + layers + " \n type = " + layers.type());

        //setting params for training algo
        mlp = new opencv_ml.CvANN_MLP();
        opencv_ml.CvANN_MLP_TrainParams params = new opencv_ml.CvANN_MLP_TrainParams();
        opencv_core.CvTermCriteria criteria = new opencv_core.CvTermCriteria();
        criteria.max_iter(iterations);
        criteria.epsilon(eps_val);
        criteria.type(opencv_core.CV_TERMCRIT_ITER | opencv_core.CV_TERMCRIT_EPS);
        params.train_method(opencv_ml.CvANN_MLP_TrainParams.BACKPROP);
        params.bp_dw_scale(scale);
        params.term_crit(criteria);

        // Layer sizes are fixed here, so they depend on parseDirectory having run above.
        mlp.create(layers);
        Log.println(1,"ANN created");

        opencv_core.CvMat samples = Utils.createCvMat(szData, inputs.size(), opencv_core.CV_32FC1);
        opencv_core.CvMat responces = Utils.createCvMat(szData, data.size(), opencv_core.CV_32FC1);
        // Every target starts at -1, and the loop then sets only the reading's class column to 1.
        opencv_core.cvSet(responces, opencv_core.cvScalar(-1));
        int min = inputs.size();
        double avg = 0d;
        int max = 0;
        int count = 0;
        int row = 0;
        int outID = 0;
        for (MapDataPoint val : data.keySet()) {
            ArrayList<ArrayList<Record>> list = data.get(val);
            for (ArrayList<Record> input : list) {
                if (input.size() < min)
                    min = input.size();
                if (input.size() > max)
                    max = input.size();
                avg += input.size();
                count++;

                fillDataRow(samples, row, input, true);

                opencv_core.cvSet2D(responces, row, outID, opencv_core.cvScalar(1));
                row++;
            }
            outID++;
        }
        Log.println(1,"Traing set stats: minInps: "+min + "; maxInps: "+max + "; abgInps: "+avg/count);

        long startTicks = System.currentTimeMillis();
        Log.println(1, "train starting...");

        // NO_OUTPUT_SCALE makes the network learn the -1/1 targets as they are. The train result
        // is only logged, and the method returns true whatever it is.
        Log.println(1,"train complete (" + mlp.train(samples, responces, null, null, params, opencv_ml.CvANN_MLP.NO_OUTPUT_SCALE)
        		+ ") in "+(System.currentTimeMillis() - startTicks));

		// Times 100 prediction passes over the whole training set and logs the average
		// milliseconds per row. For example, 50 rows give 5000 predictions. The predictions
		// themselves are discarded.
		startTicks = System.currentTimeMillis();
	    opencv_core.CvMat testGPSMat2 = Utils.createCvMat(responces.rows(), responces.cols(), opencv_core.CV_32FC1);
		for (int i = 0; i < 100; i++) {
	        mlp.predict(samples, testGPSMat2);
		}
        long endTmp = System.currentTimeMillis();
		int szData100 = szData*100;
        Log.println(1,"predicte speed  = " + szData100 + " in "+(endTmp - startTicks) + " ms ("+((float) (endTmp - startTicks)/(float) szData100)+")");

        return true;
    }

    /**
     * Counts all readings across all points, which equals the number of sample rows.
     */
    private int getDataSize() {
        int szData = 0;
        for (ArrayList<ArrayList<Record>> val : data.values()) {
        	szData += val.size();
        }
        return szData;
    }

    /**
     * Rebuilds inputs and data from scratch. Returns false for an empty or null path, a directory
     * that cannot be listed, or no usable readings.
     */
    public boolean parseDirectory() {
        if (directory == null || directory.isEmpty())
            return false;
    	
        inputs.clear(); data.clear();
        File folder = new File(directory);
        File[] files = folder.listFiles();
        if (files == null)
            return false;
        for(File fl : files) {
            // Subdirectories are skipped, not searched.
            if (fl.isDirectory())
            	continue;
            System.out.println("," + fl.getName());
            MapDataPoint mapDP = null;
            try {
                // URLDecoder throws IllegalArgumentException on a malformed escape in a file name,
                // and that exception is not caught here.
                mapDP = new MapDataPoint(URLDecoder.decode(fl.getName(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The point's z is truncated before comparing with the floor, so 2.7 counts as floor
            // 2.
            if (mapDP == null || (Config.mlFloorNumber != Integer.MIN_VALUE && (int)mapDP.point.z != Config.mlFloorNumber))
            	continue;
            System.out.println("," + mapDP);
            ArrayList<ArrayList<Record>> accInp = new ArrayList<ArrayList<Record>>();
            // read records from the file into Java objects
            BufferedReader bReader = null;
            try {
                bReader = new BufferedReader(new FileReader(fl));
                String line;
                while ((line = bReader.readLine()) != null) {
                	// Each line is one reading and becomes one candidate sample row.
                	JSONArray arr = new JSONArray(line);
                	ArrayList<Record> recs = new ArrayList<Record>(arr.length());
                	for (int i = 0; i < arr.length(); i++) {
                		Record r = Record.fromJson(arr.getJSONObject(i));
                		if (r != null) {
                			// A record is kept only above minPowerLevel. When a floor is set and
                			// not all monitors are allowed, its monitor ID must also start with
                			// "172.16." followed by the floor number and a dot.
                			if (r.mPowerLevel > Config.getConfig().minPowerLevel && (Config.mlFloorNumber == Integer.MIN_VALUE ||
                					Config.mlFloorAllowAllMonitors ||
                					r.mMonitorID.startsWith("172.16." + Config.mlFloorNumber + "."))) {
	                			recs.add(r);
	                			if (!inputs.containsKey(r.mMonitorID)) {
	                                System.out.println("new input: "+r.mMonitorID);
	                				System.out.println("new input power: "+r.mPowerLevel);
	                				// The new monitor gets the next free index, so columns stay
	                				// gapless. A column is added even if its reading is later
	                				// dropped below.
	                				inputs.put(r.mMonitorID, inputs.size());
	                			}
                			}
                		}
                	}
                    // Readings with fewer than 3 kept records are dropped.
                    if (recs.size() >= 3)
                        accInp.add(recs);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (bReader != null) {
                    try {
                        bReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A file with no usable reading adds no class. Several files for the same point string
            // append to one list.
            if (accInp.size() > 0) {
                ArrayList<ArrayList<Record>> list = data.get(mapDP);
                if (list == null) {
                    list = new ArrayList<ArrayList<Record>>(1);
                    data.put(mapDP, list);
                }
                list.addAll(accInp);
            }
        }
        return data.size()>0 && inputs.size() > 0;
    }

}
