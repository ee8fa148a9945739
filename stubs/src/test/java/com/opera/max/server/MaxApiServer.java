/*
 * Stand-in for the app's own API server (the Max server): a small HTTP server on 127.0.0.1 that
 * answers from the data it is given. It serves the dynamic channels (GET /channels?h=id=hash,...;
 * a JSON object of the channels that changed since the hashes the client holds, or 304), files by
 * path with Etag / If-None-Match (logos, the co-branding archive), pass activation
 * (POST /pass/activate sets the pass's activation_time in the "passes" channel), app stats
 * (POST /app_stats), recommendations (POST /app_recommend, leaving out installed apps), the client
 * update status (GET /clientupdate/<version>: 299 below the given minimum dotted version), the operator
 * lookup (GET /op/details.json) and push pings (GET /ping). Every answer names the server
 * (X-Max-Server) and carries its Date.
 */
package com.opera.max.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MaxApiServer {
    /** Channel id of the pass store (TurboClient.DCChannelId.PASSES). */
    public static final int PASSES_CHANNEL = 3;

    private final HttpServer server;
    private final String serverId;
    private int revision = 1;
    private final Map<Integer, String> channels = new LinkedHashMap<>();
    private final Map<Integer, Integer> channelRevisions = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    private final Map<String, String> fileEtags = new HashMap<>();
    private final Map<String, Map<String, Double>> appStats = new HashMap<>();
    private final List<JSONObject> recommendations = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private String minimumClientVersion = "0";
    private String operator;
    private int pings;

    public MaxApiServer(String serverId) throws IOException {
        this.serverId = serverId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port, the value for AppConfig.MAX_SERVER. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void putChannel(int id, String json) {
        channels.put(id, json);
        channelRevisions.put(id, ++revision);
    }

    public synchronized String getChannel(int id) {
        return channels.get(id);
    }

    public synchronized void putFile(String path, byte[] content, String contentType) {
        putFile(path, content, contentType, null);
    }

    /** A file with the Etag given (null: the SHA-1 of the content). */
    public synchronized void putFile(String path, byte[] content, String contentType, String etag) {
        files.put(path, content);
        fileTypes.put(path, contentType);
        fileEtags.put(path, etag != null ? etag : sha1(content));
    }

    /** Stats per package: {package: {stat: value}}. */
    public synchronized void putAppStat(String packageName, String stat, double value) {
        Map<String, Double> stats = appStats.get(packageName);
        if (stats == null) {
            stats = new HashMap<>();
            appStats.put(packageName, stats);
        }
        stats.put(stat, value);
    }

    public synchronized void addRecommendation(JSONObject app) {
        recommendations.add(app);
    }

    /** A dotted version ("2.0"); lower client versions get status 299. */
    public synchronized void setMinimumClientVersion(String version) {
        minimumClientVersion = version;
    }

    public synchronized void setOperator(String operator) {
        this.operator = operator;
    }

    /** "METHOD /path" of every request so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public synchronized int getPings() {
        return pings;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                requests.add(method + " " + path);
            }
            exchange.getResponseHeaders().add("X-Max-Server", serverId);
            if (path.equals("/channels")) {
                answerChannels(exchange);
            } else if (path.equals("/pass/activate") && method.equals("POST")) {
                activate(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/app_stats") && method.equals("POST")) {
                answerAppStats(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/app_recommend") && method.equals("POST")) {
                answerRecommendations(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/clientupdate/")) {
                String version = path.substring("/clientupdate/".length());
                send(exchange, compareVersions(version, minimumClientVersion()) < 0 ? 299 : 200, null, null);
            } else if (path.equals("/op/details.json") && operator() != null) {
                send(exchange, 200, "application/json", new JSONObject().put("operator", operator()).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping")) {
                synchronized (this) {
                    pings++;
                }
                send(exchange, 200, null, null);
            } else {
                answerFile(exchange, path);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, null, null);
        } finally {
            exchange.close();
        }
    }

    private synchronized String minimumClientVersion() {
        return minimumClientVersion;
    }

    /** Compares dot-separated numbers part by part; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
            int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
            if (va != vb) {
                return Integer.compare(va, vb);
            }
        }
        return 0;
    }

    private synchronized String operator() {
        return operator;
    }

    /**
     * The hash of a channel as the client gets it: the answer's Etag (the server's revision), "-",
     * the channel id. A held hash whose revision is not older than the channel's last change is current.
     */
    private synchronized void answerChannels(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String hashes = query != null && query.startsWith("h=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "";
        JSONObject changed = new JSONObject();
        try {
            for (String entry : hashes.split(",")) {
                int eq = entry.indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                int id = Integer.parseInt(entry.substring(0, eq));
                String held = entry.substring(eq + 1);
                if (channels.containsKey(id) && !isNewer(held, channelRevisions.get(id))) {
                    changed.put(Integer.toString(id), channels.get(id));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (changed.length() == 0) {
            send(exchange, 304, null, null);
            return;
        }
        exchange.getResponseHeaders().add("Etag", "\"r" + revision + "\"");
        send(exchange, 200, "application/json", changed.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isNewer(String held, int channelRevision) {
        if (!held.startsWith("r") || held.indexOf('-') < 0) {
            return false;
        }
        try {
            return Integer.parseInt(held.substring(1, held.indexOf('-'))) >= channelRevision;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Sets activation_time (seconds) of a pass not yet active; 404 for an unknown pass, 409 for an active one. */
    private void activate(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        String passId = request.getString("pass_id");
        int status = 404;
        synchronized (this) {
            String json = channels.get(PASSES_CHANNEL);
            if (json != null) {
                JSONObject store = new JSONObject(json);
                JSONArray passes = store.getJSONArray("passes");
                for (int i = 0; i < passes.length(); i++) {
                    JSONObject pass = passes.getJSONObject(i);
                    if (passId.equals(pass.getString("id"))) {
                        if (pass.optLong("activation_time", 0) > 0) {
                            status = 409;
                        } else {
                            pass.put("activation_time", System.currentTimeMillis() / 1000);
                            putChannel(PASSES_CHANNEL, store.toString());
                            status = 200;
                        }
                    }
                }
            }
        }
        send(exchange, status, null, null);
    }

    private void answerAppStats(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONArray apps = request.getJSONArray("apps");
        JSONArray wanted = request.getJSONArray("stats");
        JSONObject answer = new JSONObject();
        synchronized (this) {
            for (int i = 0; i < apps.length(); i++) {
                Map<String, Double> stats = appStats.get(apps.getString(i));
                if (stats == null) {
                    continue;
                }
                JSONObject app = new JSONObject();
                for (int j = 0; j < wanted.length(); j++) {
                    Double value = stats.get(wanted.getString(j));
                    if (value != null) {
                        app.put(wanted.getString(j), value);
                    }
                }
                answer.put(apps.getString(i), app);
            }
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerRecommendations(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        JSONArray installed = request.getJSONArray("installed_apps");
        List<String> installedNames = new ArrayList<>();
        for (int i = 0; i < installed.length(); i++) {
            installedNames.add(installed.getString(i));
        }
        JSONArray answer = new JSONArray();
        synchronized (this) {
            for (JSONObject app : recommendations) {
                if (!installedNames.contains(app.getString("app_package"))) {
                    answer.put(app);
                }
            }
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerFile(HttpExchange exchange, String path) throws IOException {
        byte[] content;
        String type;
        String etag;
        synchronized (this) {
            content = files.get(path);
            type = fileTypes.get(path);
            etag = fileEtags.get(path);
        }
        if (content == null) {
            send(exchange, 404, null, null);
            return;
        }
        exchange.getResponseHeaders().add("Etag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            send(exchange, 304, null, null);
        } else {
            send(exchange, 200, type, content);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Date", httpDate());
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        boolean empty = body == null || status == 304;
        exchange.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static String httpDate() {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String sha1(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(content)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
