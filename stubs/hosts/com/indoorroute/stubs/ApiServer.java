// Stand-in for the project's API server (HTTPS, /api_v1/...), on loopback only. It answers from the object data
// in stubs/data/api/<objectID>/ and keeps what it is sent: positions (putData, setPos), monitor states (updateState),
// pushes served and retired (getPushes, apns/sample_push, commitPush), device registrations (deviceRegistration),
// the app's push tokens per device (registerAPNS),
// favourites, comments and messages with their photos (favorites, sendComment, complaint, photo), bookmarks with their photos
// (marker: a POST answers the bookmark's link, a GET on that link its JSON); it lists the goods,
// their comments and the actions/events of goods.json, comments.json, actions.json and messages.json (getGoodsList,
// getGoodsInfo, getComments, getActionsList, complaint), their images as solid placeholders (/wk/...). It gives back the newest position of a MAC, or of all (getPosition, getAllStantions),
// keeps each device's friends per network (putFriends), and answers which of them use the app (getFriends) and where their devices are (getFriendsPosition),
// gives a push's content by its push_id (pushData: its entry in pushes.json and, for an action or event, that item of
// actions.json) and serves each floor's plan_url as a TileJSON whose tiles it cuts from the plan image <objectID>/floors/<n>.png,
// and the areas' audio guide files <objectID>/media/<areaID>.mp3, listed by getAreasMedia.
// It finds the objects of a group near a location (findObject, from each object's object.json) and serves the
// app's web pages (stubs/data/api/pages). The certificate is made at first start with keytool into the work dir
// (server.p12; clients trust it through trust.p12).
package com.indoorroute.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.codec.binary.Hex;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiServer {
    static final String PASS = "changeit";
    /** Config sections in the order the parser needs them (floors before nodes, nodes before links and areas). */
    static final List<String> ORDER = Arrays.asList("floors", "nodes", "links", "areas");

    final File data, work;
    final String secret = System.getProperty("indoorroute.secret", "YOUR_SECRET");
    HttpsServer server;
    public final Map<String, List<JSONObject>> positions = new HashMap<>();
    public final Map<String, Map<String, Boolean>> monitorStates = new HashMap<>();
    public final Map<String, List<JSONObject>> pushes = new HashMap<>();
    public final List<String> sentPushes = new ArrayList<>();

    public ApiServer(File data, File work) {
        this.data = data;
        this.work = work;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        verbose = true;
        new ApiServer(new File(args.length > 1 ? args[1] : "stubs/data/api"), new File(args.length > 2 ? args[2] : "target/stubs")).start(port);
        System.out.println("API server stand-in on https://127.0.0.1:" + port);
    }

    /** Makes the key pair and the client trust store once, with keytool of the running JDK. */
    public static File makeCertificate(File work) throws Exception {
        File ks = new File(work, "server.p12"), trust = new File(work, "trust.p12"), cert = new File(work, "server.crt");
        if (ks.exists() && trust.exists())
            return ks;
        work.mkdirs();
        ks.delete();
        trust.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", PASS);
        run(keytool, "-exportcert", "-rfc", "-alias", "api", "-keystore", ks.getPath(), "-storepass", PASS, "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "api", "-file", cert.getPath(),
                "-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASS);
        return ks;
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0)
            throw new IOException(String.join(" ", cmd) + ": " + out);
    }

    public ApiServer start(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(makeCertificate(work))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api_v1/", this::handle);
        server.createContext("/wk/api_v1/", this::handle);
        server.createContext("/wk/", this::image);
        server.createContext("/", this::page);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        return query(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        return q;
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, code == 304 ? -1 : b.length);
        if (code != 304)
            ex.getResponseBody().write(b);
        ex.close();
    }

    static void reply(HttpExchange ex, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String op = ex.getRequestURI().getPath().replaceFirst("^(/wk)?/api_v1/", "");
            Map<String, String> q = query(ex);
            String id = q.get("id");
            byte[] body = ex.getRequestBody().readAllBytes();
            log(ex.getRequestMethod() + " " + ex.getRequestURI() + (body.length > 0 ? " (" + body.length + " bytes)" : ""));
            switch (op) {
                case "getConfig": getConfig(ex, id); return;
                case "putData": reply(ex, 200, putData(id, body) + "\n"); return;
                case "updateState": reply(ex, 200, updateState(id, new String(body, StandardCharsets.UTF_8)) + "\n"); return;
                case "setPos": reply(ex, 200, setPos(id, q) + "\n"); return;
                case "getPushes": reply(ex, 200, new JSONArray(pending(id)).toString()); return;
                case "apns/sample_push": reply(ex, 200, samplePush(q)); return;
                case "commitPush": reply(ex, 200, new JSONObject().put("result", commitPush(id, q.get("apn_id"), q.get("push_id"))).toString()); return;
                case "registerAPNS": registerAPNS(ex, q); return;
                case "pushData": pushData(ex, q); return;
                case "findObject": reply(ex, 200, findObject(q).toString()); return;
                case "deviceRegistration": deviceRegistration(ex, new String(body, StandardCharsets.UTF_8)); return;
                case "getPosition": case "getAllStantions": case "getFriendsPosition": stations(ex, op, id, q); return;
                case "putFriends": case "getFriends": friends(ex, op, id, q, body); return;
                case "getGoodsList": case "getGoodsInfo": case "favorites": case "getComments": case "sendComment":
                case "getActionsList": case "complaint": content(ex, op, q, body); return;
                case "photo": byte[] photo = photos.get(id + "/" + q.get("n")); // a message's photo, as the list loads it
                    ex.sendResponseHeaders(photo == null ? 404 : 200, photo == null ? -1 : photo.length);
                    if (photo != null)
                        ex.getResponseBody().write(photo);
                    ex.close();
                    return;
                case "marker": marker(ex, q, body); return;
                case "getAreasMedia": areasMedia(ex, id, q.get("prop")); return;
                default: reply(ex, 404, "unknown call " + op + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, e + "\n");
        }
    }

    /** Basic "<oid>:" + base64(hex(HMAC-SHA1(key = hex(md5(secret)), oid))), as the clients sign. */
    boolean signed(HttpExchange ex, String id) {
        String key = Hex.encodeHexString(DigestUtils.md5(secret));
        String sig = Hex.encodeHexString(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, key.getBytes()).hmac(id));
        String want = "Basic " + Base64.encodeBase64String((id + ":" + Base64.encodeBase64String(sig.getBytes())).getBytes());
        return want.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    /** False, having answered 404 for an unknown object or 401 for a request not signed for it. */
    boolean allowed(HttpExchange ex, String id) throws IOException {
        if (id == null || !new File(data, id + "/object.json").isFile()) {
            reply(ex, 404, "no object " + id + "\n");
            return false;
        }
        if (!signed(ex, id)) {
            reply(ex, 401, "bad signature\n");
            return false;
        }
        return true;
    }

    void getConfig(HttpExchange ex, String id) throws IOException {
        File f = new File(data, id + "/config.json");
        if (id == null || !f.isFile()) {
            reply(ex, 404, "no object " + id + "\n");
            return;
        }
        if (!signed(ex, id)) {
            reply(ex, 401, "bad signature\n");
            return;
        }
        long modified = f.lastModified() / 1000 * 1000;
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified), java.time.ZoneOffset.UTC)));
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
            reply(ex, 304, "");
            return;
        }
        JSONObject sections = new JSONObject(Files.readString(f.toPath()));
        List<String> names = new ArrayList<>(new TreeMap<>(sections.toMap()).keySet());
        names.sort((a, b) -> Integer.compare(rank(a), rank(b)));
        JSONArray out = new JSONArray();
        for (String n : names)
            out.put(new JSONObject().put("NAME", n).put("VALUE", sections.get(n)));
        reply(ex, 200, out.toString());
    }

    static int rank(String name) {
        int i = ORDER.indexOf(name);
        return i < 0 ? ORDER.size() : i;
    }

    /** getAreasMedia: the areas that have a media file of kind prop, <objectID>/media/<areaID>.<prop>, each with its address here. */
    void areasMedia(HttpExchange ex, String id, String prop) throws IOException {
        if (!allowed(ex, id))
            return;
        File[] files = new File(data, id + "/media").listFiles();
        JSONArray out = new JSONArray();
        for (File f : files == null ? new File[0] : files)
            if (prop != null && f.getName().matches("\\d+\\." + java.util.regex.Pattern.quote(prop)))
                out.put(new JSONObject().put("ID", f.getName().substring(0, f.getName().indexOf('.')))
                        .put("value", "https://" + ex.getRequestHeaders().getFirst("Host") + "/" + id + "/media/" + f.getName()));
        reply(ex, 200, out.toString());
    }

    /** An area's media file, <objectID>/media/<name>, as getAreasMedia gives its address. */
    boolean media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File f = new File(data, path);
        if (!path.matches("/[\\w-]+/media/\\d+\\.\\w+") || !f.isFile())
            return false;
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        reply(ex, path.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream", Files.readAllBytes(f.toPath()));
        return true;
    }

    /** 24-byte little-endian records: MAC(6) x,y(u16 of 10000) z(i16) r(u16) quality accurate time(i64). */
    synchronized int putData(String id, byte[] body) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        int n = body.length / 24;
        for (int i = 0; i < n; i++) {
            StringBuilder mac = new StringBuilder();
            for (int k = 0; k < 6; k++)
                mac.append(k > 0 ? ":" : "").append(String.format("%02x", b.get() & 0xff));
            JSONObject p = new JSONObject().put("mac", mac.toString()).put("x", b.getShort() & 0xffff).put("y", b.getShort() & 0xffff)
                    .put("z", b.getShort()).put("r", b.getShort() & 0xffff).put("quality", b.get()).put("accurate", b.get())
                    .put("time", b.getLong());
            positions.computeIfAbsent(id, k -> new ArrayList<>()).add(p);
            save(id, "positions.jsonl", p + "\n", true);
        }
        return n;
    }

    /** One position (x, y, r in 0..10000) sent as query parameters, as the test mode (-T with -d) sends it. */
    synchronized int setPos(String id, Map<String, String> q) throws IOException {
        JSONObject p = new JSONObject().put("mac", q.get("mac")).put("time", System.currentTimeMillis());
        for (String k : new String[] {"x", "y", "z", "r"})
            p.put(k, Integer.parseInt(q.get(k)));
        positions.computeIfAbsent(id, k -> new ArrayList<>()).add(p);
        save(id, "positions.jsonl", p + "\n", true);
        return 1;
    }

    synchronized int updateState(String id, String body) throws IOException {
        Map<String, Boolean> states = monitorStates.computeIfAbsent(id, k -> new TreeMap<>());
        int n = 0;
        for (String line : body.split("[\r\n]+")) {
            String[] t = line.trim().split(" ");
            if (t.length == 2) {
                states.put(t[0], Boolean.parseBoolean(t[1]));
                n++;
            }
        }
        save(id, "monitors.json", new JSONObject(states).toString(), false);
        return n;
    }

    /** Pushes waiting for an object: those put here, else the ones of stubs/data/api/<id>/pushes.json. */
    public synchronized List<JSONObject> pending(String id) throws IOException {
        if (!pushes.containsKey(id)) {
            List<JSONObject> list = new ArrayList<>();
            File f = new File(data, id + "/pushes.json");
            if (f.isFile())
                for (Object o : new JSONArray(Files.readString(f.toPath())))
                    list.add((JSONObject) o);
            pushes.put(id, list);
        }
        return pushes.get(id);
    }

    /** The push gateway's answer: "true" when a waiting push has this token and text. */
    synchronized String samplePush(Map<String, String> q) throws IOException {
        boolean known = false;
        for (List<JSONObject> list : pushes.values())
            for (JSONObject p : list)
                known |= p.getString("token").equals(q.get("token")) && p.getString("text").equals(q.get("text"));
        if (known)
            sentPushes.add(q.get("os") + " " + q.get("token") + " " + q.get("text"));
        return new JSONObject().put("production", new JSONObject().put("result", String.valueOf(known))).toString();
    }

    synchronized boolean commitPush(String id, String apnId, String pushId) throws IOException {
        boolean removed = pending(id).removeIf(p -> p.getString("apn_id").equals(apnId) && p.getString("push_id").equals(pushId));
        if (removed)
            save(id, "pushes-retired.txt", apnId + " " + pushId + "\n", true);
        return removed;
    }

    /** Device tokens per object and device (uuid), each one sent in order. */
    public final Map<String, List<String>> deviceTokens = new HashMap<>();

    /** The app's push registration: keeps the device's token (device_token) for its object and uuid. */
    synchronized void registerAPNS(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("id"), uuid = q.get("uuid"), token = q.get("device_token");
        if (id == null || !new File(data, id + "/object.json").isFile() || uuid == null || token == null || token.isEmpty()) {
            reply(ex, 400, "no object, uuid or token\n");
            return;
        }
        deviceTokens.computeIfAbsent(id + "/" + uuid, k -> new ArrayList<>()).add(token);
        save(id, "tokens.txt", uuid + " " + q.get("os") + " " + token + "\n", true);
        reply(ex, 200, "");
    }

    /** A push of pushes.json by its push_id, signed like getConfig: one with an action_id is that item of actions.json (its type, descr and image), else its own type (text by default) with its text. */
    synchronized void pushData(HttpExchange ex, Map<String, String> q) throws IOException {
        String id = q.get("id");
        if (!allowed(ex, id))
            return;
        for (JSONObject p : list(id, "pushes.json"))
            if (p.getString("push_id").equals(q.get("push_id"))) {
                if (!p.has("action_id")) {
                    reply(ex, 200, new JSONObject().put("type", p.optString("type", "text")).put("descr", p.getString("text")).toString());
                    return;
                }
                for (JSONObject a : list(id, "actions.json"))
                    if (a.getString("item_id").equals(p.getString("action_id"))) {
                        reply(ex, 200, new JSONObject().put("type", a.getString("type")).put("action_id", a.getInt("item_id")).put("descr", a.getString("descr"))
                                .put("image", "/wk/" + q.get("lang") + "/" + id + "/image/Actions/" + a.getString("item_id") + "/256").toString());
                        return;
                    }
            }
        reply(ex, 404, "no push " + q.get("push_id") + "\n");
    }

    /** Objects of group g (each folder's object.json); with a location, those whose radius (m) holds it, found when any does, else all of the group. */
    JSONObject findObject(Map<String, String> q) throws IOException {
        JSONArray near = new JSONArray(), all = new JSONArray();
        File[] dirs = data.listFiles();
        Arrays.sort(dirs);
        for (File d : dirs) {
            File f = new File(d, "object.json");
            if (!f.isFile())
                continue;
            JSONObject o = new JSONObject(Files.readString(f.toPath()));
            if (!o.getString("group").equals(q.get("g")))
                continue;
            JSONObject item = new JSONObject().put("ObjectID", d.getName()).put("ObjectName", o.getString("ObjectName"));
            all.put(item);
            if (q.containsKey("latitude") && Math.hypot((Double.parseDouble(q.get("latitude")) - o.getDouble("latitude")) * 111320,
                    (Double.parseDouble(q.get("longitude")) - o.getDouble("longitude")) * 111320 * Math.cos(Math.toRadians(o.getDouble("latitude")))) <= o.getDouble("radius"))
                near.put(item);
        }
        return new JSONObject().put("found", near.length() > 0).put("objects", near.length() > 0 ? near : all);
    }

    /** Devices registered, per object: each registration's uuid, in order. 201 for a new device, 200 for a known one. */
    public final Map<String, List<String>> registrations = new HashMap<>();

    synchronized void deviceRegistration(HttpExchange ex, String form) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String kv : form.split("&"))
            if (kv.indexOf('=') > 0)
                f.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
        String id = f.get("id"), uuid = f.get("uuid");
        if (id == null || !new File(data, id + "/object.json").isFile() || uuid == null) {
            reply(ex, 400, "no object or uuid\n");
            return;
        }
        if (!signed(ex, id)) {
            reply(ex, 401, "bad signature\n");
            return;
        }
        List<String> list = registrations.computeIfAbsent(id, k -> new ArrayList<>());
        boolean known = list.contains(uuid);
        list.add(uuid);
        save(id, "registrations.txt", uuid + " " + f.get("mac") + " room " + f.get("room") + "\n", true);
        reply(ex, known ? 200 : 201, "");
    }

    /** Goods per page of getGoodsList. */
    static final int PAGE = 4;
    /** Favourite goods ids per object and device; comments per object and goods id; messages per object and device. */
    public final Map<String, List<String>> favorites = new HashMap<>();
    public final Map<String, List<JSONObject>> comments = new HashMap<>(), messages = new HashMap<>();
    public final Map<String, byte[]> photos = new HashMap<>();

    /** The app's content calls, signed like getConfig: the catalog, favourites, comments, actions/events and messages. */
    synchronized void content(HttpExchange ex, String op, Map<String, String> q, byte[] raw) throws IOException {
        String body = new String(raw, StandardCharsets.UTF_8);
        Map<String, String> f = "favorites".equals(op) ? query(body) : q;
        String id = f.get("id"), uuid = f.get("uuid");
        if (!allowed(ex, id))
            return;
        List<String> favs = favorites.computeIfAbsent(id + "/" + uuid, k -> new ArrayList<>());
        switch (op) {
            case "getGoodsList": reply(ex, 200, goodsList(id, q, q.containsKey("uuid") ? favs : null).toString()); return;
            case "getGoodsInfo":
                for (JSONObject g : list(id, "goods.json"))
                    if (g.getString("item_id").equals(q.get("goods_id"))) {
                        reply(ex, 200, new JSONArray().put(row(id, g).put("fav", favs.contains(q.get("goods_id")) ? 1 : 0)).toString());
                        return;
                    }
                reply(ex, 200, "[]");
                return;
            case "favorites":
                boolean add = "create".equals(f.get("mode"));
                favs.remove(f.get("goodsId"));
                if (add)
                    favs.add(f.get("goodsId"));
                reply(ex, add ? 201 : 202, "");
                return;
            case "getComments": reply(ex, 200, new JSONArray(comments(id, q.get("itemId"))).toString()); return;
            case "sendComment":
                List<JSONObject> list = comments(id, q.get("itemId"));
                for (JSONObject c : list)
                    if (c.optString("socialId").equals(q.get("socialId")) && c.getString("comment").equals(body)) {
                        reply(ex, 429, "duplicate\n");
                        return;
                    }
                list.add(new JSONObject().put("date_t", String.valueOf(System.currentTimeMillis() / 1000)).put("author", q.get("author"))
                        .put("comment", body).put("rating", q.get("rating")).put("social", q.get("social")).put("socialId", q.get("socialId")).put("status", "new"));
                reply(ex, 201, "");
                return;
            case "getActionsList":
                JSONArray actions = new JSONArray();
                for (JSONObject a : list(id, "actions.json"))
                    if (q.get("q") == null || (a.getString("text") + " " + a.optString("descr")).toLowerCase().contains(q.get("q").toLowerCase()))
                        actions.put(new JSONObject(a.toString()).put("ID", a.getString("item_id")));
                reply(ex, 200, actions.toString());
                return;
            default: // complaint: the device's thread, opened by the object's greeting; a POST adds the message of the query
                List<JSONObject> thread = messages.computeIfAbsent(id + "/" + uuid, k -> new ArrayList<>());
                if (thread.isEmpty())
                    for (JSONObject m : list(id, "messages.json"))
                        thread.add(new JSONObject(m.toString()).put("id", thread.size() + 1).put("created_t", String.valueOf(System.currentTimeMillis() / 1000)));
                if ("POST".equals(ex.getRequestMethod())) {
                    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), all = new String(raw, StandardCharsets.ISO_8859_1), photo = "null";
                    if (type.startsWith("multipart/") && all.contains("name=\"photo\"")) { // the photo part's bytes, served back by "photo"
                        String part = all.substring(all.indexOf("name=\"photo\""));
                        part = part.substring(part.indexOf("\r\n\r\n") + 4, part.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9)));
                        photos.put(id + "/" + (thread.size() + 1), part.getBytes(StandardCharsets.ISO_8859_1));
                        photo = "/wk/api_v1/photo?id=" + id + "&n=" + (thread.size() + 1);
                    }
                    thread.add(new JSONObject().put("id", thread.size() + 1).put("message", q.get("message")).put("isAdmin", 0).put("photo", photo)
                            .put("firstName", q.get("firstName")).put("lastName", q.get("lastName")).put("created_t", String.valueOf(System.currentTimeMillis() / 1000)));
                    save(id, "messages.txt", uuid + " " + q.get("message") + "\n", true);
                    reply(ex, 201, "");
                } else
                    reply(ex, 200, new JSONArray(thread).toString());
        }
    }

    /** The app's bookmark scheme: a bookmark's link is <scheme>://<this host>/api_v1/marker?id=<objectID>&n=<n>. */
    static final String BOOKMARK_SCHEME = "irbookmark";
    /** Bookmarks sent, per object, in order: the n of a link is its place here, from 1. */
    public final Map<String, List<JSONObject>> markers = new HashMap<>();

    /** marker: a POST (signed) keeps a bookmark, x, y, z, t, descr and names of its query, its photo a multipart part (served by "photo") or a
     * link in the form, and answers its link; a GET on the link (the app adds fromApp=1) answers the bookmark's JSON, 404 for none. */
    synchronized void marker(HttpExchange ex, Map<String, String> q, byte[] raw) throws IOException {
        String id = q.get("id");
        List<JSONObject> kept = markers.computeIfAbsent(id, k -> new ArrayList<>());
        if ("GET".equals(ex.getRequestMethod())) {
            int n = q.getOrDefault("n", "").matches("\\d{1,9}") ? Integer.parseInt(q.get("n")) : 0;
            reply(ex, n < 1 || n > kept.size() ? 404 : 200, n < 1 || n > kept.size() ? "no bookmark\n" : kept.get(n - 1).toString());
            return;
        }
        if (!allowed(ex, id))
            return;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), all = new String(raw, StandardCharsets.ISO_8859_1);
        String photo = type.startsWith("multipart/") ? null : query(new String(raw, StandardCharsets.UTF_8)).get("photo");
        if (type.startsWith("multipart/") && all.contains("name=\"photo\"")) { // the photo file's bytes
            String part = all.substring(all.indexOf("name=\"photo\""));
            part = part.substring(part.indexOf("\r\n\r\n") + 4, part.indexOf("\r\n--" + type.substring(type.indexOf("boundary=") + 9)));
            photos.put(id + "/marker" + (kept.size() + 1), part.getBytes(StandardCharsets.ISO_8859_1));
            photo = "/wk/api_v1/photo?id=" + id + "&n=marker" + (kept.size() + 1);
        }
        JSONObject m = new JSONObject().put("x", Double.parseDouble(q.get("x"))).put("y", Double.parseDouble(q.get("y"))).put("z", Double.parseDouble(q.get("z")))
                .put("t", Long.parseLong(q.getOrDefault("t", String.valueOf(System.currentTimeMillis())))).put("descr", q.getOrDefault("descr", ""))
                .put("firstName", q.get("firstName")).put("lastName", q.get("lastName")).put("uuid", q.get("uuid"));
        if (photo != null)
            m.put("photo", photo);
        kept.add(m);
        save(id, "markers.jsonl", m + "\n", true);
        reply(ex, 201, BOOKMARK_SCHEME + "://" + ex.getRequestHeaders().getFirst("Host") + "/api_v1/marker?id=" + id + "&n=" + kept.size());
    }

    List<JSONObject> list(String id, String name) throws IOException {
        List<JSONObject> out = new ArrayList<>();
        File file = new File(data, id + "/" + name);
        if (file.isFile())
            for (Object o : new JSONArray(Files.readString(file.toPath())))
                out.add((JSONObject) o);
        return out;
    }

    /** A goods item as the list and the item page read it: ID, has_childs, and the rating of its comments. */
    JSONObject row(String id, JSONObject g) throws IOException {
        int children = 0;
        for (JSONObject c : list(id, "goods.json"))
            children += c.optString("parent", "0").equals(g.getString("item_id")) ? 1 : 0;
        float sum = 0;
        List<JSONObject> said = comments(id, g.getString("item_id"));
        for (JSONObject c : said)
            sum += Float.parseFloat(c.getString("rating"));
        return new JSONObject(g.toString()).put("ID", g.getString("item_id")).put("has_childs", String.valueOf(children))
                .put("n_reviews", String.valueOf(said.size())).put("avg_rating", String.valueOf(said.isEmpty() ? 0 : sum / said.size()));
    }

    /** One category (cat, root by default), the favourites (uuid), or a search (q; qt=tag or area), sorted by s, PAGE items from start-index. */
    JSONObject goodsList(String id, Map<String, String> q, List<String> favs) throws IOException {
        String cat = q.getOrDefault("cat", "0"), text = q.get("q"), qt = q.getOrDefault("qt", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject g : list(id, "goods.json")) {
            boolean in = text != null ? (qt.equals("tag") ? Arrays.asList(g.optString("tags").split(",")).contains(text)
                    : qt.equals("area") ? g.optString("area").equals(text) // the map area (config.json) the item stands in
                    : (g.getString("name") + " " + g.optString("short_descr") + " " + g.optString("descr")).toLowerCase().contains(text.toLowerCase()))
                    : favs != null && !q.containsKey("cat") || g.optString("parent", "0").equals(cat);
            if (in && (favs == null || favs.contains(g.getString("item_id"))))
                found.add(row(id, g));
        }
        String sort = q.getOrDefault("s", "pos");
        found.sort(sort.equals("name") ? (a, b) -> a.getString("name").compareToIgnoreCase(b.getString("name"))
                : (a, b) -> Integer.compare(a.getInt("pos"), b.getInt("pos")));
        int start = Integer.parseInt(q.getOrDefault("start-index", "0"));
        return new JSONObject().put("category_id", cat).put("sort", sort).put("start-index", start).put("max-results", PAGE)
                .put("goods", new JSONArray(found.subList(Math.min(start, found.size()), Math.min(start + PAGE, found.size()))));
    }

    /** /wk/<lang>/<objectID>/image/<Goods|Actions>/<item_id>/<size>: a placeholder of an item of goods.json or actions.json, one solid square whose colour tells items apart. */
    void image(HttpExchange ex) throws IOException {
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        String[] p = ex.getRequestURI().getPath().split("/");
        boolean known = false;
        if (p.length == 8 && p[4].equals("image") && p[7].matches("\\d{1,4}"))
            for (JSONObject item : list(p[3], p[5].equals("Goods") ? "goods.json" : "actions.json"))
                known |= item.getString("item_id").equals(p[6]);
        if (!known) {
            reply(ex, 404, "no image\n");
            return;
        }
        int size = Math.max(1, Math.min(1024, Integer.parseInt(p[7])));
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(java.awt.Color.getHSBColor(p[6].hashCode() * 0.618034f % 1, 0.5f, 0.85f));
        g.fillRect(0, 0, size, size);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        reply(ex, "image/png", png.toByteArray());
    }

    /** An item's comments: those of stubs/data/api/<id>/comments.json, then the ones sent here. */
    List<JSONObject> comments(String id, String item) throws IOException {
        if (!comments.containsKey(id + "/" + item)) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : list(id, "comments.json"))
                if (c.getString("item_id").equals(item))
                    list.add(c);
            comments.put(id + "/" + item, list);
        }
        return comments.get(id + "/" + item);
    }

    /** Newest position of each MAC put for an object; getPosition: that of q's mac (404 without one), getAllStantions: all, or those of floor loc;
     *  getFriendsPosition: those of the devices of q's mac's friends (as getFriends finds them), each with the friend's network and id (SocN, SocID). */
    synchronized void stations(HttpExchange ex, String op, String id, Map<String, String> q) throws IOException {
        Map<String, JSONObject> last = new TreeMap<>(), friends = new HashMap<>();
        for (JSONObject p : positions.getOrDefault(id, new ArrayList<>()))
            if (!last.containsKey(p.getString("mac").toLowerCase()) || last.get(p.getString("mac").toLowerCase()).getLong("time") <= p.getLong("time"))
                last.put(p.getString("mac").toLowerCase(), p);
        if ("getFriendsPosition".equals(op))
            for (Object f : friendsOf(q.get("mac")))
                friends.put(((JSONObject) f).getString("uuid").toLowerCase(), (JSONObject) f);
        JSONArray out = new JSONArray();
        for (JSONObject p : last.values()) {
            JSONObject friend = friends.get(p.getString("mac").toLowerCase());
            if ("getFriendsPosition".equals(op) ? friend != null : "getPosition".equals(op) ? p.getString("mac").equalsIgnoreCase(q.get("mac")) : !q.containsKey("loc") || q.get("loc").equals(p.get("z") + ""))
                out.put(new JSONObject().put("MAC", p.getString("mac")).put("X", p.get("x") + "").put("Y", p.get("y") + "").put("R", p.get("r") + "")
                        .put("XR", p.get("x") + "").put("YR", p.get("y") + "").put("Z", p.get("z") + "").put("QUALITY", p.optInt("quality") + "")
                        .put("ACCURATE", p.optInt("accurate", 1) + "").put("SERVER_TIME", p.get("time") + "")
                        .put("SocN", friend == null ? null : friend.get("socName")).put("SocID", friend == null ? null : friend.get("profile_id")));
        }
        reply(ex, out.length() == 0 && "getPosition".equals(op) ? 404 : 200, out.toString());
    }

    /** Each device's friends, by its uuid and network: the last putFriends body (social, uuid, me, friends) it sent. */
    public final Map<String, Map<String, JSONObject>> friendLists = new HashMap<>();

    /** putFriends (a JSON body) keeps the device's list of its network; getFriends answers friendsOf(q's uuid). Signed like getConfig. */
    synchronized void friends(HttpExchange ex, String op, String id, Map<String, String> q, byte[] body) throws IOException {
        if (!allowed(ex, id))
            return;
        if ("getFriends".equals(op)) {
            reply(ex, 200, friendsOf(q.get("uuid")).toString());
            return;
        }
        JSONObject list = new JSONObject(new String(body, StandardCharsets.UTF_8));
        friendLists.computeIfAbsent(list.getString("uuid").toLowerCase(), k -> new TreeMap<>()).put(list.getString("social"), list);
        save(id, "friends.jsonl", list + "\n", true);
        reply(ex, 201, "");
    }

    /** The friends in device uuid's lists whose own device has sent putFriends with them as me: {profile_id, socName, uuid of that device}. */
    synchronized JSONArray friendsOf(String uuid) {
        JSONArray out = new JSONArray();
        for (JSONObject mine : friendLists.getOrDefault(String.valueOf(uuid).toLowerCase(), new TreeMap<>()).values())
            for (Object f : mine.getJSONArray("friends"))
                for (Map<String, JSONObject> device : friendLists.values()) {
                    JSONObject theirs = device.get(mine.getString("social"));
                    String member = ((JSONObject) f).optString("id");
                    if (theirs != null && !member.isEmpty() && member.equals(theirs.getJSONObject("me").optString("id")))
                        out.put(new JSONObject().put("profile_id", member).put("socName", mine.getString("social")).put("uuid", theirs.getString("uuid")));
                }
        return out;
    }

    /** Tile zoom range: a floor's plan image spans the whole map world and is cut into 2^z by 2^z tiles. */
    static final int MIN_ZOOM = 1, MAX_ZOOM = 4;

    /** A floor of an object's config: its plan_url <base>.json is its TileJSON; <base>/z/x/y.png a tile cut from the plan image <base>.png. */
    boolean floor(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String[] p = path.split("/");
        File config = new File(data, p[0] + "/config.json");
        if (!path.contains("/floors/") || !config.isFile())
            return false;
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        for (Object o : new JSONObject(Files.readString(config.toPath())).getJSONArray("floors"))
            if (((JSONObject) o).getString("plan_url").equals(path)) {
                String base = path.substring(0, path.lastIndexOf('.'));
                reply(ex, 200, new JSONObject().put("name", ((JSONObject) o).getString("name")).put("tiles", new JSONArray().put(base + "/{z}/{x}/{y}.png"))
                        .put("minzoom", MIN_ZOOM).put("maxzoom", MAX_ZOOM).put("bounds", new JSONArray().put(-180).put(-85.0511).put(180).put(85.0511))
                        .put("center", new JSONArray().put(0).put(0).put(MIN_ZOOM)).toString());
                return true;
            }
        File plan = new File(data, path.replaceFirst("(/\\d+){2}/\\d+\\.png$", ".png"));
        boolean tile = path.matches(".*(/\\d{1,2}){3}\\.png");
        int n = tile ? 1 << Integer.parseInt(p[p.length - 3]) : 0, x = tile ? Integer.parseInt(p[p.length - 2]) : 0, y = tile ? Integer.parseInt(p[p.length - 1].replace(".png", "")) : 0;
        if (!tile || !plan.isFile() || n < 1 << MIN_ZOOM || n > 1 << MAX_ZOOM || x >= n || y >= n) {
            reply(ex, 404, "no floor plan " + path + "\n");
            return true;
        }
        java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(plan), cut = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int w = img.getWidth(), h = img.getHeight();
        cut.createGraphics().drawImage(img, 0, 0, 256, 256, x * w / n, y * h / n, (x + 1) * w / n, (y + 1) * h / n, null);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(cut, "png", png);
        reply(ex, "image/png", png.toByteArray());
        return true;
    }

    /** The web pages the app opens (agreement, about): stubs/data/api/pages/<name>. */
    void page(HttpExchange ex) throws IOException {
        if (floor(ex) || media(ex))
            return;
        File f = new File(data, "pages/" + new File(ex.getRequestURI().getPath()).getName());
        log(ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!f.isFile()) {
            reply(ex, 404, "no page\n");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(ex, 200, Files.readString(f.toPath()));
    }

    void save(String id, String name, String text, boolean append) throws IOException {
        File dir = new File(work, String.valueOf(id));
        dir.mkdirs();
        try (FileWriter w = new FileWriter(new File(dir, name), append)) {
            w.write(text);
        }
    }

    /** Requests are printed when started from main(). */
    public static boolean verbose;

    static void log(String s) {
        if (verbose)
            System.out.println("[api] " + s);
    }
}
