/*
 * Holds one signal reading for a station as seen by a monitor: monitor id, station MAC, power,
 * time, sequence number and a type tag. It also keeps a local receive time taken from the system
 * clock. Readings convert to and from JSON; toString gives the same JSON text, and fromString and
 * fromJson parse it back.
 */
package com.zenrera.indoorroute;

import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;

public class Record {
    public final String mMonitorID;
    public final String mStationMac;
    public final long mTime;
    public final long mSequenceNumber;
    public double mPowerLevel;
    public final long recvTime;
    long lastUpdate = 0;
    public final String type;

    /**
     * The time0 argument is not stored. recvTime is stamped with the current wall-clock millis at
     * construction, so it records when this object was built, independent of mTime.
     */
    public Record(String monitorId, String stationMac, double power, String time0, long time, long seqNum, String type) {
        this.mMonitorID = monitorId;
        this.mStationMac = stationMac;
        this.mPowerLevel = power;
        this.mTime = time;
        this.mSequenceNumber = seqNum;
        recvTime = System.currentTimeMillis();
        this.type = type;
    }

    public Record(Record another) {
        this.mMonitorID = another.mMonitorID;
        this.mStationMac = another.mStationMac;
        this.mPowerLevel = another.mPowerLevel;
        this.mTime = another.mTime;
        this.mSequenceNumber = another.mSequenceNumber;
        this.recvTime = another.recvTime;
        this.type = another.type;
    }

    /**
     * Copies every field except the receive time, which is replaced by newRecvTime.
     */
    public Record(Record another, long newRecvTime) {
        this.mMonitorID = another.mMonitorID;
        this.mStationMac = another.mStationMac;
        this.mPowerLevel = another.mPowerLevel;
        this.mTime = another.mTime;
        this.mSequenceNumber = another.mSequenceNumber;
        this.recvTime = newRecvTime;
        this.type = another.type;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("mac", mStationMac);
        o.put("mId", mMonitorID);
        o.put("power", mPowerLevel);
        o.put("time", mTime);
        o.put("recvTime", recvTime);
        o.put("seq", mSequenceNumber);
        o.put("type", type);
        return o;
    }

    /**
     * Reads mId, mac, power, time and seq, and uses the type "U" when the key is absent. The
     * recvTime key is not read, so a parsed record gets a fresh receive time from the constructor.
     * A missing required key or a wrong value type is caught as JSONException and yields null.
     */
    public static Record fromJson(JSONObject o) {
        try {
            String type = "U";
            if (o.has("type")) {
                type = o.getString("type");
            }
            return new Record(o.getString("mId"), o.getString("mac"), o.getDouble("power"), null,
                    o.getLong("time"), o.getLong("seq"), type);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null both for text that is not valid JSON and for JSON lacking required keys, so
     * callers must null-check.
     */
    public static Record fromString(String s) {
        try {
            JSONObject o = new JSONObject(s);
            return fromJson(o);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
