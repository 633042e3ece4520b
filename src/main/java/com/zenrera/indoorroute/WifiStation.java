/*
 * Tracks one station's position and tracking state on top of IRPoint, which starts at the origin.
 * Callers can copy it with deepCopy, clear per-run settings with reset, or log its coordinates.
 */
package com.zenrera.indoorroute;

public class WifiStation extends IRPoint {
    public double r = 0;
    public boolean positionAccurate;
    public int visibleMonitorPoints = 0;
    public long timestamp;
    public String mac;
    public double xr = 0, yr = 0;
    public int avgTimeLastPacket = 0;
    public boolean isGraphEdgesApproximationEnabled;
    public int forcedFloor = Integer.MIN_VALUE;  //wymuszone pietro (Integer.MIN_VALUE = brak wymuszenia)

    public WifiStation() {
        super(0,0,0);
    }
    /**
     * The copy leaves isGraphEdgesApproximationEnabled false and forcedFloor at Integer.MIN_VALUE.
     * A null mac throws NullPointerException at new String.
     */
    public WifiStation deepCopy() {
    	WifiStation s = new WifiStation();
    	s.x = x;
    	s.y = y;
    	s.xr = xr;
    	s.yr = yr;
    	s.r = r;
    	s.z = z;
    	s.positionAccurate = positionAccurate;
    	s.visibleMonitorPoints = visibleMonitorPoints;
    	s.timestamp = timestamp;
        s.mac = new String(mac);
        s.avgTimeLastPacket = avgTimeLastPacket;
    	return s;
    }
    /**
     * Leaves position, mac and timing untouched. It clears only r and the floor override, and
     * takes the approximation flag from Config.
     */
    public void reset() {
        r = 0;
        isGraphEdgesApproximationEnabled = Config.isGraphEdgesApproximationEnabledByDefault;
        forcedFloor = Integer.MIN_VALUE;
    }
    public void log(int logLevel,String prefix) {
    	Log.println(logLevel,prefix+" station x="+x+"; y="+y+"; xr="+xr+"; yr="+yr+"; avgTimeLastPacket="+avgTimeLastPacket);
    }
    /**
     * Requires a non-null mac on this station; x, y and z are compared with exact double equality.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof WifiStation) {
        	WifiStation s = (WifiStation)obj;
            return x == s.x && y == s.y && z == s.z && mac.equals(s.mac);
        }
        else return super.equals(obj);
    }
}
