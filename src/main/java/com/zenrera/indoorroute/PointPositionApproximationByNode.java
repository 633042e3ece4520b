/*
 * Estimates a Wi-Fi station's indoor position from signal records sorted strongest first. It picks
 * a floor, keeps only the records whose monitor point lies on that floor, and places the station
 * on the route node linked to the strongest of those points. When a linked neighbour of that point
 * is also heard, the position is moved along that link by an amount derived from the power
 * difference through a logistic curve. The fields linkedRecords, floorsNumbers and floorRecords
 * are scratch buffers that each call overwrites, so concurrent calls on one instance would corrupt
 * each other's results.
 */
package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PointPositionApproximationByNode implements IPointCoordinatesApproximation {

    public static final String TAG = ">==== ";

    /**
     * Per-station entry in mCache, keyed by station id; cleanOldRecords removes an entry once its
     * lastTime is older than approximationCacheMaxStoreTime.
     */
    private class Station {
        HashMap<String, Record> cache = new HashMap<String, Record>();
        long lastTime = 0;

        MonitorPoint lastPoint = null;
        WifiStation lastPos = null;
        FixedSizeQueue<RouteNodeLink> mQueue = new FixedSizeQueue<>(10);
    }

    HashMap<String, Station> mCache = new HashMap<>();

    public static final double minPowerDiff = 2;
    IMonitorPointsCollection mCollection;

    ANNFloorsPredictor floorsPredictor = null;

    PointApproximationPlain approximator = null;
    PointApproximationByNode approximatorPath = null;

    FloorChooser floorChooser;
    FloorChooserFT floorChooserFT;

    /**
     * Every helper shares the same point collection; the two floor choosers also read their
     * settings from the config paths held in Config.
     */
    public PointPositionApproximationByNode(IMonitorPointsCollection collection) {
        mCollection = collection;
        approximator = new PointApproximationPlain(collection);
        approximatorPath = new PointApproximationByNode(collection);
        floorsPredictor = new ANNFloorsPredictor(collection);

        floorChooser = new FloorChooser(collection,Config.pathFloorChooserConfig);
        floorChooserFT = new FloorChooserFT(collection,Config.pathFloorChooserFTConfig);
    }

    /**
     * Logs each record on its own line at level 0, prefixed with TAG.
     */
    public static void dumpRecords(List<Record> list) {
        for(Record r: list) {
            Log.println(0, TAG + r.toString());
        }
    }

    /**
     * Pairs a heard record with the neighbour link that leads to that record's monitor point.
     */
    private class LinkedRecord {

        public LinkedRecord(Record record, MonitorPointNeighbor neighbor) {
            this.record = record;
            this.neighbor = neighbor;
        }

        Record record;
        MonitorPointNeighbor neighbor;

        /**
         * The argument is the receiver of equals, so a null argument throws NullPointerException.
         */
        public boolean hasRecord(Record record) {
            return record.equals(this.record);
        }
    }
    /**
     * Shared result buffer for getLinkedRecords, cleared at the start of every call.
     */
    ArrayList<LinkedRecord> linkedRecords = new ArrayList<>();
    /**
     * Walks the neighbours of point in link order and, for each one, takes the first record whose
     * monitor id matches the neighbour's address ignoring case; neighbours with no such record are
     * left out. The returned list is the shared buffer, so it is only valid until the next call.
     */
    ArrayList<LinkedRecord> getLinkedRecords(MonitorPoint point, ArrayList<Record> records) {

        linkedRecords.clear();

        for(MonitorPointNeighbor neighbor: point.linkedPoints) {
            for(Record record: records) {
                if (record.mMonitorID.equalsIgnoreCase(neighbor.neighborPoint.address)) {
                    linkedRecords.add(new LinkedRecord(record, neighbor));
                    // Only the first matching record is taken, so duplicate records for one
                    // monitor still give one pair per neighbour.
                    break;
                }
            }
        }
        return linkedRecords;
    }



    /**
     * Only x and y are copied; z and the other station fields keep the values they already had.
     */
    private void makeExternalPointPosition(MonitorPoint point, WifiStation station) {
        station.x = point.x;
        station.y = point.y;
    }

    /**
     * Scratch map from floor number to record count and summed power, reused by getAverageFloor.
     */
    HashMap<Integer, CntHolder> floorsNumbers = new HashMap<>();

    /**
     * Выбираем этаж ... самый предпочитаемый
     */
    private int getAverageFloor(ArrayList<Record> records, boolean debug) {
        // An empty list gives floor 0.
        if (records.size() < 1) {
            return 0;
        }
        floorsNumbers.clear();
        double powerlevel = Config.getConfig().minPowerLevel;
        // высчитываем средний этаж
        int floor = 0;
        // Records weaker than minPowerLevel are ignored, and a point's floor is its z truncated to
        // int; each remaining record's monitor id must resolve to a point, since the result is
        // dereferenced unchecked.
        for(Record r: records) {
            if (r.mPowerLevel < powerlevel) {
                continue;
            }
            MonitorPoint monitorPoint = mCollection.getPointByAddress(r.mMonitorID);
            floor = (int) monitorPoint.z;
            CntHolder cntHolder = floorsNumbers.get(floor);
            if (cntHolder == null) {
                cntHolder = new CntHolder();
                cntHolder.cnt = 1;
                cntHolder.power = r.mPowerLevel;
                floorsNumbers.put(floor, cntHolder);
            } else {
                cntHolder.power += r.mPowerLevel;
                cntHolder.cnt++;
            }
        }
        if (debug) {
            Log.println(0, TAG + "use min level " + Config.getConfig().minPowerLevel);
        }
        CntHolder maxFloor = null;

        // The winner has the most records; ties go to the larger summed power. Example: floor 1
        // with records at -60 and -70 (sum -130) and floor 2 with -50 and -55 (sum -105) tie on
        // count 2, and floor 2 wins because -105 > -130.
        for(Integer i: floorsNumbers.keySet()) {
            CntHolder cntHolder = floorsNumbers.get(i);
            if (debug)
                Log.println(0, TAG + "floor +" + i + " cnt = " + cntHolder.cnt + " power = " + cntHolder.power);
            if (maxFloor == null || cntHolder.cnt > maxFloor.cnt || (cntHolder.cnt == maxFloor.cnt && cntHolder.power > maxFloor.power)) {
                floor = i;
                maxFloor = cntHolder;
            }
        }

        // If every record was below the threshold the map stays empty and the initial 0 is
        // returned.
        return floor;
    }

    /**
     * Reused output list for getFloorRecords in calcPositionSortedForFloor.
     */
    ArrayList<Record> floorRecords = new ArrayList<Record>();

    /**
     * Clears res and refills it with the records whose point z exactly equals floor, keeping input
     * order, so a strongest-first list stays strongest-first; res itself is returned.
     */
    static public ArrayList<Record> getFloorRecords(double floor, ArrayList<Record> list, ArrayList<Record> res, IMonitorPointsCollection collection, boolean debug) {
        res.clear();
        for(Record r: list) {
            MonitorPoint monitorPoint = collection.getPointByAddress(r.mMonitorID);
            if (monitorPoint.z != floor) {
                continue;
            }
            res.add(r);
        }
        if (debug) {
            if (res.isEmpty()) {
                Log.println(0, "Empty rec for floor " + floor + " records:");
                dumpRecords(list);
            }
        }
        return res;
    }

    public int getFloorForRecords(String sta, ArrayList<Record> sortRecords, WifiStation wifiStation, boolean debug) {
        return getFloorForRecordsNew(sta, sortRecords, wifiStation, debug);
    }

    /**
     * The list must be non-empty. The ANN predictor is tried only when it accepts the strongest
     * monitor; Integer.MIN_VALUE means no prediction, and the floor then falls back to the z of
     * the strongest record's point.
     */
    public int getFloorForRecordsOld(ArrayList<Record> sortRecords, boolean debug) {
        int floor = Integer.MIN_VALUE;

        Record record0 = sortRecords.get(0);
        if (floorsPredictor.isMonitortAcceptable(record0.mMonitorID)) {
            floor = floorsPredictor.predictFloor(record0.mMonitorID, sortRecords, debug);
            if (floor != Integer.MIN_VALUE) {
                if (debug) {
                    Log.println(0, TAG + "Choose floor by ann "+ floor);
                }
            }
        }
        if (floor == Integer.MIN_VALUE) {
            MonitorPoint monitorPoint0 = mCollection.getPointByAddress(sortRecords.get(0).mMonitorID);
            floor = (int)monitorPoint0.z;
            if (debug) {
                Log.println(0, TAG + "Choose floor by alg "+ floor);
            }
        }
        return floor;
    }

    /**
     * The threshold chooser is asked first and returns Integer.MIN_VALUE when it cannot decide;
     * the FT chooser's winning group is then used. Only a threshold decision is stored as the
     * station's forcedFloor.
     */
    public int getFloorForRecordsNew(String sta, ArrayList<Record> list, WifiStation wifiStation, boolean debug) {
        int floor = floorChooser.getFloorForRecords(sta, list, debug);

        if (floor == Integer.MIN_VALUE) {
            floor = floorChooserFT.getWinnerGroup(list, debug);
            if (debug) {
                Log.println(0, TAG + "Choose floor by FT "+ floor);
            }
        } else {
            if (wifiStation != null) {
                wifiStation.forcedFloor = floor;
            }
            if (debug) {
                Log.println(0, TAG + "Choose floor by threshold "+ floor);
            }
        }
        return floor;
    }

    public boolean calcPositionSorted(String mac, WifiStation station, ArrayList<Record> sortRecords) {

        // Detailed logging is switched on only for the station whose MAC matches
        // Config.debugMACAddress, ignoring case.
        boolean debug = Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(mac);

        if (debug) {
            Log.println(0, TAG + " begin dumpRecords =======================");
            dumpRecords(sortRecords);
        }


        int floor = getFloorForRecords(mac, sortRecords, station, debug);

        return calcPositionSortedForFloor(floor, debug, mac, station, sortRecords);
    }

    public boolean calcPositionSortedForFloor(int floor, boolean debug, String mac, WifiStation station, ArrayList<Record> sortRecords) {
        // Counted before floor filtering, so records heard on other floors still raise
        // visibleMonitorPoints and can make a one-point fix accurate.
        int visibleMonitorPoints = sortRecords.size();

        floorRecords = getFloorRecords(floor, sortRecords, floorRecords, mCollection, debug);

        if (debug) {
            Log.println(0, TAG + "Choose floor "+floor + "\n" + " filtered records =======================");
            dumpRecords(floorRecords);
        }


        // теперь найдем самую сильную точку
        // фактически она берется сразу, т.к. у нас  sortRecords уже отсортированы уже по мощности сигнала
        if (floorRecords.size() == 0) {
            // Nothing was heard on the chosen floor, so the result comes entirely from the
            // external-point handler.
            return Config.getConfig().fillExternalPoint(mac, station, floorRecords);
        }
        Record nearest = floorRecords.get(0);
        MonitorPoint nearestPoint = mCollection.getPointByAddress(nearest.mMonitorID);

        if (Config.getConfig().checkRecordForExternalPoint(nearest)) {
            return Config.getConfig().fillExternalPoint(mac, station, floorRecords);
        }


        // если у нас нарушена база точек
        RouteNode node = nearestPoint.getLinkedNode();
        // Without a linked route node the method fails and leaves the station unchanged.
        if (node == null) {
            return false;
        }

        station.z = nearestPoint.z;
        station.mac = mac;
        station.avgTimeLastPacket = (int) nearest.mTime;
        station.visibleMonitorPoints = visibleMonitorPoints;

        // Node coordinates are the default position; each branch below either keeps or overwrites
        // them.
        station.x = node.x;
        station.y = node.y;

        // хм только 1 точка??
        if (floorRecords.size() == 1) {
            // With one floor record the station sits on the monitor point itself. Example: 3
            // records heard, only 1 on this floor, so positionAccurate is true; with 1 record in
            // total it is false.
            makeExternalPointPosition(nearestPoint, station);
            station.positionAccurate = (visibleMonitorPoints > 1);
            return true;
        }

        // пробуем сместить линии
        ArrayList<LinkedRecord> linkedRecs = getLinkedRecords(nearestPoint, floorRecords);

        LinkedRecord chosen = null;

        if (linkedRecs.size() == 1) {
            chosen = linkedRecs.get(0);
        } else if (linkedRecs.size() > 1) {
            // выбираем такую точку, что бы было лучше приближение
            chosen = linkedRecs.get(0);
            // A candidate replaces the current choice when diff = |chosen power| - (|candidate
            // power| + 20*ln(chosen length / candidate length)) is positive. Example: chosen
            // length 10 at -70, candidate length 5 at -50: 20*ln 2 is about 13.86, diff = 70 -
            // 63.86 = 6.14 > 0, so the candidate wins; at -65 the diff is -8.86 and the choice
            // stays.
            for(int i = 1;i< linkedRecs.size(); i++) {
                LinkedRecord currentRec = linkedRecs.get(i);

                // Zero-length candidates are skipped; if the first entry has length 0, its ratio
                // is 0, the log is negative infinity, and any later non-zero candidate replaces
                // it.
                if (currentRec.neighbor.length == 0) {
                    // не рассматриваем нулевые
                    continue;
                }

                double distance = Math.log(chosen.neighbor.length/currentRec.neighbor.length)*20.0;
                double diff = Math.abs(chosen.record.mPowerLevel)- (Math.abs(currentRec.record.mPowerLevel) + distance);
                if (diff > 0) {
                    chosen = currentRec;
                }
            }
        }

        if (debug) {
            Log.println(0, TAG + "Nearest Point: " + nearestPoint);
            if (linkedRecs == null) {
                Log.println(0, TAG + "linkedRecs: null");
            } else {
                Log.println(0, TAG + "linkedRecs:" + linkedRecs);
                if (linkedRecs.isEmpty()) {
                    Log.println(0, TAG + "'" + nearestPoint + "' linked points:" + nearestPoint.linkedPoints);
                }
            }
        }

        // The fix counts as accurate only when some linked neighbour of the nearest point was also
        // heard.
        station.positionAccurate = (chosen != null);

        if (chosen != null) {

            // сдвигаемся к первой точке
            double diff = Math.abs(nearest.mPowerLevel - chosen.record.mPowerLevel);
            // как бы diff у нас изменяется от нуля до бесконечности
            // такой вот трудный путь расчета от разницы мощностей
            double d =  1. / (1 + Math.exp(-diff / Config.factor));

            IRPoint irPoint = chosen.neighbor.getPositionAt(1 - d);
            // A null point fails the whole calculation, even though x and y were already set to
            // the node.
            if (irPoint == null) {
                Log.println(0, TAG + "Error: got null point for diff" + diff + " d:" + d + nearestPoint + chosen.neighbor);
                return false;
            }

            station.x = irPoint.x;
            station.y = irPoint.y;
            station.tag = node;

            // A shifted position reports at least minQuality visible points.
            if (station.visibleMonitorPoints < StationPositionApproximation.minQuality) {
                station.visibleMonitorPoints = StationPositionApproximation.minQuality;
            }


            if (debug) {
                Log.println(0, TAG + "diff:"+ diff+" d:"+d );
                Log.println(0, TAG + "point " + nearestPoint + " neighbor: "+chosen.neighbor);
            }

        } else { // не удалось


            if (debug) {
                Log.println(0, TAG + "makeExternalPointPosition");
            }

            // No neighbour was heard, so the station is placed on the monitor point instead of the
            // node.
            makeExternalPointPosition(nearestPoint, station);
        }

        if (debug) {
            Log.println(0, TAG + " end dumpRecords =======================");
        }

        return true;
    }


    @Override
    public boolean calcPosition(String sta, WifiStation wifistation, ArrayList<Record> sortRecords) {
        // getCachedRecords returns the same list, so the sort below reorders the caller's list in
        // place.
        ArrayList<Record> newSortRecords = getCachedRecords(sta, sortRecords);
        // calcPositionSorted and later steps take element 0 as the strongest record, so this sort
        // must come first.
        Collections.sort(newSortRecords, MonitorManager.recordsComparator);
        return calcPositionSorted(sta, wifistation, newSortRecords);
    }

    @Override
    public boolean approximatePointCoordinates(WifiStation station) {
        return approximator.approximatePointCoordinates(station);
    }

    @Override
    public void cleanOldRecords() {
        // Ages out the floor chooser's stored state as well as this object's station cache.
        long currentTime = System.currentTimeMillis();
        floorChooser.cleanOldRecords();

        // Keys are copied so that entries can be removed from mCache while iterating.
        HashSet<String> keys = new HashSet<String>(mCache.keySet());
        for(String key: keys) {
            Station station = mCache.get(key);
            if ((currentTime-station.lastTime) > Config.getConfig().approximationCacheMaxStoreTime) {
                mCache.remove(key);
            }
        }
    }

    /**
     * Returns the input list unchanged; no records are cached or merged here.
     */
    ArrayList<Record> getCachedRecords(final String sta, final ArrayList<Record> records) {
        return records;
    }


}
