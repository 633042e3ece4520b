/*
 * Smooths a stream of position reports into one estimate. addNewPosition discards reports seen by
 * fewer than minQuality monitor points, pushes the rest onto the front of a deque capped at
 * maxQueueSize, and recomputes. Once minQueueSize reports are queued, recalculatePosition takes a
 * quality-weighted mean of xr and yr over reports on the current floor, snaps it to a 0.05 grid
 * and sets the radius to the distance of the farthest queued report. getLastGoodPosition returns
 * that estimate, null until enough reports have arrived.
 */
package com.cynovel.indoorroute;

import android.util.Log;

import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.utils.Tools;

import java.util.concurrent.LinkedBlockingDeque;

public class PositionApproximation {

    public static int maxQueueSize = 15;
    public static int minQueueSize = 5;
    public static int minQuality = 4;

    public static double maxFarAway = 0.5;

    LinkedBlockingDeque<WifiStation> mQueue = new LinkedBlockingDeque<WifiStation>();

    public  void addNewPosition(WifiStation station){

        if (station.visibleMonitorPoints < minQuality)
            return;

        if (!isPointAcceptable(station)) //broken points
            return;
        mQueue.addFirst(station);
        // Newest reports go to the front, so the oldest is evicted: with 15 held, the 16th push
        // drops the earliest.
        if (mQueue.size() > maxQueueSize)
             mQueue.removeLast();

        Log.i("approximator", "addNewPosition queue size = " + mQueue.size());

        recalculatePosition();
    }
    WifiStation lastGoodPosition = null;
    private synchronized void recalculatePosition(){
        if (mQueue.size() < minQueueSize)
            return;
        if (lastGoodPosition == null){
            lastGoodPosition = new WifiStation();
        }
        // getCurrentFloor returns 0, so only reports whose z equals 0 are averaged.
        lastGoodPosition.z = getCurrentFloor();
        double sumX = 0;
        double sumY = 0;
        double weight = 0;
        int dividerCount = 0;
        int qualSum = 0;
        for (WifiStation pnt : mQueue){
            if (!Tools.isEqual(pnt.z, lastGoodPosition.z))
                continue;
            dividerCount++;
            // Example: xr 0.2 with quality 4 and xr 0.6 with quality 6 give (0.2*40 + 0.6*60) /
            // 100, about 0.44, which round turns into 0.4.
            double pntWeight = pnt.visibleMonitorPoints * 10.0;
            sumX += pnt.xr * pntWeight;
            sumY += pnt.yr * pntWeight;
            qualSum += pnt.visibleMonitorPoints;
            weight += pntWeight;
        }
        // With no queued report on this floor the estimate is reset to null.
        if (dividerCount == 0){
            lastGoodPosition = null;
            return;
        }
        // Integer division: qualities 4 and 6 average to 5, while 4 and 5 give 4.
        lastGoodPosition.visibleMonitorPoints = qualSum / dividerCount;
        lastGoodPosition.x = lastGoodPosition.xr = round(sumX / weight);
        lastGoodPosition.y = lastGoodPosition.yr = round(sumY / weight);

        lastGoodPosition.r = calcRadius(lastGoodPosition);


        Log.i("approximator", "recalculatePosition x " + lastGoodPosition.x + "; y = " + lastGoodPosition.y);

    }

    private double distance(WifiStation pnt1, WifiStation pnt2){
        return Math.sqrt( (pnt1.xr - pnt2.xr) * (pnt1.xr - pnt2.xr) + (pnt1.yr - pnt2.yr) * (pnt1.yr - pnt2.yr));
    }

    /**
     * Casting to int truncates toward zero, so 0.137 becomes 0.10 and -0.137 becomes -0.10.
     */
    public static  double round (double val){
        val = val * 100;
        // integer division snaps the value down to a multiple of 5
        val = (int) val / 5 * 5;
        val /= 100.0;
        return val;
    }

    /**
     * Measured against every queued report, including those on other floors.
     */
    private double calcRadius(WifiStation pnt){
        double maxDistance = 0;
        for (WifiStation point : mQueue) {
            double dist = distance(pnt, point);
            if (dist > maxDistance)
                maxDistance =  dist;
        }
        return maxDistance;
    }

    private int getCurrentFloor(){
        //TODU return floor number
        return 0;
    }

    private boolean isPointAcceptable(WifiStation pnt){
        //TODU - if too far away  return false
        return true;
    }
    public WifiStation getLastGoodPosition() {
        return lastGoodPosition;
    }
}
