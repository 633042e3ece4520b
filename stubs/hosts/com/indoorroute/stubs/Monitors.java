// Stand-in for the Wi-Fi monitor devices: listens on TCP port 5000 at each monitor IP of an object's config
// (loopback addresses 127.0.0.x) and, on each connection, writes the readings it was given in the monitor line
// format "<time> <station MAC> <dBm> <seconds since last packet> <channel> <sequence>[ P]" and closes.
// Readings come from a JSON file {"<monitor ip>":[{"mac","rssi","ago"?,"seq"?,"probe"?}]}, re-read when it
// changes, or from set(...).
package com.indoorroute.stubs;

import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Monitors {
    public static final int PORT = 5000;
    final List<ServerSocket> sockets = new ArrayList<>();
    final File readingsFile;
    long readAt;
    volatile JSONObject readings = new JSONObject();

    public Monitors(File readingsFile) {
        this.readingsFile = readingsFile;
    }

    public static void main(String[] args) throws Exception {
        File config = new File(args.length > 0 ? args[0] : "stubs/data/api/office/config.json");
        Monitors m = new Monitors(new File(args.length > 1 ? args[1] : "stubs/data/monitors/readings.json"));
        m.start(config);
        System.out.println("Monitor stand-ins on port " + PORT + " of " + m.sockets.size() + " addresses");
        Thread.currentThread().join();
    }

    /** Opens a listener for each "IP" in the "points" section of the config data file. */
    public Monitors start(File config) throws IOException {
        for (Object o : new JSONObject(Files.readString(config.toPath())).getJSONArray("points")) {
            ServerSocket s = new ServerSocket(PORT, 50, InetAddress.getByName(((JSONObject) o).getString("IP")));
            sockets.add(s);
            Thread t = new Thread(() -> serve(s), "monitor " + s.getInetAddress().getHostAddress());
            t.setDaemon(true);
            t.start();
        }
        return this;
    }

    public void stop() throws IOException {
        for (ServerSocket s : sockets)
            s.close();
    }

    /** Replaces the readings of every monitor. */
    public void set(JSONObject readings) {
        this.readings = readings;
    }

    JSONArray readingsOf(String ip) throws IOException {
        if (readingsFile != null && readingsFile.isFile() && readingsFile.lastModified() != readAt) {
            readAt = readingsFile.lastModified();
            readings = new JSONObject(Files.readString(readingsFile.toPath()));
        }
        JSONArray a = readings.optJSONArray(ip);
        return a == null ? new JSONArray() : a;
    }

    void serve(ServerSocket s) {
        String ip = s.getInetAddress().getHostAddress();
        while (!s.isClosed()) {
            try (Socket c = s.accept(); OutputStream out = c.getOutputStream()) {
                StringBuilder lines = new StringBuilder();
                long now = System.currentTimeMillis() / 1000;
                synchronized (this) {
                    for (Object o : readingsOf(ip)) {
                        JSONObject r = (JSONObject) o;
                        lines.append(now).append(' ').append(r.getString("mac")).append(' ').append(r.getDouble("rssi"))
                                .append(' ').append(r.optLong("ago", 0)).append(" 6 ").append(r.optLong("seq", 0))
                                .append(r.optBoolean("probe") ? " P" : "").append('\n');
                    }
                }
                out.write(lines.toString().getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                if (!s.isClosed())
                    e.printStackTrace();
            }
        }
    }
}
