package com.zenrera.indoorroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.indoorroute.stubs.ApiServer;
import com.indoorroute.stubs.Monitors;
import com.indoorroute.stubs.MongoDb;
import com.indoorroute.stubs.RuckusApi;
import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.Document;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each job of Main, run as its own process against the stand-ins of stubs/ (API server, monitors, Ruckus, MongoDB). */
public class ServerJobsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static final String M55 = "00:11:22:33:44:55", MAA = "10:aa:bb:cc:dd:ee";
    static ApiServer api;
    static Monitors monitors;
    static RuckusApi ruckus;
    static MongoServer mongo;
    static File data, work;
    static String host;
    static int ruckusPort, mongoPort;
    static JSONObject readings;
    static final Map<Process, File> dirs = new HashMap<>();

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void startStandIns() throws Exception {
        data = tmp.newFolder("data");
        Path from = new File("stubs/data").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : files.collect(Collectors.toList()))
                Files.copy(p, data.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        work = tmp.newFolder("api");
        int port = freePort();
        api = new ApiServer(new File(data, "api"), work).start(port);
        host = "127.0.0.1:" + port;
        monitors = new Monitors(null).start(new File(data, "api/office/config.json"));
        readings = new JSONObject(new String(Files.readAllBytes(new File(data, "monitors/readings.json").toPath())));
        ruckus = new RuckusApi(new File(data, "ruckus")).start(ruckusPort = freePort());
        mongo = MongoDb.start(mongoPort = freePort());
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        api.stop();
        monitors.stop();
        ruckus.stop();
        mongo.shutdown();
    }

    /** Starts Main in its own directory (also its user.home, where H2 keeps its database), host and object first. */
    static Process main(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + dir, "-Djavax.net.ssl.trustStore=" + new File(work, "trust.p12"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-cp", Stream.of(System.getProperty("java.class.path")
                        .split(File.pathSeparator)).map(e -> new File(e).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator)),
                "com.zenrera.indoorroute.Main", host, "office"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        dirs.put(p, dir);
        return p;
    }

    @After
    public void endProcesses() {
        for (Process p : dirs.keySet())
            p.destroyForcibly();
    }

    /** Sends the signal, checks that the process ends, and gives its output. */
    static String stop(Process p, String signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, String.valueOf(p.pid())).start().waitFor();
        return exit(p);
    }

    static String exit(Process p) throws Exception {
        boolean ended = p.waitFor(20, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue("process did not end", ended);
        return log(p);
    }

    static String log(Process p) throws Exception {
        return new String(Files.readAllBytes(new File(dirs.get(p), "out.log").toPath()));
    }

    /** Waits (at most 20 s) for a position of mac uploaded under the object id, as the API stand-in decoded it. */
    static JSONObject position(String id, String mac) throws Exception {
        for (int i = 0; i < 200; i++) {
            synchronized (api) {
                List<JSONObject> list = api.positions.get(id);
                if (list != null)
                    for (JSONObject p : list)
                        if (p.getString("mac").equals(mac))
                            return p;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no position of " + mac + " uploaded for " + id);
    }

    static void assertAt(JSONObject p, int x, int y, int z) {
        String s = p.toString();
        assertEquals(s, x, p.getInt("x"), 2);
        assertEquals(s, y, p.getInt("y"), 2);
        assertEquals(s, z, p.getInt("z"));
        assertEquals(s, 1, p.getInt("accurate"));
    }

    static void waitFor(String what, Callable<Boolean> test) throws Exception {
        for (int i = 0; i < 200 && !test.call(); i++)
            Thread.sleep(100);
        assertTrue(what, test.call());
    }

    static JSONObject reading(String mac, double rssi, long ago) {
        return new JSONObject().put("mac", mac).put("rssi", rssi).put("ago", ago);
    }

    /** Plane: weighted mean of the -m strongest monitors; -g moves it onto the route, here the bent link 5-6. */
    @Test
    public void planeOnGraph() throws Exception {
        monitors.set(new JSONObject().put("127.0.0.6", new JSONArray().put(reading("00:22:33:44:55:66", -50, 1)))
                .put("127.0.0.7", new JSONArray().put(reading("00:22:33:44:55:66", -50, 1))));
        File dir = tmp.newFolder();
        Process p = main(dir, "-p", "Plane", "-m", "2", "-g", "-u", "plane");
        assertAt(position("plane", "00:22:33:44:55:66"), 5000, 3000, 2);
        stop(p, "TERM");
        monitors.set(readings);
    }

    /** Node: strongest monitor's node, shifted toward the neighbour by 1 - 1/(1+e^(-dP/f)) of the path; every record kept without -m. */
    @Test
    public void nodeAlongLinks() throws Exception {
        monitors.set(readings);
        Process p = main(tmp.newFolder(), "-p", "Node", "-u", "node");
        // .3 (node 2, x 4000) at -38, .4 (node 3, x 7000) at -55
        assertAt(position("node", M55), (int) (4000 + 3000 * (1 - 1 / (1 + Math.exp(-1.7)))), 5000, 1);
        // .7 (node 6) at -36, .6 at -62: 0.069 of the path 6 -> (6000,3000) -> (4000,3000) -> 5
        assertAt(position("node", MAA), 7600, 4600, 2);
        assertTrue(stop(p, "INT").contains("main done"));
    }

    @Test
    public void maxLevel() throws Exception {
        monitors.set(readings);
        Process p = main(tmp.newFolder(), "-p", "MaxLevel", "-m", "4", "-u", "max");
        assertAt(position("max", M55), 4000, 5000, 1);
        assertAt(position("max", MAA), 8000, 5000, 2);
        stop(p, "TERM");
    }

    /** -t keeps readings up to 20 s old, -l -60 sends weaker stations to the external point of -c. */
    @Test
    public void levelAgeAndExternalPointOptions() throws Exception {
        String mac = "00:33:44:55:66:77";
        monitors.set(new JSONObject().put("127.0.0.3", new JSONArray().put(reading(mac, -65, 12)))
                .put("127.0.0.4", new JSONArray().put(reading(mac, -70, 12))));
        Process p = main(tmp.newFolder(), "-p", "Node", "-t", "20", "-l", "60", "-c", "100:200:1", "-n", "2", "-x", "800", "-u", "opts");
        assertAt(position("opts", mac), 100, 200, 1);
        String log = stop(p, "TERM");
        assertTrue(log.contains("Use Config.monitorDataFetcherThreads=2"));
        monitors.set(readings);
    }

    /** -b/-y: records buffered per monitor and reduced; the position is the same as for steady readings. */
    @Test
    public void bufferedRecords() throws Exception {
        monitors.set(readings);
        Process p = main(tmp.newFolder(), "-p", "MaxLevel", "-m", "4", "-b", "3000", "-y", "max", "-u", "buffer");
        assertAt(position("buffer", M55), 4000, 5000, 1);
        assertTrue(stop(p, "TERM").contains("Use Config.monitorPointBufferTTL=3000"));
    }

    /** H2 keeps each position until the upload; SIGUSR1 sends every row, also older ones; -r keeps raw records once a cycle. */
    @Test
    public void rawDataAndFullDump() throws Exception {
        monitors.set(readings);
        File dir = tmp.newFolder();
        String db = "jdbc:h2:" + dir + "/MonitorDataCache_" + host.replace(':', '-') + "_office";
        try (Connection c = DriverManager.getConnection(db)) {
            c.createStatement().execute("CREATE TABLE MonitorData(ID INT PRIMARY KEY AUTO_INCREMENT, MAC VARCHAR(18), "
                    + "X DOUBLE, Y DOUBLE, Z DOUBLE, R DOUBLE, TIME BIGINT, QUALITY INT, ACCURATE INT)");
            c.createStatement().execute("INSERT INTO MonitorData(MAC,X,Y,Z,R,TIME,QUALITY,ACCURATE) VALUES('00:00:00:00:00:01',0.5,0.25,2,0.01,1000,3,1)");
        }
        Process p = main(dir, "-p", "MaxLevel", "-m", "4", "-r", "-u", "dump");
        position("dump", M55);
        assertFalse(api.positions.get("dump").toString().contains("00:00:00:00:00:01"));
        new ProcessBuilder("kill", "-USR1", String.valueOf(p.pid())).start().waitFor();
        JSONObject old = position("dump", "00:00:00:00:00:01");
        assertEquals(old.toString(), 1000, old.getLong("time"));
        assertAt(old, 5000, 2500, 2);
        assertEquals(100, old.getInt("r"));
        assertEquals(3, old.getInt("quality"));
        stop(p, "INT");
        try (Connection c = DriverManager.getConnection(db)) {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), COUNT(DISTINCT TIME) FROM RawStat WHERE MAC='" + M55 + "'");
            assertTrue(rs.next());
            assertTrue(rs.getInt(2) > 0);
            assertEquals(4 * rs.getInt(2), rs.getInt(1));
            rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM MonitorPointsState WHERE State");
            assertTrue(rs.next());
            assertEquals(6, rs.getInt(1));
        }
        assertEquals(6, api.monitorStates.get("dump").size());
        assertTrue(api.monitorStates.get("dump").values().stream().allMatch(b -> b));
    }

    /** -o: positions go to MongoDB (database = upload object id, collection StationStat), not to putData. */
    @Test
    public void mongoDb() throws Exception {
        monitors.set(readings);
        Process p = main(tmp.newFolder(), "-p", "MaxLevel", "-m", "4", "-o", String.valueOf(mongoPort), "-u", "mongo");
        try (MongoClient client = new MongoClient("127.0.0.1", mongoPort)) {
            waitFor("document in MongoDB", () -> client.getDatabase("mongo").getCollection("StationStat")
                    .find(new Document("mac", M55)).first() != null);
            Document d = client.getDatabase("mongo").getCollection("StationStat").find(new Document("mac", M55)).first();
            assertEquals(d.toJson(), 3999, d.getInteger("x"), 1);
            assertEquals(5000, d.getInteger("y"), 1);
            assertEquals(1, (int) d.getInteger("z"));
            assertNotNull(d.getLong("tm"));
        }
        stop(p, "TERM");
        assertFalse(api.positions.containsKey("mongo"));
    }

    /** Ruckus: recent located-inside stations of known floors, scaled by the radio map and -O. */
    @Test
    public void ruckus() throws Exception {
        Process p = main(tmp.newFolder(), "-p", "Ruckus", "-U", "http://127.0.0.1:" + ruckusPort + "/api/v1",
                "-A", "test-key", "-V", "venue1", "-O", "0.1:0.8:0:1", "-u", "ruckus");
        assertAt(position("ruckus", M55), 3000, 2000, 1);
        assertAt(position("ruckus", MAA), 5000, 5000, 2);
        stop(p, "TERM");
        String sent = api.positions.get("ruckus").toString();
        assertFalse(sent, sent.contains("00:aa:bb:cc:dd:01") || sent.contains("00:11:22:33:44:ff"));
    }

    /** A venue of one radio map on floor 1, named mapName, where mac stands at (25, 10) of 100 x 50. */
    static void ruckusVenue(String venue, String mapName, String mac) throws Exception {
        JSONObject map = new JSONObject().put("name", mapName).put("production", true).put("width", 100).put("height", 50)
                .put("floors", new JSONArray().put(new JSONObject().put("number", 1)));
        JSONObject at = new JSONObject().put("mac", mac).put("floor_number", 1).put("located_inside", true)
                .put("x", 25).put("y", 10).put("age", 1);
        Files.write(new File(data, "ruckus/" + venue + ".json").toPath(), new JSONObject().put("key", "test-key")
                .put("radio_maps", new JSONArray().put(map)).put("locations", new JSONArray().put(at)).toString().getBytes());
    }

    /** Ruckus: a radio map whose name holds a space is still loaded, so its stations are placed. */
    @Test
    public void ruckusRadioMapNameWithSpace() throws Exception {
        ruckusVenue("venue2", "Ground Floor", "001122334466");
        Process p = main(tmp.newFolder(), "-p", "Ruckus", "-U", "http://127.0.0.1:" + ruckusPort + "/api/v1",
                "-A", "test-key", "-V", "venue2", "-u", "ruckus2");
        assertAt(position("ruckus2", "00:11:22:33:44:66"), 2500, 2000, 1);
        stop(p, "TERM");
    }

    /** Ruckus: when the radio maps can't be read at start, they are read on a later cycle. */
    @Test
    public void ruckusFloorsLoadedAfterFailedStart() throws Exception {
        Process p = main(tmp.newFolder(), "-p", "Ruckus", "-U", "http://127.0.0.1:" + ruckusPort + "/api/v1",
                "-A", "test-key", "-V", "venue3", "-u", "ruckus3");
        waitFor("radio maps asked for", () -> log(p).contains("Got Error from server ("));
        ruckusVenue("venue3", "ground", "001122334477");
        assertAt(position("ruckus3", "00:11:22:33:44:77"), 2500, 2000, 1);
        stop(p, "TERM");
    }

    /** The pushes sender sends each waiting push through apns/sample_push and then retires it with commitPush. */
    @Test
    public void pushes() throws Exception {
        JSONObject push = new JSONObject().put("apn_id", "5").put("push_id", "42").put("text", "Sale: 10% off")
                .put("token", "f00d").put("OS", "ANDROID");
        api.pending("office").add(push);
        Process p = main(tmp.newFolder(), "-p", "Plane", "-u", "pushes");
        waitFor("push retired", () -> !api.pending("office").toString().contains("f00d"));
        stop(p, "TERM");
        assertTrue(api.sentPushes.contains("ANDROID f00d Sale: 10% off"));
    }

    static String ask(String line) throws Exception {
        try (Socket s = new Socket("127.0.0.1", 5777)) {
            new PrintWriter(s.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(s.getInputStream())).lines().collect(Collectors.joining("\n"));
        }
    }

    /** -d: the samples server on port 5777 labels a MAC's records with a point, fetches them and writes the sample files. */
    @Test
    public void samplesServer() throws Exception {
        monitors.set(readings);
        File dir = tmp.newFolder();
        Process p = main(dir, "-p", "Plane", "-m", "4", "-d", M55, "-u", "samples");
        waitFor("samples server", () -> {
            try (Socket s = new Socket("127.0.0.1", 5777)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        try (Socket s = new Socket("127.0.0.2", 5777)) {
            throw new AssertionError("samples server open beyond 127.0.0.1");
        } catch (ConnectException e) {
            // only this machine's own loopback is served
        }
        assertEquals(".", ask(M55 + " 2000 5000 1 2"));
        assertEquals("stop records first", ask(M55 + " 2000 5000 1 2"));
        String fetched = ask(M55 + " fetch");
        assertEquals(fetched, 4, fetched.split("\n").length);
        assertTrue(fetched, Stream.of(fetched.split("\n")).map(JSONObject::new)
                .anyMatch(r -> r.getString("mId").equals("127.0.0.3") && r.getInt("power") == -38));
        position("samples", M55);
        assertEquals(".", ask(M55 + " stop"));
        String log = stop(p, "TERM");
        assertTrue(log, log.contains("main done"));
        String name = URLEncoder.encode("{\"x\":0.2,\"y\":0.5,\"z\":1}", "UTF-8");
        File[] days = dir.listFiles(f -> f.getName().startsWith(M55 + "_"));
        assertEquals(2, days.length);
        for (File day : days) {
            List<String> lines = Files.readAllLines(new File(day, name).toPath());
            assertFalse(lines.isEmpty());
            assertTrue(lines.get(0), lines.get(0).contains("127.0.0.3"));
        }
        assertEquals("[{\"name\":\"newPoints\",\"points\":[{\"x\":0.2,\"y\":0.5,\"z\":1}]}]",
                new String(Files.readAllBytes(new File(dir, "tpoints.json").toPath())).trim());
    }
    static final String[] IPS = {"127.0.0.2", "127.0.0.3", "127.0.0.4", "127.0.0.5", "127.0.0.6", "127.0.0.7"};
    /** Labelled points (x, y, z) and the level each monitor of IPS hears there (0: not heard). */
    static final double[][] POINTS = {
            {0.45, 0.55, 1, -60, -40, -55, -70, -85, 0},
            {0.7, 0.45, 1, -75, -55, -40, -52, 0, -88},
            {0.2, 0.5, 2, -38, -70, -80, 0, -40, -65},
            {0.8, 0.5, 2, 0, -90, -85, -75, -66, -42}};

    /** Sample files as the samples server writes them: one per point, a JSON array of records per line. */
    static File samples(File dir, int... points) throws Exception {
        dir.mkdirs();
        for (int p : points) {
            List<String> lines = new ArrayList<>();
            for (int s = 0; s < 8; s++) {
                JSONArray line = new JSONArray();
                for (int m = 0; m < IPS.length; m++)
                    if (POINTS[p][3 + m] != 0)
                        line.put(new JSONObject(new Record(IPS[m], M55, POINTS[p][3 + m] + s % 3 - 1, null, 0, s, "U").toJson().toString()));
                lines.add(line.toString());
            }
            String name = "{\"x\":" + POINTS[p][0] + ",\"y\":" + POINTS[p][1] + ",\"z\":" + (int) POINTS[p][2] + "}";
            Files.write(new File(dir, URLEncoder.encode(name, "UTF-8")).toPath(), lines);
        }
        return dir;
    }

    static File model;

    /** A network trained by -a on the two points of floor 1, for the ANN modes. */
    static File model() throws Exception {
        if (model == null) {
            File dir = samples(new File(tmp.newFolder(), "s"), 0, 1);
            assertTrue(exit(main(dir.getParentFile(), "-a", dir.getPath(), "-i", "2000")).contains("ANN saved"));
            model = dir.listFiles(File::isDirectory)[0];
        }
        return model;
    }

    static void copy(File from, File to) throws Exception {
        to.mkdirs();
        for (File f : from.listFiles())
            Files.copy(f.toPath(), new File(to, f.getName()).toPath());
    }

    /** ANN: the trained point that the network picks for the readings. */
    @Test
    public void ann() throws Exception {
        monitors.set(readings);
        File dir = tmp.newFolder();
        copy(model(), new File(dir, "ANN"));
        Process p = main(dir, "-p", "ANN", "-u", "ann");
        assertAt(position("ann", M55), 4500, 5500, 1);
        stop(p, "TERM");
    }

    /** NodeAnn: a monitor heard above its AREA2Point level places the station at it; else the ANN of the strongest monitor. */
    @Test
    public void nodeAnn() throws Exception {
        monitors.set(readings);
        File dir = tmp.newFolder();
        copy(model(), new File(dir, "ANN2Nodes/m"));
        Files.write(new File(dir, "ANN2Nodes/config.json").toPath(), "[{\"ann\":\"m\",\"floor\":1,\"points\":[\"127.0.0.3\"]}]".getBytes());
        new File(dir, "AREA2Point").mkdirs();
        Files.write(new File(dir, "AREA2Point/config.json").toPath(), "[{\"p\":\"127.0.0.7\",\"l\":-40}]".getBytes());
        Process p = main(dir, "-p", "NodeAnn", "-u", "nodeann");
        assertAt(position("nodeann", M55), 4500, 5500, 1);
        assertAt(position("nodeann", MAA), 8000, 5000, 2);
        stop(p, "TERM");
    }

    static JSONObject labels(File dir) throws Exception {
        File[] models = dir.listFiles(f -> f.getName().contains("-floor-"));
        assertEquals(1, models.length);
        return new JSONObject(new String(Files.readAllBytes(new File(models[0], "inoutlabels.json").toPath())));
    }

    /** -F trains a floor network (MLP, or SVM with -S, RBF with -R) and rates it; -N keeps that floor's monitors unless -C. */
    @Test
    public void floorTraining() throws Exception {
        File dir = samples(new File(tmp.newFolder(), "s"), 0, 1, 2, 3);
        String log = exit(main(dir.getParentFile(), "-F", dir.getPath(), "-i", "2000"));
        assertTrue(log, log.contains("Floor 1 has 16:0 of 16 predictions") && log.contains("Floor 2 has 16:0 of 16 predictions"));
        assertEquals("[1,2]", labels(dir).getJSONArray("outputs").toString());

        dir = samples(new File(tmp.newFolder(), "s"), 0, 1, 2, 3);
        log = exit(main(dir.getParentFile(), "-F", dir.getPath(), "-S", "-R", "-N", "1"));
        assertTrue(log, log.contains("Floor 1 has 16:0 of 16 predictions"));
        JSONObject labels = labels(dir);
        assertEquals(1, labels.getInt("floor"));
        assertFalse(labels.toString(), labels.toString().contains("127.0.0.6"));
        assertTrue(new File(dir.listFiles(File::isDirectory)[0], "svm.xml").isFile());

        dir = samples(new File(tmp.newFolder(), "s"), 0, 1, 2, 3);
        exit(main(dir.getParentFile(), "-F", dir.getPath(), "-S", "-N", "1", "-C"));
        assertTrue(labels(dir).toString().contains("127.0.0.6"));
    }

    /** -D: per floor, monitors heard at -40 or louder on a floor other than their own, in the FloorChooser format. */
    @Test
    public void dump() throws Exception {
        File dir = samples(new File(tmp.newFolder(), "s"), 0, 1, 2, 3);
        String log = exit(main(dir.getParentFile(), "-D", dir.getPath()));
        assertTrue(log, log.contains("json>,{\"p\":\"127.0.0.2\",\"l\":-37.0}"));
        assertEquals(log, 1, log.split("json>").length - 1);
    }

    /** -P trains a separator of two monitor groups (config.json: class, sample subdirectory, points) and rates it. */
    @Test
    public void separatorTraining() throws Exception {
        File dir = tmp.newFolder();
        samples(new File(dir, "west"), 0);
        samples(new File(dir, "east"), 1);
        Files.write(new File(dir, "config.json").toPath(), ("[{\"i\":1,\"ann\":\"west\",\"points\":[\"127.0.0.2\",\"127.0.0.3\"]},"
                + "{\"i\":2,\"ann\":\"east\",\"points\":[\"127.0.0.4\",\"127.0.0.5\"]}]").getBytes());
        String log = exit(main(dir, "-P", dir.getPath(), "-i", "2000"));
        assertTrue(log, log.contains("class 1 has 8:0 of 8 predictions") && log.contains("class 2 has 8:0 of 8 predictions"));
        assertEquals(2, labels(dir).getJSONArray("filter").length());
        assertTrue(new File(dir, "filter_train_log.txt").isFile());
    }
    /** -T: the trilateration of the built-in four-monitor square, then each sample through the -p algorithm. */
    @Test
    public void testMode() throws Exception {
        File dir = samples(new File(tmp.newFolder(), "s"), 0, 1);
        String log = exit(main(dir.getParentFile(), "-T", dir.getPath(), "-p", "Node"));
        assertTrue(log, log.matches("(?s).*result point is \\{\"x\":[-0-9.E]+,\"y\":[-0-9.E]+,\"z\":0\\}.*"));
        assertTrue(log, log.contains("Done 16(bad recs: 0; max bad period: 0)") && log.contains("floor failed = 0"));
    }
}
