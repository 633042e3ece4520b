// Stand-in for the Twitter API as the app uses it through twitter4j (plain HTTP on loopback): OAuth 1.0a sign-in
// (request token, the sign-in page, access token) for its one account, and statuses/update, which refuses a status
// identical to the account's last one as Twitter does (403, error 187 "Status is a duplicate."). Tokens are the
// ones it issued; configureTwitter4j() points twitter4j's own configuration at it.
package com.indoorroute.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.jsonIR.JSONArray;
import org.jsonIR.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class TwitterApi {
    public static final String CONSUMER_KEY = "tw_consumer_key";
    public static final long USER_ID = 1001;
    public static final String SCREEN_NAME = "indoor_visitor";

    HttpServer server;
    /** request token -> {secret, callback, verifier once signed in} */
    final Map<String, String[]> requestTokens = new HashMap<>();
    /** access token -> secret */
    final Map<String, String> accessTokens = new HashMap<>();
    String lastStatus;
    long nextStatusId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        new TwitterApi().start(port);
        System.out.println("Twitter API stand-in on http://127.0.0.1:" + port + "/");
    }

    public TwitterApi start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Points twitter4j's configuration (its system properties) at this stand-in. */
    public void configureTwitter4j() {
        System.setProperty("twitter4j.restBaseURL", base() + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base() + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base() + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base() + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base() + "oauth/access_token");
    }

    /** Issues an access token for the account, as a finished sign-in does; returns {token, secret}. */
    public synchronized String[] issueAccessToken() {
        String token = USER_ID + "-" + UUID.randomUUID();
        String secret = UUID.randomUUID().toString();
        accessTokens.put(token, secret);
        return new String[] { token, secret };
    }

    static Map<String, String> form(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("[&,]")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(URLDecoder.decode(kv.substring(0, i).trim(), "UTF-8"),
                            URLDecoder.decode(kv.substring(i + 1).trim().replaceAll("^\"|\"$", ""), "UTF-8"));
            }
        return q;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oauth = form(header != null && header.startsWith("OAuth ") ? header.substring(6) : null);
        Map<String, String> params = form(ex.getRequestURI().getRawQuery());
        params.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        // twitter4j sends some oauth_ parameters in the body rather than the header
        for (Map.Entry<String, String> p : params.entrySet())
            if (p.getKey().startsWith("oauth_"))
                oauth.putIfAbsent(p.getKey(), p.getValue());
        int code = 200;
        String type = "application/x-www-form-urlencoded";
        String body;
        if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
            // the sign-in page: the user signs in as the account, or cancels
            String token = params.get("oauth_token");
            String[] rt = requestTokens.get(token);
            type = "text/html; charset=utf-8";
            if (rt == null) {
                code = 401;
                body = "<html><body>Invalid request token</body></html>";
            } else {
                // The verifier is made as soon as the page is served, before either link is
                // followed. Twitter issues one only once the user approves.
                rt[2] = UUID.randomUUID().toString();
                String sep = rt[1].contains("?") ? "&" : "?";
                body = "<html><body><p>Sign in as @" + SCREEN_NAME + "?</p>"
                        + "<a id=\"allow\" href=\"" + rt[1] + sep + "oauth_token=" + token + "&oauth_verifier=" + rt[2] + "\">Sign in</a> "
                        + "<a id=\"deny\" href=\"" + rt[1] + sep + "denied=" + token + "\">Cancel</a></body></html>";
            }
        } else if (!CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))) {
            code = 401;
            body = error(32, "Could not authenticate you.");
        } else if (path.equals("/oauth/request_token")) {
            String callback = oauth.get("oauth_callback");
            String token = UUID.randomUUID().toString();
            String secret = UUID.randomUUID().toString();
            requestTokens.put(token, new String[] { secret, callback, null });
            body = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/access_token")) {
            String[] rt = requestTokens.get(oauth.get("oauth_token"));
            if (rt == null || rt[2] == null || !rt[2].equals(oauth.get("oauth_verifier"))) {
                code = 401;
                body = "Invalid request token or verifier";
            } else {
                requestTokens.remove(oauth.get("oauth_token"));
                String[] at = issueAccessToken();
                body = "oauth_token=" + at[0] + "&oauth_token_secret=" + at[1] + "&user_id=" + USER_ID + "&screen_name=" + SCREEN_NAME;
            }
        } else if (path.equals("/1.1/statuses/update.json")) {
            type = "application/json; charset=utf-8";
            String status = params.get("status");
            if (!accessTokens.containsKey(oauth.get("oauth_token"))) {
                code = 401;
                body = error(89, "Invalid or expired token.");
            } else if (status == null || status.isEmpty()) {
                code = 403;
                body = error(170, "Missing required parameter: status.");
            } else if (status.equals(lastStatus)) {
                code = 403;
                body = error(187, "Status is a duplicate.");
            } else {
                lastStatus = status;
                long id = nextStatusId++;
                String now = ZonedDateTime.now().format(DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH));
                body = new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", status)
                        .put("created_at", now)
                        .put("user", new JSONObject().put("id", USER_ID).put("id_str", String.valueOf(USER_ID))
                                .put("name", "Indoor Visitor").put("screen_name", SCREEN_NAME).put("created_at", now))
                        .toString();
            }
        } else {
            code = 404;
            type = "application/json; charset=utf-8";
            body = error(34, "Sorry, that page does not exist.");
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static String error(int code, String message) {
        return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString();
    }
}
