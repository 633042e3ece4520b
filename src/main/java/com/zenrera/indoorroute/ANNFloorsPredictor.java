/*
 * Maps each monitor IP to the floor network used when that monitor is the strongest. The
 * constructor reads the JSON list in Config.pathToANN2Floors/config.json, loads each listed
 * network from its subdirectory and registers it under every point in its list, so several points
 * share one predictor. An entry with bad JSON or a network that fails to load is skipped. An
 * unreadable or unparsable file leaves the map empty.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

import com.zenrera.indoorroute.ml.FloorPredictor;

/**
 * Floor networks (FloorTrainer output) per strongest monitor, read from
 * Config.pathToANN2Floors/config.json: [{"ann":"<subdir>","points":["<ip>"...]}].
 */
public class ANNFloorsPredictor {

    private final HashMap<String, FloorPredictor> predictors = new HashMap<>();

    public ANNFloorsPredictor(IMonitorPointsCollection collection) {
        String dir = Config.pathToANN2Floors;
        try (BufferedReader jReader = new BufferedReader(new FileReader(dir + "/config.json"))) {
            JSONArray jArray = new JSONArray(new JSONTokener(jReader));
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    JSONObject jObj = jArray.getJSONObject(i);
                    String annFile = jObj.getString("ann");
                    FloorPredictor predictor = new FloorPredictor();
                    if (!predictor.load(dir + "/" + annFile, annFile))
                        continue;
                    JSONArray points = jObj.getJSONArray("points");
                    for (int j = 0; j < points.length(); j++) {
                        // When a point appears in more than one entry, the later entry's predictor
                        // replaces the earlier one.
                        predictors.put(points.getString(j), predictor);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        // The logged count is of points, not of networks.
        Log.println(0, "Load floor ANNs for " + predictors.size() + " points");
    }

    public boolean isMonitortAcceptable(String monitorIp) {
        return predictors.containsKey(monitorIp);
    }

    /**
     * Integer.MIN_VALUE means no answer.
     */
    public int predictFloor(String monitorIp, ArrayList<Record> records, boolean debug) {
        FloorPredictor predictor = predictors.get(monitorIp);
        // An unknown monitor and a null prediction both end up as Integer.MIN_VALUE.
        FloorPredictor.PredictedFloor predicted = predictor == null ? null : predictor.predict(records, debug);
        return predicted == null ? Integer.MIN_VALUE : predicted.floor;
    }
}
