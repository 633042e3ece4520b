/*
 * Helpers that create OpenCV matrices and scale a record's power level into a feature value.
 */
package com.zenrera.indoorroute.ml;

import com.zenrera.indoorroute.Record;

import org.bytedeco.javacpp.opencv_core;

public class Utils {
	private static final float pmin = 30;
	private static final float pmax = 90;
	private static final float pdiff = pmax - pmin;
	public static opencv_core.CvMat createCvMat(int rows, int cols, int type) {
	    return opencv_core.CvMat.create(rows, cols, type);
	}
	// maps the absolute power level, clamped to [pmin, pmax], onto [-1, 1]
	public static float getPowerLever(Record r) {
		// For example, -60 gives 60, which maps to 2*30/60-1 = 0. -20 is clamped up to 30 and
		// gives -1.
		float absP = (float) Math.abs(r.mPowerLevel);
		if (absP < pmin)
			absP = pmin;
		if (absP > pmax)
			absP = pmax;
		return (2 * (absP - pmin)/pdiff) - 1;
	}
}
