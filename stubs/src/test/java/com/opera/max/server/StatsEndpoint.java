/*
 * Stand-in for the stats endpoint: a small HTTP server on 127.0.0.1 that takes the reports the
 * app posts (OspReporter's daily report, StatsManager360's open and alive events), keeps each
 * body by path, and answers 200 (or the status it is told to answer with).
 */
package com.opera.max.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class StatsEndpoint {
    private final HttpServer server;
    private final List<String[]> reports = new ArrayList<>();
    private int attempts;
    private int status = 200;

    public StatsEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://127.0.0.1:port, the value for AppConfig.STATS_SERVER. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void setStatus(int status) {
        this.status = status;
    }

    /** The bodies posted to a path, oldest first. */
    public synchronized List<String> getReports(String path) {
        List<String> result = new ArrayList<>();
        for (String[] report : reports) {
            if (report[0].equals(path)) {
                result.add(report[1]);
            }
        }
        return result;
    }

    /** Posts received, refused ones included. */
    public synchronized int getAttempts() {
        return attempts;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            int answer;
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = 405;
            } else {
                String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                synchronized (this) {
                    attempts++;
                    answer = status;
                    if (answer == 200) {
                        reports.add(new String[] {exchange.getRequestURI().getPath(), body});
                    }
                }
            }
            exchange.sendResponseHeaders(answer, -1);
        } finally {
            exchange.close();
        }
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
}
