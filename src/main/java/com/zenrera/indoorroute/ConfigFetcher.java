/*
 * Fetches a JSON array of named settings over HTTPS and loads it into a cloned Config and into
 * this object's sets of route nodes, node links, walls, areas and monitor points. The Config is
 * published through Config.setConfig only when loading succeeds. getConfig opens the request, with
 * an If-Modified-Since check, and lets an optional provider substitute or wrap the stream.
 * readJsonStream then sends each entry through parseObject to a per-name parser. When asked,
 * makeMonitorPointsLinks ties each monitor point to a route node and walks the node graph to find
 * neighbouring monitors. The parsed collections are guarded by locking on each collection, and the
 * public getters hand out copies.
 */
package com.zenrera.indoorroute;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONException;
import org.jsonIR.JSONObject;
import org.jsonIR.JSONTokener;

/**
 * Serves monitor points, nodes, walls and areas to callers as an IMonitorPointsCollection,
 * refilling them from the server on each updateCollection call.
 */
public class ConfigFetcher implements IMonitorPointsCollection {

    /**
     * Optional suffix appended to the request URL after Config.apiGetConfig; null appends nothing.
     */
    private String mReqAddon = null;
    /**
     * Monitor points keyed by their "IP" string, so a later entry with the same address replaces
     * an earlier one.
     */
    Map<String, MonitorPoint> mPoints = new HashMap<String, MonitorPoint>();
    Set<RouteNode> nodes = new HashSet<RouteNode>();
    /**
     * Despite its name, this maps node ID to RouteNode; parseLinks and parseAreas resolve IDs
     * through it, so the "nodes" entry must be parsed before those entries in the same response.
     */
    Map <Integer,RouteNode> links = new HashMap<Integer, RouteNode>();
    Set<Wall> walls = new HashSet<Wall>();
    Set<Area> areas = new HashSet<Area>();

    /**
     * Result of the last parse, and the value getConfig returns, including on a 304 reply or a
     * failed download.
     */
    boolean isInited = false;
    /**
     * Cleared by getInt whenever an integer field is missing or unreadable, so one bad field fails
     * the whole load even though a default is used.
     */
    boolean isCorrect = false;

    /**
     * Last-Modified time of the last successfully parsed download, sent as If-Modified-Since when
     * positive; 0 means no conditional request.
     */
    private long ConfigLastModified = 0;

    public ConfigFetcher() {
        super();
    }

    /**
     * reqAddon is appended verbatim to the request path by getConfig.
     */
    public ConfigFetcher(String reqAddon) {
        super();
        mReqAddon = reqAddon;
    }

    /**
     * Outside the Node and NodeAnn modes there is nothing to check. Otherwise it logs monitors
     * that have no neighbours or no linked node; every path returns true, so these logs never fail
     * the load.
     */
    private boolean checkMonitorPointsLinks(Config config) {
        if (Config.currentMode != Config.CalcPositionMode.Node && Config.currentMode != Config.CalcPositionMode.NodeAnn) {
            Log.println(0, "============= checkMonitorPointsLinks  returns because currentMode is " + Config.currentMode.name());
            return true;
        }
        // Each link is stored on both of its end nodes, so this total counts every link twice.
        int nodeLinks = 0;
        for (RouteNode node : nodes) {
            nodeLinks += node.neighbors.size();
        }
        int pointLinks = 0;
        for (MonitorPoint point : mPoints.values()) {
            pointLinks += point.linkedPoints.size();
            if (point.linkedPoints.size() <= 0) {
                Log.println(0, "Error: Found unlinked monitor (" + point.address + ")");
            }
            if (point.getLinkedNode() == null) {
                Log.println(0, "Error: Found monitor (" + point.address + ") without linked node");
            }
        }
        Log.println(0, "============= checkMonitorPointsLinks  returns true" );
        return true;
    }

    /**
     * Returns the first node, in HashSet iteration order, whose isInSide accepts the point. If
     * nodes overlap, which one wins is therefore unspecified; null means no node contains the
     * point.
     */
    private RouteNode findOuterNodeForPoint(IRPoint p) {
        RouteNode res = null;
        for (RouteNode r : nodes) {
            if (r.isInSide(p)) {
                res = r;
                break;
            }
        }
        return res;
    }

    /**
     * Picks the closest node on exactly the same z as the monitor that has no monitor linked yet,
     * using RouteNodeLink.distanceBetweenNodes. It returns null when every same-floor node is
     * taken or none exists.
     */
    private RouteNode findNearestNode(MonitorPoint r, Config config) {
        RouteNode res = null;
        double minDist = 0;
        for (RouteNode node : nodes) {
            if (node.getLinkedMonitorPoint() != null) {
                continue;
            }
            if (node.z != r.z) {
                continue;
            }
            // The res == null test seeds minDist with the first candidate, so the initial 0 never
            // wins a comparison.
            double d = RouteNodeLink.distanceBetweenNodes(config, node, r);
            if (res == null || d < minDist) {
                res = node;
                minDist = d;
            }
        }
        return res;
    }

    /**
     * Returns the far end of the first link other than beforeLink, but only for a pass-through
     * node. A node with one link or more than two gets null, and so does a node with no links
     * because the loop never runs.
     */
    private RouteNode getNextNeighbor(RouteNode from, RouteNodeLink beforeLink) {
        if (from.neighbors.size() == 1 || from.neighbors.size() > 2) {
            return null;
        }
        RouteNode next;
        for (RouteNodeLink a : from.neighbors) {
            if (a.equals(beforeLink)) {
                continue;
            }
            if (a.node1.equals(from)) {
                next = a.node2;
            } else {
                next = a.node1;
            }
            return next;
        }
        return null;
    }

    /**
     * Runs in three passes whose order matters. Pass 1 uses containment, and pass 2 uses
     * nearest-free-node for monitors pass 1 left unlinked. Pass 3 needs both passes done because
     * it stops walking at any node that has a monitor.
     */
    private boolean makeMonitorPointsLinks(Config config) {
        if (Config.currentMode != Config.CalcPositionMode.Node && Config.currentMode != Config.CalcPositionMode.NodeAnn) {
            Log.println(0, "============= makeMonitorPointsLinks  returns because currentMode is " + Config.currentMode.name());
            return true;
        }
        // 1st step - setup  trivial nodes-monitors links
        for (MonitorPoint r : mPoints.values()) {
            // Containment does not check whether the node is already linked. Two monitors inside
            // one node both reference it, while the node keeps only the last one set.
            RouteNode node = findOuterNodeForPoint(r);
            if (node != null) {
                node.setLinkedMonitorPoint(r);
                r.setLinkedNode(node);
            }
        }
        // 2nd step - nodes for monitors where we can't find outer node by location find nearest
        for (MonitorPoint r : mPoints.values()) {
            if (r.getLinkedNode() != null) {
                continue;
            }
            // Because findNearestNode skips linked nodes, each monitor handled here gets a node of
            // its own; a monitor with no free node on its floor stays unlinked and is skipped in
            // pass 3.
            RouteNode node = findNearestNode(r, config);
            if (node != null) {
                node.setLinkedMonitorPoint(r);
                r.setLinkedNode(node);
            }
        }
        // 3rd step - walk the route graph from each monitor's node to the neighbouring monitors
        ArrayList<IRPoint> nodePath = new ArrayList<>();
        LinkedList<RouteNode> nodePathBuffer = new LinkedList<>();

        for (MonitorPoint point : mPoints.values()) {

            // n1 is the monitor's own node; every walk below starts from it along one of its
            // links.
            RouteNode n1 = point.getLinkedNode();
            if (n1 == null) {
                continue;
            }

            // One walk per link leaving the monitor's node. In each step n3 is the node the
            // current link leaves from, n2 the node it reaches, and link the link between them.
            for (RouteNodeLink link: n1.neighbors) {
                RouteNode n2;
                if (link.node1.equals(n1)) {
                    n2 = link.node2;
                } else {
                    n2 = link.node1;
                }
                // Only same-floor neighbours are followed; links between floors never start a
                // walk.
                if (n2.z != n1.z) {
                    continue;
                }
                // nodePath collects the route points from n1 onward; it is reused across walks, so
                // it is reset and seeded with the start node each time.
                nodePath.clear();
                nodePath.add(n1);
                RouteNode n3 = n1;
                while (true) {

                    // Reaching a node with a monitor ends the walk. The path gets this last link
                    // from fillPath, and if fillPath reports success the two monitors are made
                    // neighbours along it.
                    if (n2.getLinkedMonitorPoint() != null) {
                        if (link.fillPath(nodePath, n3)) {
                            MonitorPointNeighbor.makeNeighborhood(config, point, nodePath, n2.getLinkedMonitorPoint());
                        } else {
                            Log.println(0, "Error: can't fillPath between " + n1.id + " and " + n2.id + " link " + link + point);
                        }
                        break;
                    }

                    // A dead end with no monitor yields no neighbour for this direction; the walk
                    // is abandoned with a log line.
                    if (n2.neighbors.size() == 1) {
                        Log.println(0, "Error: Found node (" + n2.id + ") with " + n2.neighbors.size() + " link(s) and without linked monitor" + point);
                        break;
                    }

                    // At a junction the walk branches. The path up to n2 is completed once, then
                    // each other branch gets its own copy, so branches do not append into each
                    // other's paths. skipNodesToMonitor follows that branch to its monitor, and a
                    // null result only skips that branch.
                    if (n2.neighbors.size() > 2) {
                        nodePathBuffer.clear();
                        link.fillPath(nodePath, n3);
                        for (RouteNodeLink a: n2.neighbors) {
                            // The copy is taken before the link.equals(a) test, so the incoming
                            // link also gets a copy, which is then discarded.
                            ArrayList<IRPoint> pathCopy = new ArrayList<>(nodePath);
                            if (link.equals(a)) {
                                continue;
                            }
                            RouteNode currentLast = MonitorPointNeighbor.skipNodesToMonitor(pathCopy, n2, a);
                            if (currentLast == null) {
                                Log.println(0, "Error: can't skipNodesToMonitor nLast " + n2.id + point);
                                continue;
                            }
                            MonitorPointNeighbor.makeNeighborhood(config, point, pathCopy, currentLast.getLinkedMonitorPoint());
                        }
                        break;
                    }


                    link.getOpposite(n2);
                    // A node here has exactly two links, so the opposite link is the way onward.
                    // The path is extended with the current link, and the walk steps so that n2
                    // becomes n3 and the far end of nextLink becomes the new n2.
                    RouteNodeLink nextLink = RouteNodeLink.getOppositeLink(n2, link, true);
                    if (nextLink != null) {
                        if (link.fillPath(nodePath, n3)) {
                            RouteNode next = nextLink.getOpposite(n2);
                            n3 = n2;
                            n2 = next;
                        } else {
                            Log.println(0, "Error: can't fillPath link " + nextLink + " node " + n2.id + " " + point);
                            n2 = null;
                        }
                    } else {
                        Log.println(0, "Error: got null opposite node for node " + n2.id + " and link " + link + point);
                        n2 = null;
                    }
                    // link must move to nextLink in step with n2, because the next iteration's
                    // fillPath and junction checks use the link that led into n2.
                    link = nextLink;
                    if (n2 == null) {
                        break;
                    }
                }
            }
        }

        // Logs every monitor's neighbour list after linking, for diagnosis.
        for (MonitorPoint r : mPoints.values()) {
            Log.println(0, "+++ point " + r + " linked points: " + r.linkedPoints);
        }

        // The result is always true, so getConfig publishes the config in Node and NodeAnn modes
        // whenever parsing succeeded.
        return checkMonitorPointsLinks(config);
    }

    /**
     * Uses the current global config's apiObjectID and no stream provider.
     */
    public boolean getConfig(String appToken, boolean needNewLinks) {
        return getConfig(appToken, Config.getConfig().apiObjectID, needNewLinks, null);
    }


    /**
     * Returns the value of isInited after the attempt. On a 304 reply or any failure before
     * parsing, this is the result of the previous load. The cloned Config reaches Config.setConfig
     * only when parsing succeeded and, if links were requested, linking returned true.
     */
    public boolean getConfig(String appToken, String objectID, Map<String,String> HTTPHeaders, boolean needNewLinks, final ConfigFetcher.InputStreamProvider configStreamProvider) {
        InputStream inputStream = null;
        InputStream is = null;
        Config config = null;
        long old = -1;
        try {
            try {
                // A copy of the settings in force, so options set from the command line stay.
                config = Config.getConfig().clone();
                config.setServerHost(appToken, objectID);
                URL url = new URL("https://" + appToken + Config.apiGetConfig + (mReqAddon == null ? ("") : (mReqAddon)));
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setConnectTimeout(Config.getConfig().httpTimeout);
                conn.setReadTimeout(Config.getConfig().httpTimeout);
                conn.setRequestMethod("GET");
                // Only a previous good load sets a positive time, so the very first request is
                // always unconditional.
                if (ConfigLastModified > 0) {
                    conn.setIfModifiedSince(ConfigLastModified);
                }
                // The extra headers are set after Authorization, so an "Authorization" entry in
                // HTTPHeaders replaces the cached value.
                conn.setRequestProperty("Authorization", Config.getAuthPropertyCached(objectID));
                if (HTTPHeaders != null) {
                    for (String name : HTTPHeaders.keySet()) {
                        conn.setRequestProperty(name, HTTPHeaders.get(name));
                    }
                }
                conn.setDoInput(true);
                // getResponseCode performs the request, so every property above must be set before
                // this line.
                int response = conn.getResponseCode();
                // On 304 nothing is parsed, and the answer from the last load stands; the finally
                // block runs but has no stream to close.
                if (response == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    Log.println(0, "+++ Config init server return HTTP_NOT_MODIFIED");
                    Log.println(0, "+++++ Config init  = " + isInited);
                    return isInited;
                }
                // Any status other than 200 or 304 leaves inputStream null, just as a connection
                // IOException does, and the provider below may still supply a stream.
                if (response == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                    // getLastModified gives 0 when the server sends no header, so old is 0 and not
                    // -1. It is still stored below, but the positive check then sends no
                    // If-Modified-Since.
                    old = conn.getLastModified();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = inputStream;
            // The provider gets the network stream, which may be null, and can return a cached
            // copy or a wrapper to read from instead.
            if (configStreamProvider != null) {
                is = configStreamProvider.getCachedConfigStream(inputStream);
            }
            // With no stream from either source, this throw is caught by the outer handler.
            // isInited keeps its previous value, and the config is not published.
            if (is == null) {
                throw new IOException("inputStream == null");
            }
            readJsonStream(is, config);
            // The timestamp advances only after a successful parse. A broken download is therefore
            // fetched again in full next time, not answered with 304.
            if (isInited && old != -1) {
                ConfigLastModified = old;
            }
            if (isInited) {
                // Ruckus passes this test, but makeMonitorPointsLinks returns true at once outside
                // Node and NodeAnn. In Ruckus mode the config is published without linking.
                if (needNewLinks && (Config.currentMode == Config.CalcPositionMode.Node || Config.currentMode == Config.CalcPositionMode.NodeAnn || Config.currentMode == Config.CalcPositionMode.Ruckus)) {
                    boolean linksStatus = makeMonitorPointsLinks(config);
                    if (!linksStatus) {
                        Log.println(0, "+++ Config init false checkConfig = " + needNewLinks + " Config.currentMode + " + Config.currentMode.name());
                    } else {
                        Log.println(0, "+++ Config init success (checkConfig = " + needNewLinks + " Config.currentMode + " + Config.currentMode.name());
                        Config.setConfig(config);
                    }
                } else {
                    Log.println(0, "+++ Config init success (checkConfig = " + needNewLinks + " Config.currentMode + " + Config.currentMode.name());
                    Config.setConfig(config);
                }
            } else {
                Log.println(0, "+++ Config init failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream that was read, which is the provider's stream when one was
            // returned, otherwise the network stream.
            InputStream toClose = (is != null) ? is : inputStream;
            if (toClose != null) {
                try {
                    toClose.close();
                } catch (IOException otherException) {
                    otherException.printStackTrace();
                }
            }
        }

        Log.println(0, "+++++ Config init  = " + isInited);
        return isInited;
    }

    /**
     * Convenience form that sends no extra HTTP headers.
     */
    public boolean getConfig(String appToken, String objectID, boolean needNewLinks, final ConfigFetcher.InputStreamProvider configStreamProvider) {
        return getConfig(appToken, objectID, null, needNewLinks, configStreamProvider);
    }

    /**
     * Lets the caller supply or wrap the config stream, for example to serve a stored copy when
     * the network stream is null.
     */
    public interface InputStreamProvider {
        InputStream getCachedConfigStream(InputStream stream);
    }

    /**
     * The top level must be a JSON array of objects, each handled by parseObject. Any exception,
     * including one thrown by a parser, sets isInited false; otherwise isInited takes isCorrect.
     */
    private void readJsonStream(InputStream in, Config config) throws IOException {
        try {
            // isCorrect is reset before the parsers run, because getInt clears it while they run.
            isCorrect = true;
            JSONTokener jsonTokener = new JSONTokener(new InputStreamReader(in, "UTF-8"));
            JSONArray configObjects = null;

            configObjects = new JSONArray(jsonTokener);

            for (int i = 0; i < configObjects.length(); i++) {
                JSONObject o = configObjects.getJSONObject(i);
                parseObject(o, config);
            }
            isInited = isCorrect;
        } catch (Exception e) {
            isInited = false;
            e.printStackTrace();
        }
    }

    /**
     * A missing or unreadable key returns defaultValue but still marks the load incorrect. For
     * example, a node without "Z" gets z = 0, and isInited ends up false.
     */
    private int getInt(JSONObject o, String key, int defaultValue) {
        int result = defaultValue;
        try {
            result = o.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            isCorrect = false;
        }
        return result;
    }

    /**
     * Unlike getInt, a failure here only falls back to defaultValue and does not affect isCorrect.
     */
    private double getDouble(JSONObject o, String key, double defaultValue) {
        double result = defaultValue;
        try {
            result = o.getDouble(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private int getInt(JSONObject o, int defaultValue) {
        return getInt(o, "VALUE", defaultValue);
    }

    /**
     * Dispatches on the entry's "NAME"; names not listed are ignored. Scalar settings read their
     * "VALUE" field, and collection names hand the whole object to their parser.
     */
    private void parseObject (JSONObject o, Config config) {
        if (o == null) {
            return;
        }
        String name = o.getString("NAME");
        if (name.equals("approximation_length")) {
            config.approximationQueueLength = getInt(o, 0);
            // Approximation is enabled only for a positive length. A value of 0, or a missing
            // value that defaults to 0, disables it.
            config.isPointsApproximationEnabled = (config.approximationQueueLength <= 0) ? false : true;
        } else if (name.equals("packet_analyze")) {
            config.isPacketAnalyzeEnabled = (getInt(o, 0) <= 0 ? false : true);
        } else if (name.equals("navigation")) {
            config.navigationEnabled = (getInt(o, 0) <= 0 ? false : true);
        } else if (name.equals("minimum_level")) {
            Config.parseMinimumLevel(config, o.getString("VALUE"));
        } else if (name.equals("external_point")) {
            Config.parseExternalPoint(config, o.getString("VALUE"));
        } else if (name.equals("nodes")) {
            parseNodes(o, config);
        } else if (name.equals("links")) {
            parseLinks(o, config);
        } else if (name.equals("points")) {
            parsePoints(o, config);
        } else if (name.equals("floors")) {
            parseFloors(o, config);
        } else if (name.equals("walls")) {
            parseWalls(o, config);
        } else if (name.equals("areas")) {
            parseAreas(o, config);
        } else if (name.equals("target_wlan")) {
            config.targetWlan = o.getString("VALUE");
        } else if (name.equals("target_wlan_channel")) {
            config.targetWlanChannel = getInt(o, -1);
        } else if (name.equals("online_check_ip")) {
            config.onlineCheckIp = o.getString("VALUE");
        } else if (name.equals("wifi_auth_endpoint")) {
            config.wifiAuthEndpoint = o.getString("VALUE");
        } else if (name.equals("wifi_type")) {
            config.wifiType = o.getString("VALUE");
        }
    }

    /**
     * Scales a server integer coordinate by coordinateMaxValue. For example, v = 2500 with a max
     * of 10000 gives 0.25. The cast keeps the division floating-point.
     */
    static public double convertCoordinate(int v, Config config) {
        return (double) v / config.coordinateMaxValue;
    }

    /**
     * Rebuilds nodes and the ID map together under the nodes lock. Clearing both also drops every
     * link attached to the old nodes, so a "links" entry must follow to restore connectivity.
     */
    private void parseNodes(JSONObject nodesObject, Config config) {
        synchronized (nodes) {
            nodes.clear();
            links.clear();
            JSONArray NODES = nodesObject.getJSONArray("VALUE");
            for (int i = 0; i < NODES.length(); i++){
                JSONObject o = NODES.getJSONObject(i);
                int id = getInt(o, "ID", 0);

                double xmin = convertCoordinate(getInt(o, "XMIN", 0), config);
                double xmax = convertCoordinate(getInt(o, "XMAX", 0), config);
                double ymin = convertCoordinate(getInt(o, "YMIN", 0), config);
                double ymax = convertCoordinate(getInt(o, "YMAX", 0), config);

                double z = getInt(o, "Z", 0);
                RouteNode r = new RouteNode(id, xmin, xmax, ymin, ymax, z);
                // Removing an equal node first makes a later duplicate replace the earlier one
                // instead of being ignored by add.
                if (nodes.contains(r)) {
                    nodes.remove(r);
                }
                boolean isAdd = nodes.add(r);
                // After the removal above, add succeeds, so the ID map always points at the node
                // now held in the set.
                if (isAdd) links.put(id, r);
            }
        }
    }

    /**
     * Replaces all walls. Coordinates are scaled like node bounds, while thickness is kept in raw
     * units with a default of 1.
     */
    private void parseWalls(JSONObject wallsObject, Config config) {
        synchronized (walls) {
            walls.clear();
            JSONArray WALLS = wallsObject.getJSONArray("VALUE");
            for (int i = 0; i < WALLS.length(); i++){
                JSONObject o = WALLS.getJSONObject(i);
                int id = getInt(o, "ID", 0);
                double xmin = convertCoordinate(getInt(o, "xmin", 0), config);
                double xmax = convertCoordinate(getInt(o, "xmax", 0), config);
                double ymin = convertCoordinate(getInt(o, "ymin", 0), config);
                double ymax = convertCoordinate(getInt(o, "ymax", 0), config);
                int thickness = getInt(o, "thickness", 1);
                String type = o.getString("type");
                // A null type falls back to "wall".
                if (type == null) {
                    type = "wall";
                }
                // The key is read exactly as "singnal_loss"; it is required like every other
                // getInt field.
                int loss = getInt(o, "singnal_loss", 0);
                Wall w = new Wall(id, loss, xmin, xmax, ymin, ymax, thickness, type);
                if (walls.contains(w)) {
                    walls.remove(w);
                }
                walls.add(w);
            }
        }
    }

    /**
     * Each area has a polygon, an optional centre point, optional linked nodes resolved through
     * the ID map, and a type. Because isHole and isFrontier go through getInt, an area missing
     * either fails the whole load.
     */
    private void parseAreas(JSONObject areasObject, Config config) {
        synchronized (areas) {
            areas.clear();
            JSONArray AREAS = areasObject.getJSONArray("VALUE");
            for (int i = 0; i < AREAS.length(); i++){
                JSONObject areaJson = AREAS.getJSONObject(i);
                int id = getInt(areaJson, "ID", 0);
                String name = areaJson.getString("Name");
                double z = getInt(areaJson, "Z", 1);
                ArrayList<IRPoint> vertices = new ArrayList<>();
                JSONArray pointsArray = areaJson.getJSONArray("Poly");
                for (int j = 0; j < pointsArray.length(); j++) {
                    JSONArray pointArray = pointsArray.getJSONArray(j);
                    // Vertices that are not exactly [x, y] pairs are logged and dropped; the area
                    // keeps its other vertices.
                    if (pointArray.length() == 2) {
                        double x = convertCoordinate(pointArray.getInt(0), config);
                        double y = convertCoordinate(pointArray.getInt(1), config);
                        IRPoint area = new IRPoint(x, y, z);
                        vertices.add(area);
                    } else {
                        Log.println(0, "wrong area points area = " + id);
                    }
                }

                JSONArray nodesArray = areaJson.getJSONArray("nodes");
                ArrayList<IRPoint> centerVertices = null;
                // The centre list stays null unless both X and Y are present and non-null.
                if (!areaJson.isNull("X") && !areaJson.isNull("Y")) {
                    centerVertices = new ArrayList<>();
                    double x = convertCoordinate(getInt(areaJson, "X", 0), config);
                    double y = convertCoordinate(getInt(areaJson, "Y", 0), config);
                    IRPoint area = new IRPoint(x, y, z);
                    centerVertices.add(area);
                }

                ArrayList<RouteNode> linkedNodes = null;
                if (nodesArray.length() > 0) {
                    linkedNodes = new ArrayList<>();
                    for (int k = 0; k < nodesArray.length(); k++) {
                        // Node IDs arrive as strings; a non-numeric one throws from parseInt and,
                        // via readJsonStream, fails the load.
                        String linkedNodeId = nodesArray.getString(k);
                        int nodeId = Integer.parseInt(linkedNodeId);
                        // IDs not in the current node map are dropped silently, and linkedNodes
                        // stays null when the array is empty.
                        RouteNode linkedNode = links.get(nodeId);
                        if (linkedNode != null) {
                            linkedNodes.add(linkedNode);
                        }
                    }
                }
                boolean isHole = (getInt(areaJson, "isHole", 0) == 1) ? true : false;
                Area.TYPE type;
                // Frontier takes precedence: an area marked both frontier and hole becomes
                // FRONTIER.
                if ((getInt(areaJson, "isFrontier", 0) == 1)) type = Area.TYPE.FRONTIER;
                    else if (isHole) type = Area.TYPE.HOLE; else type = Area.TYPE.REGULAR;
                Area area = new Area(id, name, z, vertices, linkedNodes, centerVertices, type);
                areas.add(area);
            }
        }
    }

    /**
     * Recomputes every link's length; each link is reached from both end nodes, so it is
     * recalculated twice.
     */
    private void recalculateLinksLength () {
        synchronized (nodes) {
            for (RouteNode n: nodes) {
                for (RouteNodeLink l: n.neighbors) {
                    l.recalculateLength();
                }
            }
        }
    }

    /**
     * Adds links onto the nodes already parsed; it does not clear old links itself and relies on
     * parseNodes having rebuilt the nodes.
     */
    private void parseLinks(JSONObject linksObject, Config config) {
        synchronized (nodes) {
            JSONArray LINKS = linksObject.getJSONArray("VALUE");
            for (int i = 0; i < LINKS.length(); i++) {
                JSONObject o = LINKS.getJSONObject(i);
                int node1 = getInt(o, "NODE1", 0);
                int node2 = getInt(o, "NODE2", 0);
                double l = convertCoordinate(getInt(o, "L", 0), config);
                // Self-links are rejected, because a node linked to itself would break the walk in
                // makeMonitorPointsLinks.
                if (node1 == node2) {
                    Log.println(0, "Wrong link detected!(" + node1 + "," + node2 + ")");
                    continue;
                }
                // Links naming an unknown node ID are skipped with a log line.
                RouteNode n1 = links.get(node1);
                RouteNode n2 = links.get(node2);
                if (n1 == null || n2 == null) {
                    Log.println(0, "Can't find nodes for link (" + node1 + "," + node2 + ")");
                    continue;
                }
                // A zero or missing "L" is replaced by the distance between the two nodes as given
                // by distanceBetweenNodes.
                if (l == 0) {
                    l = RouteNodeLink.distanceBetweenNodes(config, n1, n2);
                }
                RouteNodeLink link = new RouteNodeLink(n1, n2, l);
                try {
                    // Intermediate points are optional; a JSON error here is printed but the link
                    // is still added without them.
                    JSONArray LINKS_points = o.getJSONArray("points");
                    if (LINKS_points != null && LINKS_points.length() > 0) {
                        for (int j = 0; j < LINKS_points.length(); j++) {
                            JSONObject p = LINKS_points.getJSONObject(j);
                            double x = convertCoordinate(getInt(p, "X", 0), config);
                            double y = convertCoordinate(getInt(p, "Y", 0), config);
                            double z = getInt(p, "Z", 0);
                            IRPoint point = new IRPoint(x, y, z);
                            link.addIntermediatePoint(point);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The same link object goes to both nodes, so the graph can be walked from either
                // end.
                n1.addNeighbor(link);
                n2.addNeighbor(link);
            }
        }
    }

    /**
     * Replaces all monitor points. WEIGHT uses getDouble, so it may be absent and default to 1
     * without failing the load, while "enable" is required and any nonzero value means enabled.
     */
    private void parsePoints(JSONObject pointsObject, Config config) throws JSONException {
        synchronized (mPoints) {
            mPoints.clear();
            JSONArray POINTS = pointsObject.getJSONArray("VALUE");
            for (int i = 0; i < POINTS.length(); i++) {
                JSONObject o = POINTS.getJSONObject(i);
                double x = convertCoordinate(getInt(o, "X", 0), config);
                double y = convertCoordinate(getInt(o, "Y", 0), config);
                double z = getInt(o, "Z", 0);
                double w = getDouble(o, "WEIGHT", 1);
                int s = getInt(o, "STATE", 0);
                int enable = getInt(o, "enable", 1);
                String address = o.getString("IP");
                MonitorPoint r = new MonitorPoint(address, x, y, z, w);
                r.setServerState(s, enable != 0);
                mPoints.put(address, r);
            }
        }
    }

    /**
     * Fills config.floors, keyed by floor number, so entries with the same n_floor collapse into
     * one. For example, floors 0, 1, 1 give absoluteBuildingFloors = 2.
     */
    private void parseFloors(JSONObject floorsObject, Config config) throws JSONException {
        JSONArray FLOORS = floorsObject.getJSONArray("VALUE");
        config.floors.clear();
        // An empty list returns early and leaves absoluteBuildingFloors at its previous value.
        if (FLOORS == null || FLOORS.length() < 1) {
            config.floors.clear();
            return;
        }
        for (int i = 0; i < FLOORS.length(); i++){
            JSONObject o = FLOORS.getJSONObject(i);
            Config.Floor floor = config.new Floor();
            floor.floorNumber = getInt(o, "n_floor", 0);
            floor.floorPlanUrl = o.getString("plan_url");
            floor.floorName = o.getString("name");
            if (floor.floorName == null) {
                floor.floorName = "";
            }
            floor.length = (float) o.getDouble("length");
            floor.width = (float) o.getDouble("width");
            floor.height = (float) o.getDouble("floorDistance");

            config.floors.put(floor.floorNumber, floor);
        }
        config.absoluteBuildingFloors = config.floors.size();
    }

    @Override
    public int size() {
        synchronized (mPoints) {
            return mPoints.size();
        }
    }

    /**
     * Reloads from the global config's apiServerHost and always asks for monitor links to be
     * rebuilt.
     */
    @Override
    public boolean updateCollection() {
        return getConfig(Config.getConfig().apiServerHost, true);
    }

    @Override
    public MonitorPoint getPointByAddress(String address) {
        synchronized (mPoints) {
            return mPoints.get(address);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while a reload replaces the map;
     * the other getters below follow the same pattern.
     */
    @Override
    public Set<String> getPointsAddresses () {
        synchronized (mPoints) {
            return new HashSet<String>(mPoints.keySet());
        }
    }

    @Override
    public Set<RouteNode> getNodes() {
        synchronized (nodes) {
            return new HashSet<RouteNode>(nodes);
        }
    }

    @Override
    public Set<Wall> getWalls() {
        synchronized (walls) {
            return new HashSet<Wall>(walls);
        }
    }

    public Set<Area> getAreas() {
       synchronized (areas) {
            return new HashSet<Area>(areas);
       }
    }
}
