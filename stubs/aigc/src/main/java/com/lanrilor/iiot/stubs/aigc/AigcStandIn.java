// Stand-in for the AI chat (AIGC) server that the aigc app relays to (no registry serves one).
// It answers the two calls the app makes: POST /api/chat/stream, a reply streamed as server-sent
// events and built from the request it gets (no language model), and POST /api/cancel_request,
// which stops a running stream. Nothing is stored beyond the ids of the streams seen.
package com.lanrilor.iiot.stubs.aigc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AigcStandIn {
    /** Characters per streamed chunk. */
    private static final int CHUNK = 4;

    private final HttpServer server;
    private final long delayMs;
    /** X-Request-ID of each stream seen: true once it is cancelled. */
    private final Map<String, Boolean> streams = new ConcurrentHashMap<>();

    private AigcStandIn(int port, long delayMs) throws IOException {
        this.delayMs = delayMs;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/chat/stream", this::chat);
        server.createContext("/api/cancel_request", this::cancel);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port); delayMs is the pause between chunks. */
    public static AigcStandIn start(int port, long delayMs) throws IOException {
        return new AigcStandIn(port, delayMs);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        long delay = args.length > 1 ? Long.parseLong(args[1]) : 50;
        AigcStandIn s = start(port, delay);
        System.out.println("AIGC stand-in listening on 127.0.0.1:" + s.port());
    }

    /**
     * Body {model, session_id, messages: [{role, content}]}. Events: a talk_tag (the first user
     * message, cut to 20 characters), then the reply in content chunks, then [DONE]. The reply
     * names the model and the user turn and repeats the last user message.
     */
    private void chat(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            answer(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        JSONObject req;
        try {
            req = JSON.parseObject(body(ex));
        } catch (RuntimeException e) {
            answer(ex, 400, new JSONObject().fluentPut("error", "bad JSON: " + e.getMessage()).toJSONString());
            return;
        }
        JSONArray messages = req == null ? null : req.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            answer(ex, 400, "{\"error\":\"messages is empty\"}");
            return;
        }
        String first = null;
        String last = null;
        int turns = 0;
        for (int i = 0; i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if ("user".equals(m.getString("role"))) {
                turns++;
                last = m.getString("content");
                first = first == null ? last : first;
            }
        }
        if (last == null) {
            answer(ex, 400, "{\"error\":\"no user message\"}");
            return;
        }
        String streamId = ex.getRequestHeaders().getFirst("X-Request-ID");
        if (streamId != null) {
            streams.put(streamId, false);
        }
        String sessionId = req.getString("session_id");
        String reply = "[" + req.getString("model") + "] 第" + turns + "轮: " + last;

        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            event(out, new JSONObject().fluentPut("type", "tag").fluentPut("request_id", sessionId)
                    .fluentPut("talk_tag", first.length() > 20 ? first.substring(0, 20) : first).toJSONString());
            for (int i = 0; i < reply.length(); i += CHUNK) {
                if (streamId != null && Boolean.TRUE.equals(streams.get(streamId))) {
                    event(out, new JSONObject().fluentPut("type", "cancelled").fluentPut("request_id", sessionId).toJSONString());
                    break;
                }
                String chunk = reply.substring(i, Math.min(reply.length(), i + CHUNK));
                event(out, new JSONObject().fluentPut("type", "content").fluentPut("request_id", sessionId)
                        .fluentPut("content", chunk).toJSONString());
                pause();
            }
            event(out, "[DONE]");
        } catch (IOException e) {
            // the client went away
        }
    }

    /** Body {request_id}: 200 and the stream stops at its next chunk; 404 for an id never seen. */
    private void cancel(HttpExchange ex) throws IOException {
        JSONObject req;
        try {
            req = JSON.parseObject(body(ex));
        } catch (RuntimeException e) {
            answer(ex, 400, "{\"error\":\"bad JSON\"}");
            return;
        }
        String id = req == null ? null : req.getString("request_id");
        if (id == null || !streams.containsKey(id)) {
            answer(ex, 404, new JSONObject().fluentPut("request_id", id).fluentPut("cancelled", false).toJSONString());
            return;
        }
        streams.put(id, true);
        answer(ex, 200, new JSONObject().fluentPut("request_id", id).fluentPut("cancelled", true).toJSONString());
    }

    private void pause() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
