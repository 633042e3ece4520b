/*
 * Measures the distance between the device's own tracked Wi-Fi station and the overridden "my
 * location", and logs the minimum, maximum and average over windows of 5 s, 30 s, 1 min, 10 min
 * and all time. Tracker add and update callbacks feed register, which keeps only the station whose
 * MAC matches Tools.myMac and only while MapLocationProvider reports an overloaded location. Each
 * accepted distance is timestamped into distances, and then all samples are rescanned from newest
 * to oldest. A window is closed as soon as a sample is older than its period, and its result is
 * written to the TreeMap, which is ordered by period length. Results are printed scaled by the
 * current floor's width, and prepareToDie clears the debug line.
 */
package com.cynovel.indoorroute.utils;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.indoorroute.app.MainActivity;
import com.cynovel.indoorroute.maps.MapTools;
import com.cynovel.indoorroute.maps.overlays.mylocation.MapLocationProvider;
import com.cynovel.indoorroute.maps.tracker.ITrackableListener;
import com.cynovel.indoorroute.maps.tracker.TrackableObject;
import com.cynovel.utilslib.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * AccuracyMeter
 * Считает расстояние между собственной отслеживаемой станцией и переопределённой локацией
 * и выводит минимум, максимум и среднее за несколько периодов.
 *
 */
public class AccuracyMeter implements ITrackableListener {

    @Override
    public void onAdded(TrackableObject object, IUniversalIface model) throws IllegalStateException {
        register(object);
    }

    @Override
    public void onBeginChanges() {
    }

    @Override
    public void onCommitChanges() {
    }

    @Override
    public void onRemoved(TrackableObject object) throws IllegalStateException {
    }

    @Override
    public void onUpdated(TrackableObject object, IUniversalIface model) throws IllegalStateException {
        register(object);
    }


    private void register(final TrackableObject location) {
        // Ignores null objects and stations of other devices; the MAC comparison is
        // case-insensitive.
        final WifiStation ws = null==location ? null : location.getWifiStation();
        if (null==ws || !ws.mac.equalsIgnoreCase(Tools.myMac())) {
            return;
        }

        final MapLocationProvider mapLocationProvider = MapLocationProvider.getInstance();
        final IRPoint pt;
        // Without an overloaded location there is no reference point, so nothing is measured.
        if (mapLocationProvider.isMyLocationOverloaded()) {
            pt = mapLocationProvider.getLastLocation();
        } else {
            pt = null;
        }

        if (null==pt) {
            return;
        }

        // The station's z coordinate, truncated to int, selects the floor, which is used only to
        // scale the printed values.
        currentFloor = Config.getConfig().floors.get((int) ws.z);
        final double distance = MapTools.calcDistance(ws, pt);
        register(distance);
    }

    private Config.Floor currentFloor;

    private void register(final double distance) {
        // Negative and Double.MAX_VALUE distances are not recorded.
        if (distance < 0 || distance == Double.MAX_VALUE) {
            return;
        }

        final long currentTime = System.currentTimeMillis();
        // Samples are kept for good, since the all-time window has to cover every one of them.
        distances.add(new Distance(distance, currentTime)); // добавляем текущее расстояние
        final Iterator<Period> iterator = mMeasurements.keySet().iterator();

        double min = -1;
        double max = -1;
        double sum = 0d;
        long count = 0;

        // Because of the comparator, the iterator yields periods from shortest to longest, ending
        // with periodAllTime.
        Period currentPeriod = iterator.next();

        // Walks from newest to oldest while min, max and sum accumulate. Samples 3 at age 10 s, 1
        // at age 2 s and 2 now give 5 sec = (1, 2, 1.5) when the 10 s sample is reached, then
        // all_time = (1, 3, 2). The 30 sec and longer windows keep their earlier values because no
        // sample is older than them.
        for (int iDistance = distances.size() - 1; iDistance >= 0; iDistance--) {
            final Distance d = distances.get(iDistance);

            // A loop, because one old sample can close several windows at once; periodAllTime is
            // never closed here.
            while (currentPeriod!=periodAllTime && currentTime - d.time >= currentPeriod.period) {
                mMeasurements.put(currentPeriod, new Measurement(min, max, sum / (double) count));
                currentPeriod = iterator.next();
            }

            // min starts at -1, meaning no sample yet; max needs no such check because distances
            // are non-negative.
            min = min < 0 ? d.distance : Math.min(d.distance, min);
            max = Math.max(d.distance, max);

            sum += d.distance;
            count++;
        }

        mMeasurements.put(periodAllTime, new Measurement(min, max, sum / (double) count));
        final StringBuilder log = new StringBuilder("");
        for (Map.Entry<Period, Measurement> entry : mMeasurements.entrySet()) {

            log.append(entry.getKey().title);
            log.append(" - ");

            final Measurement m = entry.getValue();
            // Windows still holding the default -1 values print "calculating ..." instead of
            // numbers.
            if (m.isValid()) {
                log.append("min:").append(out(m.min)).append(" max:").append(out(m.max)).append(" avg:").append(out(m.average));
            } else {
                log.append("calculating ...");
            }

            log.append(Logger.BR);
        }
        MainActivity.logDebug(log.toString(), 1, true);
    }

    public void prepareToDie() {
        MainActivity.logDebug("", 1, true);
    }

    private String out(double val) {
        // Multiplies the distance by the floor width and prints it with one decimal.
        return null==currentFloor ? "<no_floor_data>" : String.format("%.1f", val * currentFloor.width);
    }



    static class Distance {
        Distance(final double distance, final long time) {
            this.distance = distance;
            this.time = time;
        }
        final double distance;
        final long time;
    }

    static class Period {
        Period(final int period, final String title) {
            this.period = period;
            this.title = title;
        }
        final int period; // in millis
        final String title;
    }

    static class Measurement {
        public Measurement(final double min, final double max, final double average) {
            this.min = min;
            this.max = max;
            this.average = average;
        }

        public Measurement() {
            // -1 in all three fields marks a window that has not been computed yet, as checked by
            // isValid.
            min = max = average = -1;
        }

        boolean isValid() { return (min!=-1 && max!=-1 && average!=-1); }

        final double min;
        final double max;
        final double average;
    }

    /// distances collection
    ArrayList<Distance> distances = new ArrayList<Distance>();
    /**
     * Integer.MAX_VALUE sorts this period last and keeps the window loop from ever reaching its
     * limit.
     */
    private static final Period periodAllTime = new Period(Integer.MAX_VALUE, "all_time");
    /// measurements collection
    TreeMap<Period, Measurement> mMeasurements = new TreeMap<Period, Measurement>( new Comparator<Period>() {
        @Override
        public int compare(Period lhs, Period rhs) {
            // Orders periods by length; two periods of equal length would share one map key.
            return lhs.period-rhs.period;
        }
    } );
    {
        // default values
        mMeasurements.put(new Period(5 * 1000, "5 sec"), new Measurement());
        mMeasurements.put(new Period(30 * 1000, "30 sec"), new Measurement());
        mMeasurements.put(new Period(1 * 60 * 1000, "1 min"), new Measurement());
        mMeasurements.put(new Period(10 * 60 * 1000, "10 min"), new Measurement());
        // The all-time window is filled from every sample at the end of register.
        mMeasurements.put(periodAllTime, new Measurement());
    }

}
