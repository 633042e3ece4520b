/*
 * A periodic background worker that fetches recent station positions from a remote location API
 * over HTTP with Basic authentication and stores them through DatabaseManager. Each cycle first
 * makes sure floor geometry is loaded: it fetches the radio map names, then each map's width,
 * height and floor numbers into the shared floors map. Then, inside one database transaction, it
 * reads the stations seen in the last 60 seconds. Each station's raw x/y is scaled by its floor's
 * size into map coordinates and optionally snapped to the nearest point of the ConnectedGraph
 * before being stored. The URL and the auth header are cached on first use, so the static settings
 * must be set before the first cycle.
 */
package com.zenrera.indoorroute.ruckus;

import com.zenrera.indoorroute.AbstractBackgroundWorker;
import com.zenrera.indoorroute.Config;
import com.zenrera.indoorroute.ConnectedGraph;
import com.zenrera.indoorroute.DatabaseManager;
import com.zenrera.indoorroute.IMonitorPointsCollection;
import com.zenrera.indoorroute.IRPoint;
import com.zenrera.indoorroute.Log;
import com.zenrera.indoorroute.WifiStation;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTime;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

/*
 * Worker that polls the Ruckus SPoT API for last known station locations and stores them.
 */
public class RuckusSPoTAPIWorker extends AbstractBackgroundWorker {
    /**
     * Read through getApiKey and getVenueID only when the cached auth string and URL are first
     * built. Later changes to these fields are not picked up by those cached values.
     */
    public static String RUCKUS_API_KEY;
    public static String RUCKUS_VENUE_ID;
    public static String RUCKUS_BASE_API_URL = "https://eu-sys.ruckuslbs.com/api/v1";

    ConnectedGraph graph;

    /**
     * Raw coordinates become x = X_OFFSET + X_MAP_SIZE * rawX / floor.width. With the defaults,
     * rawX 25 on a floor 50 wide gives 0.5, a fraction of the floor size.
     */
    public static double X_MAP_SIZE = 1.;
    public static double Y_MAP_SIZE = 1.;
    public static double X_OFFSET = 0.;
    public static double Y_OFFSET = 0.;
    IMonitorPointsCollection collection = null;

    String lastPositionsUrl = null;
    String authString = null;

    /**
     * Maps floor number to its geometry. It is null until the first updateFloors call, and several
     * numbers can point at the same Floor object when one radio map lists several floors.
     */
    HashMap<Integer, Floor> floors = null;
    /**
     * Names accumulate across updateFloorNames calls and are never removed, so a retry requests
     * every name seen so far.
     */
    HashSet<String> floorNames = new HashSet<String>();

    public RuckusSPoTAPIWorker(IMonitorPointsCollection collection) {
        this.collection = collection;
        graph = new ConnectedGraph(collection);
    }

    @Override
    protected void runInCycle()
    {
        // Floor geometry is loaded until at least one floor is known. While floors is empty the
        // load is retried each cycle, and stations are skipped as being on an unknown floor.
        if (floors == null || floors.isEmpty()) {
            updateFloors();
        }
        // getLastLocations catches its own exceptions, so endTransaction is still reached when the
        // HTTP request or the parsing fails.
        Statement s = DatabaseManager.getInstance().beginTransaction();
        getLastLocations(s);
        DatabaseManager.getInstance().endTransaction(s);
    }

    private String getLastPositionsUrl() {
        if (lastPositionsUrl == null) {
            // Built once and cached. The query limits the results to locations reported within the
            // last 60 seconds.
            lastPositionsUrl = RUCKUS_BASE_API_URL + "/venues/" + getVenueID() + "/locations/last_known.json?seconds_ago="+ 60;
        }
        return lastPositionsUrl;
    }

    private String getAuth() {
        if (authString == null) {
            // Basic credentials use the API key as the user name and "X" as the password,
            // Base64-encoded as "key:X". getBytes uses the platform default charset.
            authString = "Basic " + new String(Base64.encodeBase64((getApiKey() + ":X").getBytes()));
        }
        return authString;
    }

    private void getLastLocations(Statement s) {
        // A single station object is reused for every entry in the response. Its fields are
        // overwritten on each iteration before storeStation is called.
        WifiStation ws = new WifiStation();
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(getLastPositionsUrl()).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", getAuth());
            urlConnection.setDoInput(true);
            // Any status other than 200 is only logged, so nothing is stored for this cycle.
            int code = urlConnection.getResponseCode();
            if (code == 200)
            {
                JSONTokener tokener = new JSONTokener(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                JSONArray arr = new JSONArray(tokener);
                for(int i =0;i<arr.length();i++) {
                    // The try block is per entry, so a JSON error in one entry skips only that
                    // entry and the rest of the array is still processed.
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        String mac = convertMac(obj.getString("mac"));
                        String timestamp = obj.getString("timestamp");
                        int floor_number = obj.getInt("floor_number");
                        Floor floor = floors.get(floor_number);
                        // located_inside is read before the floor check so that an unknown floor
                        // is logged only for stations reported as inside.
                        ws.positionAccurate = obj.getBoolean("located_inside");
                        if (floor == null) {
                            if (ws.positionAccurate) {
                                Log.println(1, "Got unknown floor " + obj.toString());
                            }
                            continue;
                        }
                        ws.mac = mac;
                        ws.z = floor_number;
                        ws.x = X_OFFSET + X_MAP_SIZE * (obj.getDouble("x"))/floor.width;
                        ws.y = Y_OFFSET + Y_MAP_SIZE * (obj.getDouble("y"))/floor.height;
                        ws.visibleMonitorPoints = 4;
                        ws.positionAccurate = obj.getBoolean("located_inside");
                        // The timestamp string is parsed by Joda DateTime as an ISO-style
                        // date-time and converted to epoch milliseconds.
                        ws.timestamp = new DateTime(timestamp).getMillis();
                        if (Config.isGraphEdgesApproximationEnabledByDefault) {
                            // When snapping is enabled, both the display position (x, y) and xr/yr
                            // are replaced by the nearest graph point. If no point is found, the
                            // scaled position is kept and a message is logged.
                            IRPoint np = graph.nearestPoint(ws, null, ws.mac);
                            np = graph.nearestPoint(ws, null, ws.mac);
                            if (np != null) {
                                // np is the nearest point
                                ws.x = ws.xr=np.x;
                                ws.y = ws.yr=np.y;
                            } else {
                                Log.println(0, "graph.nearestPoint failed for point " + ws);
                            }
                        }
                        // Entries matching the configured debug MAC are logged, compared
                        // case-insensitively, before they are stored.
                        if (Config.debugMACAddress != null && Config.debugMACAddress.equalsIgnoreCase(ws.mac)) {
                            Log.println(0, "got location " + ws);
                        }
                        DatabaseManager.getInstance().storeStation(ws, s);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.println(1, "Got Error from server " + code);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Inserts a colon after every two characters, so "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff".
     * It works on the bytes of the default charset cast back to chars, so it expects single-byte
     * characters and an even length.
     */
    static public String convertMac(String s) {
        StringBuilder sb = new StringBuilder();

        byte[] bytes = s.getBytes();
        for (int i = 0; i < bytes.length; i += 2) {
            if (i > 0) {
                sb.append(":");
            }
            char c0 = (char) (bytes[i]);
            char c1 = (char) (bytes[i + 1]);
            sb.append(c0);
            sb.append(c1);
        }
        return sb.toString();
    }


    private void updateFloorNames() {
        // Only production radio maps are requested. Their names are then used as path keys by
        // updateFloors.
        String base_call = RUCKUS_BASE_API_URL + "/venues/" + getVenueID() + "/radio_maps.json?production=true";
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(base_call).openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Authorization", getAuth());
            Log.println(1, "Ruckus Authorization configured");
            urlConnection.setDoInput(true);
            int code = urlConnection.getResponseCode();
            if (code == 200)
            {
                JSONTokener tokener = new JSONTokener(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

                JSONArray arr = new JSONArray(tokener);
                for(int i =0;i<arr.length();i++) {
                    try {
                        JSONObject obj = arr.getJSONObject(i);
                        if (obj == null) {
                            continue;
                        }

                        String floorName = obj.getString("name");
                        // The set ignores duplicate names, so the same map is requested only once
                        // per updateFloors pass.
                        floorNames.add(floorName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.println(1, "Got Error from server (" + base_call + ")" + code);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }


    private void updateFloors() {
        updateFloorNames();
        // floors is replaced with an empty map before the per-map requests. If every request
        // fails, it stays empty and runInCycle retries on the next cycle.
        floors = new HashMap<>();
        for (String floorName : floorNames) {

            HttpURLConnection urlConnection = null;
            try {
                // The floor name is percent-encoded for the path.
                String base_call = RUCKUS_BASE_API_URL + "/venues/" + getVenueID() + "/radio_maps/" + URLEncoder.encode(floorName, "UTF-8").replace("+", "%20") + ".json";
                urlConnection = (HttpURLConnection) new URL(base_call).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setRequestProperty("Authorization", getAuth());
                urlConnection.setDoInput(true);
                int code = urlConnection.getResponseCode();
                if (code == 200) {
                    JSONTokener tokener = new JSONTokener(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    JSONObject o = new JSONObject(tokener);
                    JSONArray arrFloors = null;
                    Floor f = null;
                    // Width and height belong to the radio map as a whole. If "floors", "width" or
                    // "height" is missing, f or arrFloors stays null and this map adds no floors.
                    try {
                        arrFloors = o.getJSONArray("floors");
                        double width = o.getDouble("width");
                        double height = o.getDouble("height");
                        f = new Floor();
                        f.width = width;
                        f.height = height;

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (arrFloors != null && f != null) {
                        for (int i = 0; i < arrFloors.length(); i++) {
                            try {
                                JSONObject floorObj = arrFloors.getJSONObject(i);
                                if (floorObj != null) {
                                    int floorNumber = floorObj.getInt("number");
                                    // Every floor number listed in this map shares the same Floor
                                    // object. If a later map lists the same number, it overwrites
                                    // this one.
                                    floors.put(floorNumber, f);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            catch(MalformedURLException e){
                e.printStackTrace();
            }
            catch(Exception e){
                e.printStackTrace();
            }
            finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        }
    }

    private String getApiKey() {
        return RUCKUS_API_KEY;
    }

    protected String getVenueID() {
        return RUCKUS_VENUE_ID;
    }


    @Override
    protected long sleepPeriod() {
        // The delay between cycles is read from the shared configuration each time it is asked
        // for.
        return Config.getConfig().fetchDataPeriod;
    }

    /**
     * Holds a radio map's width and height, which are used as divisors when scaling raw
     * coordinates into map coordinates.
     */
    private class Floor
    {
        double width;
        double height;
    }
}
