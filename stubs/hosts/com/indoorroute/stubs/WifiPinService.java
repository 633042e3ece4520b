// Stand-in for the Wi-Fi hotspot's PIN service that signs a guest into an "open" network by phone number (plain
// HTTP on loopback, http://127.0.0.1:<port>/index.php?action=api, the object's wifi_auth_endpoint). method=get_pin
// issues a PIN for username=<phone> and prints it where the real service sends an SMS; method=check_pin accepts
// password=<the PIN> for that number alone. Answers are {"Status","code"} as strings: code 200 for done, 101 for a
// wrong PIN; without a method it answers the availability check.
package com.indoorroute.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jsonIR.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class WifiPinService {
    HttpServer server;
    final Random random = new Random();
    /** phone number -> the PIN last issued for it */
    public final Map<String, String> pins = new ConcurrentHashMap<>();
    /** the queries received, in order */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new WifiPinService().start(port);
        System.out.println("Wi-Fi PIN service stand-in on http://127.0.0.1:" + port + "/index.php?action=api");
    }

    public WifiPinService start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = ApiServer.query(ex);
        String phone = q.get("username"), method = q.get("method");
        String code = null;
        synchronized (this) {
            requests.add(ex.getRequestURI().getRawQuery());
            if (!"api".equals(q.get("action")) || method != null && (phone == null || phone.isEmpty())) {
                ApiServer.reply(ex, 400, "bad request\n");
                return;
            }
            if (method == null) {
                code = "200";
            } else if (method.equals("get_pin")) {
                String pin = String.format("%04d", random.nextInt(10000));
                pins.put(phone, pin);
                System.out.println("[wifi-pin] SMS to " + phone + ": PIN " + pin);
                code = "200";
            } else if (method.equals("check_pin")) {
                code = q.get("password") != null && q.get("password").equals(pins.get(phone)) ? "200" : "101";
            }
        }
        if (code == null)
            ApiServer.reply(ex, 400, "unknown method " + method + "\n");
        else
            ApiServer.reply(ex, 200, new JSONObject().put("Status", "200").put("code", code).toString());
    }
}
