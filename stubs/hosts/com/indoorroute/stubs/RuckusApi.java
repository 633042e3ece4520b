// Stand-in for the Ruckus SPoT location API (plain HTTP, base URL http://127.0.0.1:<port>/api/v1). Serves the
// radio maps and last-known locations of the venues in stubs/data/ruckus/<venue>.json and checks the API key
// (Basic "<key>:X"). A location's "age" (seconds) gives its timestamp; seconds_ago filters on it.
package com.indoorroute.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.codec.binary.Base64;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class RuckusApi {
    final File data;
    HttpServer server;

    public RuckusApi(File data) {
        this.data = data;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        ApiServer.verbose = true;
        new RuckusApi(new File(args.length > 1 ? args[1] : "stubs/data/ruckus")).start(port);
        System.out.println("Ruckus API stand-in on http://127.0.0.1:" + port + "/api/v1");
    }

    public RuckusApi start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/venues/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        String body;
        int code = 200;
        try {
            // venues/<venue>/<rest>
            String[] p = ex.getRequestURI().getPath().substring("/api/v1/venues/".length()).split("/", 2);
            Map<String, String> q = ApiServer.query(ex);
            File f = new File(data, p[0] + ".json");
            JSONObject venue = f.isFile() ? new JSONObject(Files.readString(f.toPath())) : null;
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (venue == null || p.length < 2) {
                code = 404;
                body = "{\"error\":\"no venue\"}";
            } else if (!("Basic " + Base64.encodeBase64String((venue.getString("key") + ":X").getBytes())).equals(auth)) {
                code = 401;
                body = "{\"error\":\"bad api key\"}";
            } else if (p[1].equals("radio_maps.json")) {
                JSONArray names = new JSONArray();
                for (Object o : venue.getJSONArray("radio_maps")) {
                    JSONObject m = (JSONObject) o;
                    if (!"true".equals(q.get("production")) || m.optBoolean("production", true))
                        names.put(new JSONObject().put("name", m.getString("name")));
                }
                body = names.toString();
            } else if (p[1].startsWith("radio_maps/")) {
                String name = p[1].substring("radio_maps/".length()).replaceAll("\\.json$", "");
                body = null;
                for (Object o : venue.getJSONArray("radio_maps"))
                    if (((JSONObject) o).getString("name").equals(name))
                        body = o.toString();
                if (body == null) {
                    code = 404;
                    body = "{\"error\":\"no radio map\"}";
                }
            } else if (p[1].equals("locations/last_known.json")) {
                long within = Long.parseLong(q.getOrDefault("seconds_ago", "60"));
                JSONArray out = new JSONArray();
                for (Object o : venue.getJSONArray("locations")) {
                    JSONObject l = new JSONObject(o.toString());
                    long age = l.optLong("age", 0);
                    if (age > within)
                        continue;
                    l.remove("age");
                    out.put(l.put("timestamp", Instant.now().minusSeconds(age).truncatedTo(ChronoUnit.MILLIS).toString()));
                }
                body = out.toString();
            } else {
                code = 404;
                body = "{\"error\":\"unknown call\"}";
            }
        } catch (Exception e) {
            code = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        if (ApiServer.verbose)
            System.out.println("[ruckus] " + ex.getRequestURI() + " -> " + code);
        byte[] b = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
