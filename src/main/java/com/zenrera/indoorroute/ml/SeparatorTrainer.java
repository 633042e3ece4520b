/*
 * Builds training data for a separator model from config.json, a JSON array of entries with index
 * "i", subdirectory "ann" and a "points" list. parseDirectory loads each file in an entry's
 * subdirectory, labelled with that entry's index, and records the entry's point names in filter.
 * save writes the base model through the superclass, then adds a "filter" section to the header,
 * so parseDirectory must run first. getSVMParams sets the SVM options.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.Log;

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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

import static org.bytedeco.javacpp.opencv_core.*;
import static org.bytedeco.javacpp.opencv_ml.*;

public class SeparatorTrainer extends FloorTrainer {

			public static String CONFIG_FILE = "config.json";

			/**
			 * JSON keys shared with SeparatorPredictor, which reads back what save writes.
			 */
			public static final String FILTER = "filter";
			public static final String POINTS = "points";
			
			HashMap<Integer, HashSet<String>> filter = new HashMap<Integer, HashSet<String>>();
			public int svm_type = CvSVM.NU_SVR;
			
			public SeparatorTrainer(String directory, int destFloor,
					IMonitorPointsCollection points) {
				super(directory, destFloor, points);
				
			}
			
			@Override
			public boolean save(String directory) {
				if(filter.isEmpty()) return false;
				if (!super.save(directory))
					return false;
				File dir = new File(
						directory);
				dir.mkdirs();
				directory = dir.getAbsolutePath() + "/";
				try {
					BufferedReader in = new BufferedReader(new FileReader(
							directory + "inoutlabels.json"));
					JSONTokener jt = new JSONTokener(in);
					JSONObject head = new JSONObject(jt);
					in.close();

					PrintWriter out = new PrintWriter(new BufferedWriter(
							new FileWriter(getInOutFileName(directory), false)));
					JSONArray points = new JSONArray();
					// Each label becomes {"i": label, "points": [...]}. Names come out in HashSet
					// order, which is not fixed.
					for (Iterator<Integer> it = filter.keySet().iterator(); it.hasNext();) {
						Integer i = it.next();
						HashSet<String> set = filter.get(i);
						JSONObject node = new JSONObject();
						node.put("i", i);
						JSONArray ps = new JSONArray();
						for (String pname : set) {
							ps.put(pname);
						}
						node.put(POINTS, ps);
						points.put(node);
						
					}
					head.put(FILTER, points);
					out.println(head.toString());
					out.close();

				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				
				
				return true;
			}
			
			 @Override
			protected CvSVMParams getSVMParams() {
					CvSVMParams params = new CvSVMParams();
					// When Config.useSVMRBF is set, the CvSVMParams defaults for type and kernel
					// are kept.
					if (!Config.useSVMRBF){
						params.svm_type(CvSVM.C_SVC);
						params.kernel_type(CvSVM.LINEAR);
					}
					// With an iteration cap of Integer.MAX_VALUE, training in practice stops on
					// the 1e-9 epsilon.
					params.term_crit(cvTermCriteria(CV_TERMCRIT_ITER | CV_TERMCRIT_EPS, Integer.MAX_VALUE, 1e-9));

					return params;
				}
			
			@Override
			public boolean parseDirectory() {
				if (directory == null || directory.isEmpty())
					return false;
				inputs.clear();
				data.clear();
				JSONArray config = null;
				try {
					BufferedReader in = new BufferedReader(new FileReader(
							directory + "/" + CONFIG_FILE));
					try {
						JSONTokener jt = new JSONTokener(in);
						config = new JSONArray(jt);
					} finally {
						in.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A config that is missing, unreadable or has fewer than two entries is rejected.
				if (config == null || config.length() < 2) {
					Log.println(0,
							"ANN SeparatorTrainer " + directory + " wrong config file");
					return false;
				}

				try {
					for (int j = 0; j < config.length(); j++) {
						JSONObject filterNode = config.getJSONObject(j);
						int filterNum = filterNode.getInt("i");
						String filterDirection = filterNode
								.getString("ann");
						JSONArray pointsarray = filterNode
								.getJSONArray(POINTS);
						// An entry with no point names loads no files and adds no filter entry.
						if(pointsarray.length() <= 0 ) continue;
						File dir = new File(directory + "/" + filterDirection);
						File[] files = dir.listFiles();
						// A missing subdirectory makes listFiles return null, which is treated as
						// an empty one.
						if (files == null) files = new File[0];
						for (File f : files) {
							if (f.isDirectory())
								continue;
							IRPoint mp;
							try {
								// A file name is the URL-encoded text of a point. Names that do
								// not parse to a point are skipped.
								mp = IRPoint
										.fromString(URLDecoder.decode(f.getName(),"UTF-8"));
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								mp = null;
							}
							
							if(mp == null) continue;
							// When mlFloorNumber is set, only points whose truncated z equals it
							// are loaded. For example, with floor 2, z 2.0 is kept and z 3.0 is
							// skipped.
							if (Config.mlFloorNumber != Integer.MIN_VALUE
									&& (int) mp.z != Config.mlFloorNumber)
								continue;

							System.out.println("===>" + filterNum + ":," + mp);

							loadFile(f, filterNum);
						}

						HashSet<String> set = new HashSet<String>();
						for(int i = 0; i < pointsarray.length(); ++i){
							set.add(pointsarray.getString(i));
						}
						filter.put(filterNum, set);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Log.println(0,
							"ANN SeparatorTrainer " + directory + " failed");
					return false;
				}

				// Succeeds only with at least one sample, one input and one filter entry.
				return data.size() > 0 && inputs.size() > 0
						&& filter.size() > 0;
			}

		}
