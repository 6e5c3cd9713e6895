// Stand-in for TDengine (taosAdapter's REST SQL endpoint) and for the "TDengine proxy" write
// service that tdstore sends gzip batches to. Not TDengine: a small HTTP server over an H2
// database that answers the SQL subset the platform sends, in the TDengine REST answer format.
package com.lanrilor.iiot.stubs.tdengine;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class TDengineStandIn implements AutoCloseable {

    private final HttpServer server;
    private final TdEngine engine;
    private final String user;
    private final String password;

    private TDengineStandIn(int port, String jdbcUrl, String user, String password) throws Exception {
        this.engine = new TdEngine(jdbcUrl);
        this.user = user;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/sql", this::sql);
        server.createContext("/TDengineProxyGzip", this::proxy);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with an in-memory database and user root/taosdata. */
    public static TDengineStandIn start(int port) throws Exception {
        return start(port, "jdbc:h2:mem:tdengine" + System.nanoTime() + ";DB_CLOSE_DELAY=-1", "root", "taosdata");
    }

    public static TDengineStandIn start(int port, String h2Url, String user, String password) throws Exception {
        String url = h2Url + ";DATABASE_TO_LOWER=TRUE;NON_KEYWORDS=VALUE,KEY,VALUES,TOP,MINUTE,SECOND,HOUR,DAY,MONTH,YEAR,USER";
        return new TDengineStandIn(port, url, user, password);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() throws Exception {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        engine.close();
    }

    /** Arguments: port [h2 file path, e.g. ./data/tdengine] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6041;
        String h2 = args.length > 1 ? "jdbc:h2:file:" + args[1] : "jdbc:h2:mem:tdengine;DB_CLOSE_DELAY=-1";
        TDengineStandIn s = start(port, h2, System.getProperty("tdengine.user", "root"), System.getProperty("tdengine.password", "taosdata"));
        System.out.println("TDengine stand-in listening on 127.0.0.1:" + s.port());
    }

    private void sql(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, error(0xFFFF, "method not allowed"));
                return;
            }
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, error(0x0357, "Authentication failure"));
                return;
            }
            String path = ex.getRequestURI().getPath();
            String db = path.length() > "/rest/sql/".length() ? path.substring("/rest/sql/".length()) : null;
            String body = new String(readBody(ex, false), StandardCharsets.UTF_8);
            TdEngine.Result r = engine.execute(body, db);
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("code", 0);
            List<List<Object>> meta = new ArrayList<>();
            for (Object[] m : r.meta) {
                meta.add(List.of(m));
            }
            out.put("column_meta", meta);
            out.put("data", r.rows);
            out.put("rows", r.rows.size());
            reply(ex, 200, JSON.toJSONString(out, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue));
        } catch (TdException e) {
            reply(ex, 200, error(e.code, e.getMessage()));
        } catch (Exception e) {
            reply(ex, 200, error(TdEngine.ERR_INTERNAL, String.valueOf(e.getMessage())));
        }
    }

    /** POST /TDengineProxyGzip?database=&measurement= with a gzip JSON list; answers "success". */
    @SuppressWarnings("unchecked")
    private void proxy(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex, true);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Object o : JSONArray.parseArray(new String(body, StandardCharsets.UTF_8))) {
                items.add((Map<String, Object>) o);
            }
            engine.proxyWrite(q.get("database"), q.get("measurement"), items);
            replyText(ex, 200, "success");
        } catch (Exception e) {
            replyText(ex, 500, "error: " + e.getMessage());
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.equals(user + ":" + password);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) {
            return q;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex, boolean gzip) throws IOException {
        try (InputStream raw = ex.getRequestBody()) {
            byte[] data = raw.readAllBytes();
            boolean compressed = gzip || "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            if (compressed && data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
                try (GZIPInputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data));
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    in.transferTo(out);
                    return out.toByteArray();
                }
            }
            return data;
        }
    }

    private static String error(int code, String desc) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("desc", desc);
        return JSON.toJSONString(m);
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json);
    }

    private static void replyText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
