/*
 * Tests for the server's core rules. One test fetches the config over HTTPS from a local
 * ApiServer. The others feed config bodies to ConfigFetcher through a stream provider, or call the
 * path geometry, trilateration, Semaphore and record-buffer code directly. Config is a shared
 * static singleton with static mode and strategy fields that the tests change, so freshConfig puts
 * them back after each test. configRefresh also swaps the JVM-wide default SSL socket factory and
 * restores it in its finally block.
 */
package com.zenrera.indoorroute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.indoorroute.stubs.ApiServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the server's jobs rest on: config fetch and parsing, path geometry, record buffers, the fetch semaphore. */
public class ServerRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Relative to the working directory, so the tests expect to run from the project root.
     */
    static final File CONFIG = new File("stubs/data/api/office/config.json");

    /**
     * Runs after every test, because Config and its static fields outlive a test and would leak
     * one test's mode or buffer strategy into the next.
     */
    @After
    public void freshConfig() {
        Config.setConfig(new Config());
        Config.currentMode = Config.CalcPositionMode.Node;
        Config.monitorBufferStrategy = Config.MonitorBufferStrategy.AVERAGING;
    }

    /** The config is fetched again on refresh: 304 while unchanged, then the new data, with options and object id kept. */
    @Test
    public void configRefresh() throws Exception {
        File data = tmp.newFolder("api"), cfg = new File(data, "office/config.json");
        cfg.getParentFile().mkdirs();
        Files.copy(CONFIG.toPath(), cfg.toPath());
        int port;
        // Port 0 lets the OS pick a free port; the socket is closed at once so ApiServer can bind
        // that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File work = tmp.newFolder("work");
        // On its first start in the fresh work folder, ApiServer runs keytool to create server.p12
        // and the trust.p12 read below.
        ApiServer api = new ApiServer(data, work).start(port);
        // The default factory is global for HttpsURLConnection, so it is kept here and put back in
        // finally for later tests.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        try {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(new File(work, "trust.p12"))) {
                // The password must match ApiServer.PASS, which keytool used for both stores.
                trust.load(in, "changeit".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

            String host = "127.0.0.1:" + port;
            // The object id "office" names the data folder office/config.json that the server
            // reads.
            Config.getConfig().setServerHost(host, "office");
            ConfigFetcher fetcher = new ConfigFetcher();
            assertTrue(fetcher.getConfig(host, true));
            assertEquals(6, fetcher.size());
            // Changed after the first fetch so the asserts below can show that a refresh keeps
            // local options.
            Config.getConfig().fetchMaxStrongestMonitors = 3;

            long time = cfg.lastModified();
            JSONObject changed = new JSONObject(new String(Files.readAllBytes(cfg.toPath())));
            changed.getJSONArray("points").remove(0);
            Files.write(cfg.toPath(), changed.toString().getBytes());
            // Restoring the old mtime keeps the server's Last-Modified unchanged. ApiServer
            // answers 304 when If-Modified-Since is at or after it, so the fetcher keeps its 6
            // points despite the edited file.
            cfg.setLastModified(time);
            assertTrue(fetcher.updateCollection());
            assertEquals(6, fetcher.size());

            // ApiServer truncates mtimes to whole seconds, so +5000 ms is strictly newer; the
            // server returns 200 with the file minus one point, which gives 5.
            cfg.setLastModified(time + 5000);
            assertTrue(fetcher.updateCollection());
            assertEquals(5, fetcher.size());
            assertEquals(3, Config.getConfig().fetchMaxStrongestMonitors);
            assertEquals("office", Config.getConfig().apiObjectID);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            api.stop();
        }
    }

    /** Parses a config body as if the server sent it (no server here, so the stream provider supplies it). */
    static boolean parse(ConfigFetcher fetcher, String body) {
        return fetcher.getConfig("127.0.0.1:1", "office", false, stream -> new ByteArrayInputStream(body.getBytes()));
    }

    /**
     * Builds the same NAME/VALUE array that ApiServer.getConfig sends, but in the caller's order,
     * so tests can feed sections out of order or leave some out.
     */
    static String body(JSONObject sections, String... order) {
        JSONArray out = new JSONArray();
        for (String name : order)
            out.put(new JSONObject().put("NAME", name).put("VALUE", sections.get(name)));
        return out.toString();
    }

    @Test
    public void configParsing() throws Exception {
        // Plane mode is set before parsing and reset by freshConfig.
        Config.currentMode = Config.CalcPositionMode.Plane;
        JSONObject c = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath())));
        String[] all = {"floors", "nodes", "links", "areas", "points", "walls", "minimum_level", "external_point", "packet_analyze"};
        ConfigFetcher fetcher = new ConfigFetcher();
        assertTrue(parse(fetcher, body(c, all)));
        Config config = Config.getConfig();
        assertEquals(Arrays.asList(1, 2), new ArrayList<>(config.floors.keySet()));
        assertEquals(40, config.getFloorLength(1), 0);
        assertEquals(6, fetcher.size());
        assertEquals(0.4, fetcher.getPointByAddress("127.0.0.3").x, 1e-9);
        assertEquals(1, fetcher.getWalls().size());
        assertEquals(-95, config.minPowerLevel, 0);
        assertEquals(0.05, config.externalPoint.x, 1e-9);
        int linked = 0;
        for (RouteNode n : fetcher.getNodes())
            linked += n.neighbors.size();
        // Counts neighbour entries over all nodes, so it checks the links section was applied
        // after the nodes existed.
        assertEquals(10, linked);
        for (Area a : fetcher.getAreas())
            assertEquals(a.id == 1 ? 1 : 0, a.markers == null ? 0 : a.markers.size());

        // links before nodes: their node ids are unknown yet, so the links are dropped
        assertTrue(parse(fetcher, body(c, "floors", "links", "nodes", "points")));
        for (RouteNode n : fetcher.getNodes())
            assertTrue(n.neighbors.isEmpty());

        // a required integer missing rejects the config
        c.getJSONArray("nodes").getJSONObject(0).remove("XMIN");
        assertFalse(parse(new ConfigFetcher(), body(c, all)));
        c = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath())));
        // minimum_level must be a string
        c.put("minimum_level", -95);
        assertFalse(parse(new ConfigFetcher(), body(c, all)));
        // A single object instead of an array of sections is refused.
        assertFalse(parse(new ConfigFetcher(), "{\"NAME\":\"floors\"}"));
    }

    /** A later config that lacks a required integer is refused like a first one, and the config in force stays. */
    @Test
    public void incompleteConfigAfterGoodOne() throws Exception {
        Config.currentMode = Config.CalcPositionMode.Plane;
        JSONObject c = new JSONObject(new String(Files.readAllBytes(CONFIG.toPath())));
        String[] all = {"floors", "nodes", "links", "areas", "points"};
        ConfigFetcher fetcher = new ConfigFetcher();
        assertTrue(parse(fetcher, body(c, all)));
        Config good = Config.getConfig();
        c.getJSONArray("nodes").getJSONObject(0).remove("XMIN");
        assertFalse(parse(fetcher, body(c, all)));
        // Compares references: the refused parse must not have replaced the instance in force.
        assertTrue(Config.getConfig() == good);
    }

    /** Points on a path of several segments are placed by their share of the whole length. */
    @Test
    public void positionsAlongPaths() {
        // Segments of length 2 and 6 give a total of 8. A share of 0.1 gives 0.8 along, inside the
        // first segment. A share of 0.5 gives 4, which is 2 into the second segment, so x=4. A
        // share of 0.75 gives 6.
        ArrayList<IRPoint> path = new ArrayList<>(Arrays.asList(new IRPoint(0, 0, 1), new IRPoint(2, 0, 1), new IRPoint(8, 0, 1)));
        ArrayList<Double> lengths = new ArrayList<>(Arrays.asList(2.0, 6.0));
        assertEquals(0.8, MonitorPointNeighbor.getPositionAt(0.1, path, 8, lengths).x, 1e-9);
        assertEquals(4, MonitorPointNeighbor.getPositionAt(0.5, path, 8, lengths).x, 1e-9);
        assertEquals(6, MonitorPointNeighbor.getPositionAt(0.75, path, 8, lengths).x, 1e-9);
        // A one-point path with total length 0 has no position.
        assertNull(MonitorPointNeighbor.getPositionAt(0.5, new ArrayList<>(path.subList(0, 1)), 0, lengths));

        // a link's intermediate points are stored from node1 to node2
        RouteNode n1 = new RouteNode(1, 0, 0.2, 0, 0.2, 1), n2 = new RouteNode(2, 0.8, 1, 0, 0.2, 1);
        RouteNodeLink link = new RouteNodeLink(n1, n2, 10);
        IRPoint p1 = new IRPoint(0.3, 0.5, 1), p2 = new IRPoint(0.6, 0.5, 1);
        link.addIntermediatePoint(p1);
        link.addIntermediatePoint(p2);
        ArrayList<IRPoint> walk = new ArrayList<>();
        assertTrue(link.fillPath(walk, n1));
        assertEquals(Arrays.asList(p1, p2, n2), walk);
        walk.clear();
        assertTrue(link.fillPath(walk, n2));
        assertEquals(Arrays.asList(p2, p1, n1), walk);
        // A further fill into the same non-empty walk returns false.
        assertFalse(link.fillPath(walk, n2));

        // projection onto level, upright and slanted segments
        IRPoint image = new IRPoint(0, 0, 0);
        // The horizontal segment at y=0.5 spans x 0.2..0.8; the point projects to (0.5, 0.5),
        // inside it.
        assertTrue(Route.isPointInSegment(new IRPoint(0.5, 0.7, 1), new IRPoint(0.2, 0.5, 1), new IRPoint(0.8, 0.5, 1), image));
        assertEquals(0.5, image.x, 1e-9);
        assertEquals(0.5, image.y, 1e-9);
        // The projection onto the upright segment x=0.5 is (0.5, 0.9), past its end at 0.8. The
        // result is false, yet image is still written.
        assertFalse(Route.isPointInSegment(new IRPoint(0.3, 0.9, 1), new IRPoint(0.5, 0.2, 1), new IRPoint(0.5, 0.8, 1), image));
        assertEquals(0.9, image.y, 1e-9);
        // Projecting (0,1) onto the diagonal from (0,0) to (1,1) gives its midpoint (0.5, 0.5).
        assertTrue(Route.isPointInSegment(new IRPoint(0, 1, 1), new IRPoint(0, 0, 1), new IRPoint(1, 1, 1), image));
        assertEquals(0.5, image.x, 1e-9);
    }

    /** Trilateration finds the station whose distances to the four monitors the levels give. */
    @Test
    public void trilaterationOfExactLevels() {
        TestMonitorPointsCollection square = new TestMonitorPointsCollection();
        ArrayList<Record> records = new ArrayList<>();
        for (String ip : square.getPointsAddresses()) {
            MonitorPoint m = square.getPointByAddress(ip);
            // The station sits at (0.3, 0.4). Each level comes from its exact distance, using
            // Trilateration's own constants, so solving should return that point to within 1e-3.
            double distance = Math.hypot(0.3 - m.x, 0.4 - m.y);
            records.add(new Record(ip, "m", Trilateration.PATH_LOSS_COEFF * Math.log10(distance) - Trilateration.D0, null, 0, 0, "U"));
        }
        IRPoint found = new IRPoint(0, 0, 0);
        assertTrue(new Trilateration(square).calcXY(found, records));
        assertEquals(0.3, found.x, 1e-3);
        assertEquals(0.4, found.y, 1e-3);
    }

    /** A release lets a plain acquire go on while another thread still waits for more permits. */
    @Test(timeout = 10000)
    public void semaphoreReleaseReachesAPlainWaiter() throws Exception {
        // Thread many waits for 2 permits with a timeout, so it parks in TIMED_WAITING; thread one
        // waits for 1 permit with no timeout, so it parks in WAITING.
        Semaphore semaphore = new Semaphore();
        Thread many = new Thread(() -> {
            try {
                semaphore.acquire(2, 60000);
            } catch (InterruptedException e) {
                // ended by the test
            }
        });
        Thread one = new Thread(() -> {
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                // ended by the test
            }
        });
        many.start();
        // Polling the thread states makes sure both threads are parked before the release;
        // otherwise one could take the permit without ever waiting.
        while (many.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(10);
        one.start();
        while (one.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        // One permit is released: the plain waiter must finish within 2 s even though the larger
        // request is still short. The test timeout catches a hang.
        semaphore.release();
        one.join(2000);
        // Only ends the thread still waiting; its exception is swallowed in the lambda.
        many.interrupt();
        assertFalse(one.isAlive());
    }

    /** A station's records: the -m strongest are kept (all without -m); buffered ones are reduced by -y. */
    @Test
    public void recordBuffers() {
        // With a cap of 2, the strongest two of the four levels, -40 and -50, stay; their sum is
        // -90.
        RecordsArray strongest = new RecordsArray(2);
        for (double p : new double[] {-70, -40, -60, -50})
            strongest.add(new Record("127.0.0.2", "m", p, null, 0, 0, "U"));
        assertEquals(-90, strongest.get(0).mPowerLevel + strongest.get(1).mPowerLevel, 0);
        RecordsArray all = new RecordsArray();
        for (int i = 0; i < 9; i++)
            all.add(new Record("127.0.0." + i, "m", -50 - i, null, 0, 0, "U"));
        assertEquals(9, all.size());

        BufferedRecordsCache cache = new BufferedRecordsCache();
        for (double p : new double[] {-60, -40, -50})
            cache.put("m", new Record("127.0.0.2", "m", p, null, 0, 0, "U"));
        cache.put("m", new Record("127.0.0.3", "m", -70, null, 0, 0, "U"));
        // One value per strategy, in the enum's declaration order: -50 is the mean of -60, -40 and
        // -50, while -60 and -40 are the weakest and strongest of the three. The single -70 record
        // is the same under every strategy.
        double[] expected = {-50, -60, -40};
        for (Config.MonitorBufferStrategy s : Config.MonitorBufferStrategy.values()) {
            Config.monitorBufferStrategy = s;
            RecordsArray got = cache.get("m");
            assertEquals(2, got.size());
            for (Record r : got)
                assertEquals(s.name(), r.mMonitorID.equals("127.0.0.2") ? expected[s.ordinal()] : -70, r.mPowerLevel, 1e-9);
        }
    }
}
