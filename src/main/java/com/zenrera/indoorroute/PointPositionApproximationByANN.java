/*
 * Positions a client with a neural-network Predictor, loaded from Config.pathToANN or from a path
 * the caller gives. A failed load leaves predictor null; isInited reports this and calcPosition
 * then returns false. approximatePointCoordinates returns true without changing the position, and
 * cleanOldRecords is forwarded to an internal PointApproximationPlain.
 */
package com.zenrera.indoorroute;

import com.zenrera.indoorroute.ml.Predictor;

import java.util.ArrayList;

public class PointPositionApproximationByANN implements
		IPointCoordinatesApproximation {
	PointApproximationPlain approximator = null;
	Predictor predictor = null;
	
	

	public PointPositionApproximationByANN(IMonitorPointsCollection collection) {
		super();
		init(collection, Config.pathToANN);
	}
	
	public PointPositionApproximationByANN(IMonitorPointsCollection collection, String path) {
		super();
		init(collection, path);
	}

	private void init(IMonitorPointsCollection collection, String path) {
		approximator = new PointApproximationPlain(collection);
		predictor = new Predictor();
		// The same path is passed as both load arguments.
		if (!predictor.load(path, path)) {
			predictor = null;
			Log.println(1, "Failed to load ANN from '" + path + "'");
		}
	}

	@Override
	public boolean calcPosition(String mac, WifiStation clientCoordinatesArg, ArrayList<Record> monitorPointsArg) {
		if (predictor == null) {
			Log.println(1, "Error!!! Trying use uninited ANN!!!!");
			return false;
		}
		
		boolean debugOut = Config.isDebugOn(mac);
		
		// The predictor receives the caller's records unsorted.
		Predictor.PredictedPoint point = predictor.predict(monitorPointsArg, debugOut);
		

		if (debugOut) {
			Log.println(0, "Position =======================");
			Log.println(0, point == null ? null : point.toString());
			Log.println(0, "end dumpRecords =======================");
		}
		if (point == null)
			return false;
		
		clientCoordinatesArg.x = point.x;
		clientCoordinatesArg.y = point.y;
		clientCoordinatesArg.z = point.z;
		// Every record counts as visible, and the position is marked accurate whatever the count.
		clientCoordinatesArg.visibleMonitorPoints = monitorPointsArg.size();
		clientCoordinatesArg.mac = mac;
		clientCoordinatesArg.positionAccurate = true;
		
		return true;
	}
	

	@Override
	public void cleanOldRecords() {
		approximator.cleanOldRecords();
	}

	@Override
	public boolean approximatePointCoordinates(WifiStation clientCoordinates) {
		return true;
	}
	
	public boolean isInited() {
		return predictor != null;
	}

}
