/*
 * Smooths a station's position from a queue of its last seven estimates, each stored as a deep
 * copy. From three estimates on, every new one triggers a recalculation. The floor is the one seen
 * most often, unless a floor is forced. x and y are averaged over the estimates on that floor,
 * optionally snapped to the nearest graph point, and a spread radius is taken over the whole
 * queue. The result is kept in lastGoodPosition.
 */
package com.zenrera.indoorroute;

import java.util.HashMap;
import java.util.Map;

public class StationPositionApproximation {
	public static int maxQueueSize = 7;
	public static int minQueueSize = 3;
	/**
	 * Capped by the configured number of strongest monitors and computed once, when the class
	 * loads.
	 */
	public static int minQuality = (int)Math.min(4, Config.getConfig().fetchMaxStrongestMonitors);
	public static double maxFarAway = 0.5f;
	final String stationMac;
	FixedSizeQueue<WifiStation> mQueue = null;
	WifiStation lastGoodPosition = null;
	long lastPositionTime = 0;
    ConnectedGraph graph;
	HashMap<Integer, Integer> floorCount = new HashMap<>();

	public StationPositionApproximation (String stationMac, ConnectedGraph graph) {
		this.stationMac = stationMac;
		mQueue = new FixedSizeQueue<WifiStation>(maxQueueSize);
        this.graph = graph;
	}

	public boolean addNewPosition (WifiStation point) {
        if (!isPointAcceptable(point))
            return false;
		// The copy keeps later changes to the caller's object from altering the history.
		mQueue.addNew(point.deepCopy());
		lastPositionTime = System.currentTimeMillis();
		recalculatePosition(point.isGraphEdgesApproximationEnabled, point.forcedFloor);
		return true;
	}

	private synchronized void recalculatePosition (boolean isGraphEdgesApproximation, int forcedFloor) {
		// Below three estimates the previous result is kept, which is null before the first
		// recalculation.
		if (mQueue.size() < minQueueSize)
			return;
		if (lastGoodPosition == null) {
			lastGoodPosition = new WifiStation();
		}

		floorCount.clear();
		// Integer.MIN_VALUE means no floor is forced. Example: queued floors 1, 1, 2 count as
		// {1:2, 2:1}, so floor 1 is chosen; on a tie the first entry in map order wins.
		if (forcedFloor == Integer.MIN_VALUE) {
            // pick the floor seen most often in the queue
            for (WifiStation p : mQueue) {
                int z = (int) p.z;
                if (!floorCount.containsKey(z)) {
                    floorCount.put(z, 1);
                } else {
                    floorCount.put(z, floorCount.get(z) + 1);
                }
            }

            Map.Entry<Integer, Integer> max = null;
            for (Map.Entry<Integer, Integer> e : floorCount.entrySet()) {
                if (max == null || e.getValue().compareTo(max.getValue()) > 0) {
                    max = e;
                }
            }
            if (max != null) {
                lastGoodPosition.z = max.getKey();
            }
        } else {
            lastGoodPosition.z = forcedFloor;
        }

		double total = 0;
		double x = 0;
		double y = 0;
        double z = 0;
        int visibleMonitorPointCount = 0;
		int count = 0;
		double factor = 1;
        for (WifiStation p : mQueue) {
            // Estimates from other floors do not contribute to the average.
            if ((int) p.z != lastGoodPosition.z)
                continue;
			count++;
			x += p.x * factor;
			y += p.y * factor;
			z += p.z;
            visibleMonitorPointCount += p.visibleMonitorPoints;
			total += factor;
		}
		// Only possible with a forced floor absent from the queue; the position is then cleared
		// until a later estimate on that floor arrives.
		if (count == 0) {
			lastGoodPosition = null;
            return;
		}
        // Integer division, e.g. 3, 4 and 4 visible monitors over 3 estimates gives 11 / 3 = 3.
        lastGoodPosition.visibleMonitorPoints = visibleMonitorPointCount / count;
		// factor is always 1, so this is the plain mean, and round returns its input unchanged.
		lastGoodPosition.x = lastGoodPosition.xr = round(x / total);
		lastGoodPosition.y = lastGoodPosition.yr = round(y / total);
        if (isGraphEdgesApproximation) {
            // If the graph gives no point, the averaged coordinates are kept and the failure is
            // logged.
            IRPoint p = graph.nearestPoint(lastGoodPosition, null, stationMac);
            if (p != null) {
                lastGoodPosition.x = lastGoodPosition.xr = p.x;
                lastGoodPosition.y = lastGoodPosition.yr = p.y;
            }
			else
			{
				Log.println(0, "graph.nearestPoint failed for point " + lastGoodPosition);
			}
        }
        // The radius is the largest x/y distance to any queued estimate, including those on other
        // floors.
        lastGoodPosition.r = calcRadius(lastGoodPosition);
	}

    private double distance(WifiStation p1, WifiStation p2) {
        return Math.sqrt((p1.x-p2.x)*(p1.x-p2.x) + (p1.y-p2.y)*(p1.y-p2.y));
    }
    private double calcRadius(WifiStation p) {
        double r = 0;
        for(WifiStation point: mQueue) {
            double d = distance(p, point);
            if (d > r)
                r = d;
        }
        return r;
    }
    
    public static double round(double x){
        return x;
    }

	/**
	 * Only the queue is emptied; getLastGoodPosition keeps returning the old result until three
	 * new estimates arrive.
	 */
	public void clear () {
		mQueue.clear();
	}

    private int getCurrentFloor() {
        return 0;
    }

    private boolean isPointAcceptable(WifiStation newPoint) {
        return true;
    }

    public WifiStation getLastGoodPosition() {
        // Returns the live object, which later recalculations modify in place.
        return lastGoodPosition;
    }

	public long getLastPositionTime() {
		return lastPositionTime;
	}
}
