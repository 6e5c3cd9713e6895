package com.lanrilor.iiot.apps.systemstore;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Small helpers shared by the store tests. */
final class StoreTestSupport {
    static final String PG_URL = "jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=public";

    private StoreTestSupport() {
    }

    /**
     * Arguments alternate key and value. Keys must be Strings, and an odd count throws on the last
     * key. The HashMap keeps no order.
     */
    static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Parsed in the JVM's default time zone. A new formatter is made on each call because
     * SimpleDateFormat is not thread-safe.
     */
    static long millis(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs body while config/dbcp.properties names another database (the engine keeps its own pool). */
    static <T> T withDbcp(String url, Supplier<T> body) throws IOException {
        Path dir = Files.createTempDirectory("dbcp");
        // Only url varies; username and password are always iiot.
        Files.write(dir.resolve("dbcp.properties"), ("url=" + url + "\nusername=iiot\npassword=iiot\n").getBytes(StandardCharsets.UTF_8));
        String old = System.getProperty("snest.config.dir");
        System.setProperty("snest.config.dir", dir.toString());
        try {
            return body.get();
        } finally {
            // The old property is restored before reload, so ConfigUtils reads the normal config
            // again even when body throws.
            if (old == null) {
                System.clearProperty("snest.config.dir");
            } else {
                System.setProperty("snest.config.dir", old);
            }
            ConfigUtils.reload();
        }
    }

    static HttpResponse<byte[]> rpc(int port, String model, String service, String args) throws Exception {
        // model, service and args are pasted in unescaped, so args must already be valid JSON.
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_systemstore\","
                + "\"model\":\"" + model + "\",\"service\":\"" + service + "\",\"args\":" + args + ","
                + "\"context\":{},\"tag\":\"master\"}}";
        HttpRequest req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofByteArray());
    }

    static String messages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Joins every message down the cause chain; a missing message shows as null.
        for (Throwable c = t; c != null; c = c.getCause()) {
            sb.append(c.getMessage()).append(" | ");
        }
        return sb.toString();
    }
}
