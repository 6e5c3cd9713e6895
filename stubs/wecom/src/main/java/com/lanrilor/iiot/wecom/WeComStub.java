// Stand-in for the WeCom (企业微信) server API at qyapi.weixin.qq.com, which cannot be reached
// here. It serves the calls the messagepush app makes, in WeCom's own form (HTTP 200 with errcode
// and errmsg in the JSON body):
//   GET|POST /cgi-bin/gettoken?corpid=..&corpsecret=..      an access token per app (2 h)
//   POST /cgi-bin/user/create?access_token=..               a member {userid, name, mobile}
//   POST /cgi-bin/user/getuserid?access_token=..            {mobile} -> {userid}
//   POST /cgi-bin/message/send?access_token=..              app message; unknown members come
//                                                           back in invaliduser
//   POST /cgi-bin/webhook/send?key=..                       group-robot message (text, markdown)
// and GET /stub/messages, the messages and robot posts received so far (for tries by hand).
// Members, tokens and messages are kept in memory only.
package com.lanrilor.iiot.wecom;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class WeComStub {

    private static final long TOKEN_SECONDS = 7200;

    private final HttpServer server;
    /** access token -> corp id and its expiry (ms). */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    /** corp id -> (userid -> member). */
    private final Map<String, Map<String, JSONObject>> members = new ConcurrentHashMap<>();
    private final List<JSONObject> received = new ArrayList<>();

    private WeComStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cgi-bin/gettoken", this::getToken);
        server.createContext("/cgi-bin/user/create", this::createUser);
        server.createContext("/cgi-bin/user/getuserid", this::getUserId);
        server.createContext("/cgi-bin/message/send", this::sendMessage);
        server.createContext("/cgi-bin/webhook/send", this::webhook);
        server.createContext("/stub/messages", ex -> {
            synchronized (received) {
                answer(ex, JSON.toJSONString(received));
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port (see {@link #port()}). */
    public static WeComStub start(int port) throws IOException {
        return new WeComStub(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The app messages and robot posts received so far, each with its "path" and "body". */
    public List<JSONObject> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        WeComStub wecom = start(port);
        System.out.println("WeCom stand-in listening on 127.0.0.1:" + wecom.port());
    }

    private void getToken(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String corpId = q.get("corpid");
        String secret = q.get("corpsecret");
        // Any non-blank corpid and corpsecret get a token here, whereas WeCom checks both and
        // refuses a wrong secret.
        if (isBlank(corpId) || isBlank(secret)) {
            answer(ex, error(41002, "corpid and corpsecret missing"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, new Object[]{corpId, System.currentTimeMillis() + TOKEN_SECONDS * 1000});
        JSONObject ok = error(0, "ok");
        ok.put("access_token", token);
        ok.put("expires_in", TOKEN_SECONDS);
        answer(ex, ok);
    }

    private void createUser(HttpExchange ex) throws IOException {
        String corpId = corpOf(ex);
        if (corpId == null) {
            return;
        }
        JSONObject body = body(ex);
        if (body == null || isBlank(body.getString("userid"))) {
            answer(ex, error(41009, "missing userid"));
            return;
        }
        // An existing userid is silently overwritten here, whereas WeCom refuses to create a
        // member whose userid already exists.
        members.computeIfAbsent(corpId, k -> new ConcurrentHashMap<>()).put(body.getString("userid"), body);
        answer(ex, error(0, "created"));
    }

    private void getUserId(HttpExchange ex) throws IOException {
        String corpId = corpOf(ex);
        if (corpId == null) {
            return;
        }
        JSONObject body = body(ex);
        String mobile = body == null ? null : body.getString("mobile");
        for (JSONObject m : members.getOrDefault(corpId, new HashMap<>()).values()) {
            if (mobile != null && mobile.equals(m.getString("mobile"))) {
                JSONObject ok = error(0, "ok");
                ok.put("userid", m.getString("userid"));
                answer(ex, ok);
                return;
            }
        }
        answer(ex, error(46004, "user not found by mobile"));
    }

    private void sendMessage(HttpExchange ex) throws IOException {
        String corpId = corpOf(ex);
        if (corpId == null) {
            return;
        }
        JSONObject body = body(ex);
        if (body == null || isBlank(body.getString("msgtype")) || body.getJSONObject(body.getString("msgtype")) == null) {
            answer(ex, error(40008, "invalid message type"));
            return;
        }
        Map<String, JSONObject> directory = members.getOrDefault(corpId, new HashMap<>());
        List<String> invalid = new ArrayList<>();
        // The agentid is not checked here, and "@all" counts as an unknown member, whereas WeCom
        // requires agentid and sends "@all" to every member in the app's range.
        for (String user : String.valueOf(body.getString("touser")).split("\\|")) {
            if (!directory.containsKey(user)) {
                invalid.add(user);
            }
        }
        keep(ex, body);
        JSONObject ok = error(0, "ok");
        ok.put("invaliduser", String.join("|", invalid));
        ok.put("msgid", UUID.randomUUID().toString());
        answer(ex, ok);
    }

    private void webhook(HttpExchange ex) throws IOException {
        // Any non-blank key is accepted here, whereas WeCom accepts only the key of an existing
        // group robot.
        if (isBlank(query(ex).get("key"))) {
            answer(ex, error(93000, "invalid webhook url"));
            return;
        }
        JSONObject body = body(ex);
        String type = body == null ? null : body.getString("msgtype");
        // This stub refuses the image, news, file and template card messages that WeCom's group
        // robot also takes.
        if (!"text".equals(type) && !"markdown".equals(type)) {
            answer(ex, error(40008, "invalid message type"));
            return;
        }
        JSONObject content = body.getJSONObject(type);
        if (content == null || isBlank(content.getString("content"))) {
            answer(ex, error(44004, "empty content"));
            return;
        }
        keep(ex, body);
        answer(ex, error(0, "ok"));
    }

    /** The corp of a valid access_token, or null after answering the error. */
    private String corpOf(HttpExchange ex) throws IOException {
        Object[] t = tokens.get(String.valueOf(query(ex).get("access_token")));
        if (t == null || (Long) t[1] < System.currentTimeMillis()) {
            answer(ex, error(40014, "invalid access_token"));
            return null;
        }
        return (String) t[0];
    }

    private void keep(HttpExchange ex, JSONObject body) {
        JSONObject entry = new JSONObject();
        entry.put("path", ex.getRequestURI().getPath());
        entry.put("body", body);
        synchronized (received) {
            received.add(entry);
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? null : JSON.parseObject(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("errcode", code);
        o.put("errmsg", msg);
        return o;
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    private static void answer(HttpExchange ex, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
