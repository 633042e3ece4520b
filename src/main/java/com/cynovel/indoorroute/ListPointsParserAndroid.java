/*
 * Parses a UTF-8 JSON array of station records from a stream into a list of WifiStation objects.
 * readJsonStream wraps the stream in a JsonReader and hands it to readItemsArray, which walks the
 * array and keeps only the first record for each MAC. parseItem maps each known key onto a field,
 * dividing planar coordinates by the configured coordinate maximum. The MAC given to the
 * constructor can serve as a default for every record.
 */
package com.cynovel.indoorroute;

import android.util.JsonReader;
import android.util.Log;

import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.WifiStation;
import com.cynovel.utilslib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ListPointsParserAndroid {


    public ListPointsParserAndroid(String currentMac) {
        this.mMac = currentMac;
    }
    /**
     * MAC assigned to each record before its keys are read when isUseAppUuid is true; a "MAC" key
     * in the record still overrides it.
     */
    String mMac;
    /**
     * Returns null instead of throwing when parsing fails (malformed JSON, a non-numeric
     * coordinate), because any exception is logged and swallowed; the reader, and through it the
     * stream, is closed in every case.
     */
    public ArrayList<WifiStation> readJsonStream(InputStream in, boolean isUseAppUuid) throws IOException {
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readItemsArray(reader, isUseAppUuid);
        }catch (Exception ex){
            Logger.log(ex);
            return  null;
        }finally {
            reader.close();
        }
    }

    private ArrayList<WifiStation> readItemsArray(JsonReader reader, boolean isUseAppUuid) throws IOException {
        ArrayList<WifiStation> stations = new ArrayList<WifiStation>();
        // Holds MACs already accepted, so a later record with the same MAC is logged and dropped
        // while the first one stays.
        Set<String> macSet = new HashSet<String>();
        reader.beginArray();
        while (reader.hasNext()) {
            WifiStation station = parseItem(reader, isUseAppUuid);
            // parseItem yields null for a record with no MAC, and such records are skipped.
            if (station != null){
                if (macSet.contains(station.mac)){
                    Log.e("ListPointsParserAndroid", "dublicate station mac address " + station.mac);
                }else {
                    macSet.add(station.mac);
                    stations.add(station);
                }

            }
        }
        reader.endArray();
        return stations;
    }

    private WifiStation parseItem(JsonReader reader, boolean isUseAppUuid) throws IOException {
        ClientWifiStation station = new ClientWifiStation();
        if (isUseAppUuid)
            station.mac = mMac;

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("MAC")) {
                station.mac = reader.nextString();
            }
            else if (name.equals("SocN")) {
                station.socialNetwork = reader.nextString();
            }
            else if (name.equals("SocID")) {
                station.socialID = reader.nextString();
            }
            else if (name.equals("X")) {
                // Values arrive as integer strings and are normalised by the configured maximum,
                // e.g. X "250" with a maximum of 1000 gives x = 0.25; a non-integer string throws
                // NumberFormatException and aborts the whole array.
                int value = Integer.valueOf(reader.nextString());
                station.x = (double)value / Config.getConfig().coordinateMaxValue;
            }
            else if (name.equals("Y")) {
                int value = Integer.valueOf(reader.nextString());
                station.y = (double)value / Config.getConfig().coordinateMaxValue;
            }
            else if (name.equals("Z")) {
                // Z is stored as is, without scaling.
                station.z = Integer.valueOf(reader.nextString());
            }
            else if (name.equals("R")) {
                int value = Integer.valueOf(reader.nextString());
                station.r = (double)value / Config.getConfig().coordinateMaxValue;
            }
            else if ( name.equals("QUALITY")){
                station.visibleMonitorPoints = Integer.valueOf(reader.nextString());
            }
            else if ( name.equals("ACCURATE")){
                // Any positive value counts as accurate; zero or negative does not.
                station.positionAccurate = Integer.valueOf(reader.nextString()).intValue() > 0;
            }
            else if ( name.equals("SERVER_TIME")){
                station.timestamp = Long.valueOf(reader.nextString()).longValue();
            }
            else if ( name.equals("XR")){
                int value = Integer.valueOf(reader.nextString());
                station.xr = (double)value / Config.getConfig().coordinateMaxValue;
            }
            else if ( name.equals("YR")){
                int value = Integer.valueOf(reader.nextString());
                station.yr = (double)value / Config.getConfig().coordinateMaxValue;
            }
            else {
                // skipValue consumes the whole value, nested objects or arrays included, so the
                // reader stays aligned on the next key.
                reader.skipValue();
            }
        }
        reader.endObject();

        // Reached only when neither the record nor the default supplied a MAC.
        if (station.mac == null){
            Logger.log("station.mac == [null]         no MAC at JSON maybe ?");
            return  null;
        }

        return station;
    }




}
