/*
 * STAND-IN, not the real thing: the box's local services and the platform's servers, which can't
 * be had here. One small HTTP server on loopback, on the port of the box's log service (the code
 * names http://127.0.0.1:8087 for it), serving:
 *   /boot           the boot-address service: the URL of the config (point ServerUrls.BootAddress here)
 *   /config         the config ("all address") service, its URLs pointing back at this server
 *   /query          the order query: an order is unpaid until markPaid is called for it
 *   /auth           the monthly entitlement check: a device has none until grant is called for it
 *   /logup/...      the log service: keeps each record posted to it and answers "0"
 *   /appcenter.apk  the app center's APK, with Range requests
 */
package com.welmerio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class PlatformStandIn {
    public static final String BASE = "http://127.0.0.1:8087";

    private final HttpServer server;
    private final int heartbeatSeconds;
    private volatile byte[] apk;
    private final Map<String, Boolean> paidOrders = new ConcurrentHashMap<>();
    private final Set<String> entitledDevices = ConcurrentHashMap.newKeySet();
    private final List<String[]> records = new CopyOnWriteArrayList<>();

    public PlatformStandIn(int heartbeatSeconds, byte[] apk) throws IOException {
        this.heartbeatSeconds = heartbeatSeconds;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8087), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/boot", ex -> reply(ex, 200, BASE + "/config"));
        server.createContext("/config", ex -> reply(ex, 200, config()));
        server.createContext("/query", ex -> reply(ex, 200, order(query(ex).get("sequenceId"))));
        server.createContext("/auth", ex -> reply(ex, 200, entitlement(query(ex).get("deviceId"))));
        server.createContext("/logup/", ex -> {
            records.add(new String[] {ex.getRequestURI().getPath(), new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            reply(ex, 200, "0");
        });
        server.createContext("/appcenter.apk", this::serveApk);
        server.createContext("/", ex -> reply(ex, 404, "not found"));
        server.start();
    }

    public String bootAddress() {
        return BASE + "/boot";
    }

    public void stop() {
        server.stop(0);
    }

    /** The app center registers each order it generates: unpaid. */
    public void registerOrder(String sequenceId) {
        paidOrders.put(sequenceId, false);
    }

    public void markPaid(String sequenceId) {
        paidOrders.put(sequenceId, true);
    }

    public void grant(String deviceId) {
        entitledDevices.add(deviceId);
    }

    public void setApk(byte[] apk) {
        this.apk = apk;
    }

    /** The bodies of the records posted to this path, in the order they came. */
    public List<String> records(String path) {
        List<String> bodies = new ArrayList<>();
        for (String[] record : records) {
            if (record[0].equals(path)) {
                bodies.add(record[1]);
            }
        }
        return bodies;
    }

    public int recordCount() {
        return records.size();
    }

    private String config() {
        return "{\"result\":\"ORD-000\",\"sysConfig\":["
                + entry("GAME_ORDER_QUERY_NEW", BASE + "/query") + ","
                + entry("GAME_INQUIRY_URL", BASE + "/auth") + ","
                + entry("GAME_CENTER_URL", BASE + "/appcenter.apk") + ","
                + entry("GAME_APK_MD5", md5(apk)) + ","
                + entry("GAME_CENTER_HEART_BEAT", heartbeatSeconds + "s") + ","
                + entry("GAME_CENTER_VER", "1") + "]}";
    }

    private static String entry(String key, String value) {
        return "{\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
    }

    private String order(String sequenceId) {
        Boolean paid = sequenceId == null ? null : paidOrders.get(sequenceId);
        if (paid == null) {
            return "{\"result\":\"ORD-404\",\"message\":\"no such order\"}";
        }
        return paid ? "{\"result\":\"ORD-000\",\"message\":\"paid\"}" : "{\"result\":\"ORD-001\",\"message\":\"unpaid\"}";
    }

    private String entitlement(String deviceId) {
        return entitledDevices.contains(deviceId)
                ? "{\"returncode\":\"0\",\"description\":\"包月权益有效\"}"
                : "{\"returncode\":\"1\",\"description\":\"未订购包月\"}";
    }

    private void serveApk(HttpExchange ex) throws IOException {
        byte[] bytes = apk;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null) {
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-");
        int start = Integer.parseInt(bounds[0]);
        int end = bounds.length > 1 ? Math.min(Integer.parseInt(bounds[1]), bytes.length - 1) : bytes.length - 1;
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + bytes.length);
        ex.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes, start, end - start + 1);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
