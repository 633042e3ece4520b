package com.zenrera.indoorroute;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Snaps a station to a monitor's point when that monitor is the strongest one and is heard at or
 * above its level from Config.pathAreasFilterConfig ([{"p":"<ip>","l":<dBm>}], the FloorChooser
 * format), on the floor chosen before.
 */
public class AreasToPoint {

    final IMonitorPointsCollection collection;
    final HashMap<String, Double> levels = new HashMap<>();

    public AreasToPoint(IMonitorPointsCollection collection) {
        this.collection = collection;
        FloorChooser.load(Config.pathAreasFilterConfig, levels);
    }

    /**
     * sortRecords is sorted strongest first. Returns true when it filled st.
     */
    public boolean calcPosition(int floor, String mac, WifiStation st, ArrayList<Record> sortRecords) {
        Record top = sortRecords.get(0);
        Double level = levels.get(top.mMonitorID);
        if (level == null || top.mPowerLevel < level)
            return false;
        MonitorPoint point = collection.getPointByAddress(top.mMonitorID);
        if (point == null || (int) point.z != floor)
            return false;
        st.mac = mac;
        st.x = point.x;
        st.y = point.y;
        st.z = point.z;
        st.avgTimeLastPacket = (int) top.mTime;
        st.visibleMonitorPoints = sortRecords.size();
        st.positionAccurate = true;
        return true;
    }
}
