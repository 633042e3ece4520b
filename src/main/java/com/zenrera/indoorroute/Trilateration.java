package com.zenrera.indoorroute;

import com.zenrera.indoorroute.ml.Utils;

import java.util.ArrayList;

import org.bytedeco.javacpp.FloatPointer;
import org.bytedeco.javacpp.opencv_core;

/**
 * Estimates a 2D position from received power at monitor points by linearising the circle
 * equations and solving by least squares.
 */
public class Trilateration {

    public static double D0 = 32;
    public static double PATH_LOSS_COEFF = -20.9;

	IMonitorPointsCollection collection;

	public Trilateration(IMonitorPointsCollection collection) {
		this.collection = collection;
	}
	
    private class Coefficients {
    	double x,y,d;	// one row of the linear system x*X + y*Y = d
    }

    private Coefficients getCoefficients(Record r1,Record r2)
    {
    	Coefficients result = new Coefficients();
        // Every record's monitor ID must be present in the collection, otherwise p1 or p2 is null.
        IRPoint p1 = collection.getPointByAddress(r1.mMonitorID);
        IRPoint p2 = collection.getPointByAddress(r2.mMonitorID);
        result.x = (p1.x - p2.x);
        result.y = (p1.y - p2.y);
        // Log-distance path loss: distance = 10^((power + D0) / PATH_LOSS_COEFF). With power -53
        // dBm: 10^(-21/-20.9) is about 10.1.
        double d0=Math.pow(10,(r1.mPowerLevel+ D0 )/(PATH_LOSS_COEFF));
        double dN=Math.pow(10,(r2.mPowerLevel+ D0)/(PATH_LOSS_COEFF));
        // Subtracting two circle equations removes the squared unknowns, leaving one linear row;
        // d0 and dN enter squared.
        result.d = (dN*dN-d0*d0+p1.x*p1.x-p2.x*p2.x+p1.y*p1.y-p2.y*p2.y)/2;
        return result;
    }
	
    public boolean calcXY(IRPoint point, ArrayList<Record> records) {
    	long timeStamp = System.currentTimeMillis();
    	// Two unknowns need at least two independent rows, which takes three records.
    	if(records.size() < 3)
    		return false;
    	int sizeRecords = records.size() - 1;
    	opencv_core.CvMat arrOut = Utils.createCvMat(2, 1, opencv_core.CV_32FC1);
    	opencv_core.CvMat arrMM = Utils.createCvMat(sizeRecords,2,opencv_core.CV_32FC1);
    	opencv_core.CvMat arrMV = Utils.createCvMat(sizeRecords,1,opencv_core.CV_32FC1);
        int j = 0;
        Coefficients cf;
        for (int i = 0; i < records.size() - 1; i++) {
             // Loop from the readings from the second AP
             for (j = i + 1; j < records.size(); j++) {
             		cf = getCoefficients(records.get(i),records.get(j));

                     // Rows are indexed by i only, so each inner iteration overwrites row i and
                     // just the pair (i, records.size()-1) is kept; n-1 rows result.
                     opencv_core.cvSet2D(arrMM,i,0,opencv_core.cvScalar(cf.x));
                     opencv_core.cvSet2D(arrMM,i,1,opencv_core.cvScalar(cf.y));
                     opencv_core.cvSet2D(arrMV,i,0,opencv_core.cvScalar(cf.d));
             }
        }
    	// cvSolve uses LU by default for a square system; with more than three records the matrix
    	// has more rows than columns and cvSolve switches to QR, giving the least-squares solution.
    	opencv_core.cvSolve(arrMM, arrMV,arrOut); // Solve
    
    	FloatPointer ptr = arrOut.data_fl();
    	point.x = ptr.get(0);
    	point.y = ptr.get(1);
    	Log.println(1,"SVD complete in "+(System.currentTimeMillis()-timeStamp));
		Log.println(1,"result point is "+point);
    	return true;
    }
}
