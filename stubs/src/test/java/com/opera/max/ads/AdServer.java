/*
 * Stand-in for the ad server (ad configuration, ad lists, real-time bids, app-box menu, placements
 * and server-kept ads): a small HTTP server on 127.0.0.1 that answers each path (with its query)
 * with the body the test gave for it, and 404 for any other. It records the paths asked for.
 */
package com.opera.max.ads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AdServer {
    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final List<String> requests = new ArrayList<>();

    public AdServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getRawPath();
                String query = exchange.getRequestURI().getRawQuery();
                String key = query == null ? path : path + "?" + query;
                synchronized (requests) {
                    requests.add(key);
                }
                String body = answers.get(key);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
                if (body != null) {
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(bytes);
                    }
                }
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * The address to point the app at, ending in "/".
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Answers path (relative, with its query) with body.
     */
    public void answer(String path, String body) {
        answers.put("/" + path, body);
    }

    public int count(String path) {
        int count = 0;
        synchronized (requests) {
            for (String request : requests) {
                if (request.equals("/" + path)) {
                    count++;
                }
            }
        }
        return count;
    }

    public void stop() {
        server.stop(0);
    }
}
