/*
 * Combines several positioning methods in a fixed order of priority: an external-point check on
 * the strongest record, then AreasToPoint, then an ANN chosen for the strongest monitor and floor,
 * and finally the node-based approximation. The floor comes from the node approximator's chooser.
 * The key "monitorId_floor" selects both the FT filter and the ANN. The FT filter may replace the
 * record list and the top record, and an empty filtered list ends the attempt. The ANNs are read
 * from config.json by the constructor.
 */
package com.zenrera.indoorroute;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

/**
 * Используем алгоритм на базе PointPositionApproximationByNode и на уровне точки
 * подключаем ann непосредственно для вычисления позиции по паре точек
 */
public class PointPositionApproximationByNodeAndANN implements IPointCoordinatesApproximation {

    ANNPointsFilter annPointsFilter = null;
    FTPointsFilter ftPointsFilter = null;

    ConnectedGraph graph;

    /**
     * Maps point address + "_" + floor to an ANN; many keys can share one instance loaded from a
     * single config entry.
     */
    private HashMap<String, PointPositionApproximationByANN> annStorage = new HashMap<>();

    IMonitorPointsCollection collection;


    /**
     * Supplies the floor choice, the final fallback calculation, coordinate approximation and
     * cleanup.
     */
    final PointPositionApproximationByNode nodeApproximation;

    AreasToPoint areasToPoint;

    /**
     * collection is assigned before loadAnn because every loaded ANN is built with it.
     */
    public PointPositionApproximationByNodeAndANN(IMonitorPointsCollection collection) {
        this.collection = collection;

        nodeApproximation = new PointPositionApproximationByNode(collection);
        annPointsFilter = new ANNPointsFilter(collection);
        areasToPoint = new AreasToPoint(collection);
        ftPointsFilter = new FTPointsFilter(collection);
        loadAnn();
        graph = new ConnectedGraph(collection);
    }

    @Override
    public boolean calcPosition(String sta, WifiStation wifistation, ArrayList<Record> sortRecords) {

        // Sorts the caller's list in place; the list must be non-empty, because element 0 is read
        // as the strongest record.
        Collections.sort(sortRecords, MonitorManager.recordsComparator);

        boolean debug = Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(sta);

        if (debug) {
            Log.println(0, "begin dumpRecords =======================");
            PointPositionApproximationByNode.dumpRecords(sortRecords);
        }

        Record topRecord = sortRecords.get(0);

        if (Config.getConfig().checkRecordForExternalPoint(topRecord)) {
            return Config.getConfig().fillExternalPoint(sta, wifistation, sortRecords);
        }

        // получаем этаж
        int floor = nodeApproximation.getFloorForRecords(sta, sortRecords, wifistation, debug);

        // Built from the strongest record before any filtering; this key is not recomputed after
        // the FT filter changes the top record.
        String key = topRecord.mMonitorID + "_" + floor;

        // When AreasToPoint resolves the position, no filter, ANN or node step runs.
        if (areasToPoint.calcPosition(floor, sta, wifistation, sortRecords)) {
            return true;
        }

        ArrayList<Record> actualRecords = sortRecords;

        // Only keys the FT filter accepts are filtered; the strongest filtered record then becomes
        // the top record, so the ANN lookup below uses it.
        if (ftPointsFilter.isMonitortAcceptable(key)) {
            actualRecords = ftPointsFilter.filterRecords(key, sortRecords, debug);
            if (debug) {
                Log.println(0, PointPositionApproximationByNode.TAG + " Filtered by  ftPointsFilter");
                PointPositionApproximationByNode.dumpRecords(actualRecords);
            }
            if (actualRecords.size() <= 0) {
                if (debug) {
                    Log.println(0, PointPositionApproximationByNode.TAG + " Filtered by  ftPointsFilter '"+key+"' - got 0 points!!!!!!!!!!!!!!!!");
                    PointPositionApproximationByNode.dumpRecords(sortRecords);
                }
                return false;
            }
            topRecord = actualRecords.get(0);
        }


        //Теперь вычисляем нейронными сетями координаты
        PointPositionApproximationByANN approximationByANN = annStorage.get(topRecord.mMonitorID + "_" + floor);

        // When no ANN is registered for this monitor and floor, or the ANN fails (always logged),
        // control falls through to the node method.
        if (approximationByANN != null) {
            if (debug) {
                Log.println(0, "Use ANN calculation");
            }
            if (approximationByANN.calcPosition(sta, wifistation, actualRecords)) {
                return true;
            } else {
                Log.println(0, "------- ANN failed use NODE calculation ");
            }
        }


        if (debug) {
            Log.println(0, "Use NODE calculation");
        }

        // Uses the already chosen floor and the possibly filtered records, so the node method does
        // not choose a floor again.
        return nodeApproximation.calcPositionSortedForFloor(floor, debug, sta, wifistation, actualRecords);
    }

    @Override
    public boolean approximatePointCoordinates(WifiStation station) {
        return nodeApproximation.approximatePointCoordinates(station);
    }

    @Override
    public void cleanOldRecords() {
        nodeApproximation.cleanOldRecords();
    }

    /**
     * Name of the index file looked up inside Config.pathToANN2Nodes.
     */
    static final String annStorageConfigFile = "config.json";
    /**
     * Reads a JSON array of {ann, floor?, points[]} from config.json. Each point is mapped to a
     * shared ANN instance for its floor, or for every configured floor when floor is absent. Read
     * and parse errors are only printed; an entry that fails to parse is skipped.
     */
    protected void loadAnn() {
        String pathToANN2Nodes = Config.pathToANN2Nodes;

        // With no directory configured annStorage stays empty, so calcPosition never uses an ANN.
        if (pathToANN2Nodes == null || pathToANN2Nodes.isEmpty()) {
            Log.println(0, "!!!!!!!!!!!!!!!!!!!!!!!!! Load Anns failed: directory not found");
            return;
        }

        int length = 0;

        try (BufferedReader jReader = new BufferedReader(new FileReader(pathToANN2Nodes+"/"+annStorageConfigFile)))
        {
            JSONArray jArray = new JSONArray(new JSONTokener(jReader));
            length = jArray.length();
            for (int i=0; i< length; i++) {
                try {
                    JSONObject jObj = jArray.getJSONObject(i);
                    String annFile = jObj.getString("ann");
                    // Integer.MIN_VALUE marks an entry that has no floor.
                    int floor = Integer.MIN_VALUE;
                    if (jObj.has("floor")) {
                        floor = jObj.getInt("floor");
                    }
                    JSONArray points = jObj.getJSONArray("points");
                    if (points.length() > 0) {
                        // One ANN is built per config entry and shared by all of that entry's
                        // points; an ANN that fails to initialise drops the whole entry.
                        PointPositionApproximationByANN approximationByANN = new PointPositionApproximationByANN(collection, pathToANN2Nodes+"/"+annFile);
                        if (approximationByANN.isInited()) {
                            for(int j=0;j< points.length();j++) {
                                String pointAddress  = points.getString(j);
                                if (floor != Integer.MIN_VALUE) {
                                    // A later entry with the same point and floor overwrites the
                                    // earlier mapping.
                                    annStorage.put(pointAddress+"_"+floor, approximationByANN);
                                } else {
                                    // If no floors are configured, points from entries without a
                                    // floor are not registered at all.
                                    if (Config.getConfig().floors != null) {
                                        // тупое назначение для всех этажей
                                        for(Integer f: Config.getConfig().floors.keySet()) {
                                            annStorage.put(pointAddress+"_"+f, approximationByANN);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // length counts the entries in the array, not the ones that loaded, and stays 0 if the
        // file could not be read or parsed.
        Log.println(0, "Load ANNs : " + length + " for " + annStorage.size() + " points");

    }
}
