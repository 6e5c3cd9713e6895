// Stand-in for a Grafana Loki server (no Maven or Debian package runs one). It serves the two
// calls the base app's Loki client makes: POST /loki/api/v1/push (JSON streams, optionally gzip)
// and GET /loki/api/v1/query_range with a LogQL stream selector and line filters. Entries are
// kept in memory only.
package com.lanrilor.iiot.loki;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class LokiStub {

    /** One stored log line. */
    private static final class Entry {
        final Map<String, String> labels;
        final long ns;
        final String line;

        Entry(Map<String, String> labels, long ns, String line) {
            this.labels = labels;
            this.ns = ns;
            this.line = line;
        }
    }

    private final HttpServer server;
    private final List<Entry> entries = new ArrayList<>();

    private LokiStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/loki/api/v1/push", this::push);
        server.createContext("/loki/api/v1/query_range", this::queryRange);
        server.createContext("/ready", ex -> answer(ex, 200, "text/plain", "ready"));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 picks a free port (see {@link #port()}).
     */
    public static LokiStub start(int port) throws IOException {
        return new LokiStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3100;
        LokiStub loki = start(port);
        System.out.println("Loki stand-in listening on 127.0.0.1:" + loki.port());
    }

    // ---- push ----

    private void push(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "text/plain", "method not allowed");
            return;
        }
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        // Only JSON pushes are taken here. Loki also accepts its protobuf push
        // (application/x-protobuf), which gets 415 from this stub.
        if (contentType != null && !contentType.toLowerCase().contains("json")) {
            answer(ex, 415, "text/plain", "only JSON pushes are supported: " + contentType);
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (encoding != null && encoding.toLowerCase().contains("gzip")) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        List<Entry> received = new ArrayList<>();
        try {
            JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            JSONArray streams = json.getJSONArray("streams");
            if (streams == null) {
                throw new IllegalArgumentException("missing streams");
            }
            for (int i = 0; i < streams.size(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                Map<String, String> labels = new TreeMap<>();
                JSONObject labelJson = stream.getJSONObject("stream");
                if (labelJson == null || labelJson.isEmpty()) {
                    throw new IllegalArgumentException("a stream needs at least one label");
                }
                labelJson.forEach((k, v) -> labels.put(k, String.valueOf(v)));
                JSONArray values = stream.getJSONArray("values");
                for (int j = 0; values != null && j < values.size(); j++) {
                    JSONArray value = values.getJSONArray(j);
                    received.add(new Entry(labels, Long.parseLong(value.getString(0)), value.getString(1)));
                }
            }
        } catch (RuntimeException e) {
            answer(ex, 400, "text/plain", "bad push: " + e.getMessage());
            return;
        }
        synchronized (entries) {
            entries.addAll(received);
        }
        answer(ex, 204, null, null);
    }

    // ---- query_range ----

    private void queryRange(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        Query query;
        long start;
        long end;
        int limit;
        boolean forward;
        try {
            query = Query.parse(params.getOrDefault("query", ""));
            // Times parse only as integer nanoseconds here. Loki also accepts RFC3339 and Unix
            // seconds with a fraction, which give 400 in this stub.
            end = params.containsKey("end") ? Long.parseLong(params.get("end")) : System.currentTimeMillis() * 1_000_000L;
            start = params.containsKey("start") ? Long.parseLong(params.get("start")) : end - 3600L * 1_000_000_000L;
            limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 100;
            String direction = params.getOrDefault("direction", "backward");
            if (!"forward".equals(direction) && !"backward".equals(direction)) {
                throw new IllegalArgumentException("invalid direction " + direction);
            }
            forward = "forward".equals(direction);
        } catch (RuntimeException e) {
            answer(ex, 400, "text/plain", "parse error: " + e.getMessage());
            return;
        }

        List<Entry> matched = new ArrayList<>();
        synchronized (entries) {
            for (Entry e : entries) {
                // start is inclusive, end is exclusive, as in Loki
                if (e.ns >= start && e.ns < end && query.matches(e)) {
                    matched.add(e);
                }
            }
        }
        Comparator<Entry> byTime = Comparator.comparingLong(e -> e.ns);
        matched.sort(forward ? byTime : byTime.reversed());
        // This stub puts no upper bound on limit, while Loki refuses a limit above its
        // max_entries_limit_per_query setting.
        if (limit > 0 && matched.size() > limit) {
            matched = matched.subList(0, limit);
        }

        Map<Map<String, String>, JSONArray> byStream = new LinkedHashMap<>();
        for (Entry e : matched) {
            JSONArray value = new JSONArray();
            value.add(Long.toString(e.ns));
            value.add(e.line);
            byStream.computeIfAbsent(e.labels, k -> new JSONArray()).add(value);
        }
        JSONArray result = new JSONArray();
        byStream.forEach((labels, values) -> {
            JSONObject stream = new JSONObject();
            stream.put("stream", new JSONObject(new LinkedHashMap<>(labels)));
            stream.put("values", values);
            result.add(stream);
        });
        JSONObject data = new JSONObject();
        data.put("resultType", "streams");
        data.put("result", result);
        // Stats stay empty here, while Loki fills them with query statistics.
        data.put("stats", new JSONObject());
        JSONObject answer = new JSONObject();
        answer.put("status", "success");
        answer.put("data", data);
        answer(ex, 200, "application/json", answer.toJSONString());
    }

    /**
     * A LogQL log query: a stream selector {a="x", b=~"y|z", c!="w", d!~"v"} and then any number
     * of line filters |= "s", != "s", |~ "re", !~ "re".
     */
    private static final class Query {
        final List<String[]> matchers = new ArrayList<>();   // name, op, value
        final List<Pattern> matcherPatterns = new ArrayList<>();
        final List<String[]> filters = new ArrayList<>();    // op, value
        final List<Pattern> filterPatterns = new ArrayList<>();

        static Query parse(String text) {
            Query q = new Query();
            Lexer lx = new Lexer(text);
            lx.expect('{');
            boolean positive = false;
            while (true) {
                lx.skipSpaces();
                if (lx.peek() == '}') {
                    lx.pos++;
                    break;
                }
                String name = lx.name();
                String op = lx.op("=~", "!~", "!=", "=");
                String value = lx.string();
                q.matchers.add(new String[]{name, op, value});
                // Patterns are Java regexes here. Loki uses Go's RE2 syntax, so some expressions
                // compile in only one of them.
                q.matcherPatterns.add(op.endsWith("~") ? Pattern.compile("^(?:" + value + ")$") : null);
                if (("=".equals(op) && !value.isEmpty()) || ("=~".equals(op) && !Pattern.matches("^(?:" + value + ")$", ""))) {
                    positive = true;
                }
                lx.skipSpaces();
                if (lx.peek() == ',') {
                    lx.pos++;
                } else if (lx.peek() != '}') {
                    throw new IllegalArgumentException("unexpected character at " + lx.pos);
                }
            }
            if (!positive) {
                throw new IllegalArgumentException("queries require at least one regexp or equality matcher that does not have an empty-compatible value");
            }
            // Only line filters may follow the selector here. Parser stages, label filters and
            // metric queries, which Loki accepts, give 400 in this stub.
            while (true) {
                lx.skipSpaces();
                if (lx.atEnd()) {
                    break;
                }
                String op = lx.op("|=", "!=", "|~", "!~");
                String value = lx.string();
                q.filters.add(new String[]{op, value});
                q.filterPatterns.add(op.endsWith("~") ? Pattern.compile(value) : null);
            }
            return q;
        }

        boolean matches(Entry e) {
            for (int i = 0; i < matchers.size(); i++) {
                String[] m = matchers.get(i);
                String actual = e.labels.getOrDefault(m[0], "");
                boolean ok;
                switch (m[1]) {
                    case "=": ok = actual.equals(m[2]); break;
                    case "!=": ok = !actual.equals(m[2]); break;
                    case "=~": ok = matcherPatterns.get(i).matcher(actual).matches(); break;
                    default: ok = !matcherPatterns.get(i).matcher(actual).matches(); break;
                }
                if (!ok) {
                    return false;
                }
            }
            for (int i = 0; i < filters.size(); i++) {
                String[] f = filters.get(i);
                boolean ok;
                switch (f[0]) {
                    case "|=": ok = e.line.contains(f[1]); break;
                    case "!=": ok = !e.line.contains(f[1]); break;
                    case "|~": ok = filterPatterns.get(i).matcher(e.line).find(); break;
                    default: ok = !filterPatterns.get(i).matcher(e.line).find(); break;
                }
                if (!ok) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Lexer {
        final String s;
        int pos;

        Lexer(String s) {
            this.s = s;
        }

        boolean atEnd() {
            return pos >= s.length();
        }

        char peek() {
            if (atEnd()) {
                throw new IllegalArgumentException("unexpected end of query");
            }
            return s.charAt(pos);
        }

        void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
        }

        void expect(char c) {
            skipSpaces();
            if (peek() != c) {
                throw new IllegalArgumentException("expected '" + c + "' at " + pos);
            }
            pos++;
        }

        String name() {
            skipSpaces();
            int begin = pos;
            while (!atEnd() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
                pos++;
            }
            if (begin == pos || Character.isDigit(s.charAt(begin))) {
                throw new IllegalArgumentException("expected a label name at " + begin);
            }
            return s.substring(begin, pos);
        }

        String op(String... ops) {
            skipSpaces();
            for (String op : ops) {
                if (s.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            throw new IllegalArgumentException("expected an operator at " + pos);
        }

        /** A "double-quoted" string with backslash escapes, or a `raw` string. */
        String string() {
            skipSpaces();
            char quote = peek();
            if (quote != '"' && quote != '`') {
                throw new IllegalArgumentException("expected a string at " + pos);
            }
            pos++;
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = peek();
                pos++;
                if (c == quote) {
                    return sb.toString();
                }
                if (c == '\\' && quote == '"') {
                    char n = peek();
                    pos++;
                    switch (n) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        // Any other escape gives the character itself, so \d becomes d. Loki reads
                        // double-quoted strings with Go escape rules and refuses unknown escapes.
                        default: sb.append(n); break;
                    }
                } else {
                    sb.append(c);
                }
            }
        }
    }

    private static void answer(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        }
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }
}
