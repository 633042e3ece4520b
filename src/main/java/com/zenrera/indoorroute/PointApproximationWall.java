/*
 * Computes no positions itself: calcPosition always fails. Smoothing and cache cleanup are
 * delegated to an internal PointApproximationPlain built from the same collection.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;

public class PointApproximationWall  implements IPointCoordinatesApproximation {
	PointApproximationPlain approximator = null;
	PointApproximationByNode approximatorPath = null;
	IMonitorPointsCollection mCollection;
	
	public PointApproximationWall(IMonitorPointsCollection collection) {
		super();
		mCollection = collection;
		approximator = new PointApproximationPlain(collection);
	}

	@Override
	public boolean calcPosition(String mac, WifiStation position,
			ArrayList<Record> monitorPoints) {
		// Always reports failure, so callers never get a position from this class.
		return false;
	}

	@Override
	public boolean approximatePointCoordinates(WifiStation position) {
		return approximator.approximatePointCoordinates(position);
	}

	@Override
	public void cleanOldRecords() {
		approximator.cleanOldRecords();
	}

}
