// Stand-in for the PowerJob scheduling server, which no registry serves (only its client and worker
// libraries are on Maven Central). It answers the calls that the archive and backup apps make: app
// registration under /appInfo, the client's /openApi calls (app login with the md5 of the app
// password and a token per login; saving, enabling, disabling and deleting jobs; run requests and
// stopping or cancelling their instances), and the embedded worker's app check, server discovery
// and heartbeats. Apps, jobs, instances and workers are kept in memory with their ids and enabled
// flags; it neither fires CRON jobs nor dispatches instances to the workers.
package com.lanrilor.iiot.stubs.powerjob;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class PowerJobStandIn {
    /** Job status as the server reports it. */
    public static final int ENABLE = 1;
    public static final int DISABLE = 2;
    /** Instance status: waiting for dispatch, cancelled, stopped. */
    private static final int WAITING_DISPATCH = 1;
    private static final int CANCELED = 9;
    private static final int STOPPED = 10;

    private final Server server;
    private final AtomicLong ids = new AtomicLong();
    /** Apps by name: id, appName, password. */
    private final Map<String, JSONObject> apps = new ConcurrentHashMap<>();
    /** Access token of each client login -> app id. */
    private final Map<String, Long> tokens = new ConcurrentHashMap<>();
    /** Jobs by id: the saved request with id, appId and status. */
    private final Map<Long, JSONObject> jobs = new ConcurrentHashMap<>();
    /** Instances by id: jobId, instanceParams, status. */
    private final Map<Long, JSONObject> instances = new ConcurrentHashMap<>();
    /** Worker address -> last heartbeat (server time, ms). */
    private final Map<String, Long> workers = new ConcurrentHashMap<>();

    private PowerJobStandIn(int port) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
                base.setHandled(true);
                serve(target, req, resp);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0: a free port). */
    public static PowerJobStandIn start(int port) throws Exception {
        return new PowerJobStandIn(port);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** host:port, as the apps' pj_server_address settings take it. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    public void stop() throws Exception {
        server.stop();
    }

    /** A copy of a saved job (status ENABLE or DISABLE), or null when there is none or it was deleted. */
    public JSONObject job(long id) {
        JSONObject job = jobs.get(id);
        return job == null ? null : (JSONObject) job.clone();
    }

    /** The addresses of the workers that sent a heartbeat. */
    public List<String> workers() {
        return List.copyOf(workers.keySet());
    }

    public static void main(String[] args) throws Exception {
        PowerJobStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 7700);
        System.out.println("PowerJob stand-in listening on " + s.address());
    }

    private void serve(String target, HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String type = req.getContentType();
        JSONObject in = type != null && type.startsWith("application/json")
                ? JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)) : new JSONObject();
        req.getParameterMap().forEach((k, v) -> in.putIfAbsent(k, v[0]));
        Object out;
        try {
            out = target.startsWith("/openApi/") && !target.equals("/openApi/authApp") ? openApi(target, in, req, resp) : call(target, in, resp);
        } catch (IllegalArgumentException e) {
            out = failed(e.getMessage());
        }
        if (out == null) {
            resp.sendError(404);
            return;
        }
        resp.setContentType("application/json;charset=utf-8");
        resp.getOutputStream().write(JSON.toJSONString(out).getBytes(StandardCharsets.UTF_8));
    }

    /** App registration, client login and the worker's calls; null for an unknown path. */
    private Object call(String target, JSONObject in, HttpServletResponse resp) {
        switch (target) {
            case "/appInfo/list": {
                String condition = in.getString("condition") == null ? "" : in.getString("condition");
                return ok(apps.values().stream().filter(a -> a.getString("appName").contains(condition))
                        .map(a -> new JSONObject().fluentPut("id", a.get("id")).fluentPut("appName", a.get("appName")))
                        .collect(Collectors.toList()));
            }
            case "/appInfo/save": {
                String name = required(in, "appName");
                JSONObject app = new JSONObject().fluentPut("id", ids.incrementAndGet()).fluentPut("appName", name)
                        .fluentPut("password", required(in, "password"));
                if (apps.putIfAbsent(name, app) != null) {
                    return failed("appName " + name + " already exists");
                }
                return ok(app.get("id"));
            }
            case "/appInfo/delete": {
                long appId = in.getLongValue("appId");
                boolean removed = apps.values().removeIf(a -> a.getLongValue("id") == appId);
                return removed ? ok(null) : failed("no app with id " + appId);
            }
            case "/openApi/authApp": {
                JSONObject app = app(in.getString("appName"));
                String password = app.getString("password");
                String given = in.getString("encryptedPassword");
                if (!("md5".equalsIgnoreCase(in.getString("encryptType")) ? md5(password) : password).equals(given)) {
                    return failed("wrong password of app " + app.getString("appName"));
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, app.getLong("id"));
                resp.setHeader("X-POWERJOB-AUTH-PASSED", "true");
                return ok(new JSONObject().fluentPut("appId", app.get("id")).fluentPut("token", token));
            }
            case "/server/assert":
                return ok(app(in.getString("appName")).get("id"));
            case "/server/acquire":
                // HTTP workers send their heartbeats to the address returned here: this server
                return ok(address());
            case "/server/workerHeartbeat":
                workers.put(required(in, "workerAddress"), System.currentTimeMillis());
                return ok(null);
            default:
                return null;
        }
    }

    /** The client's calls after login: the token must be one this server gave to the app. */
    private Object openApi(String target, JSONObject in, HttpServletRequest req, HttpServletResponse resp) {
        Long appId = tokens.get(String.valueOf(req.getHeader("X-POWERJOB-ACCESS-TOKEN")));
        boolean passed = appId != null && appId.toString().equals(req.getHeader("X-POWERJOB-APP-ID"));
        resp.setHeader("X-POWERJOB-AUTH-PASSED", String.valueOf(passed));
        if (!passed) {
            return failed("auth failed");
        }
        switch (target) {
            case "/openApi/saveJob": {
                required(in, "jobName");
                required(in, "processorInfo");
                String timeType = required(in, "timeExpressionType");
                if (!"API".equals(timeType) && !"WORKFLOW".equals(timeType)) {
                    // Only the presence of timeExpression is checked here. A CRON expression that
                    // cannot be parsed is still saved, whereas the PowerJob server rejects it when
                    // the job is saved.
                    required(in, "timeExpression");
                }
                Long id = in.getLong("id");
                if (id != null) {
                    job(id, appId);
                } else {
                    id = ids.incrementAndGet();
                }
                in.fluentPut("id", id).fluentPut("appId", appId).put("status", in.getBooleanValue("enable") ? ENABLE : DISABLE);
                jobs.put(id, in);
                return ok(id);
            }
            case "/openApi/enableJob":
                job(in.getLongValue("jobId"), appId).put("status", ENABLE);
                return ok(null);
            case "/openApi/disableJob":
                job(in.getLongValue("jobId"), appId).put("status", DISABLE);
                return ok(null);
            case "/openApi/deleteJob":
                // The job is removed outright, so job(id) then gives null. The PowerJob server
                // keeps a deleted job and only sets its status to deleted.
                jobs.remove(job(in.getLongValue("jobId"), appId).getLong("id"));
                return ok(null);
            case "/openApi/runJob2": {
                long jobId = job(in.getLongValue("jobId"), appId).getLongValue("id");
                long instanceId = ids.incrementAndGet();
                instances.put(instanceId, new JSONObject().fluentPut("jobId", jobId)
                        .fluentPut("instanceParams", in.get("instanceParams")).fluentPut("status", WAITING_DISPATCH));
                return ok(instanceId).fluentPut("code", "SUCCESS");
            }
            case "/openApi/stopInstance":
                instance(in.getLongValue("instanceId"), appId).put("status", STOPPED);
                return ok(null);
            case "/openApi/cancelInstance":
                instance(in.getLongValue("instanceId"), appId).put("status", CANCELED);
                return ok(null);
            default:
                return null;
        }
    }

    private JSONObject app(String name) {
        JSONObject app = name == null ? null : apps.get(name);
        if (app == null) {
            throw new IllegalArgumentException("no app named " + name + ", register it first");
        }
        return app;
    }

    private JSONObject job(long id, long appId) {
        JSONObject job = jobs.get(id);
        if (job == null || job.getLongValue("appId") != appId) {
            throw new IllegalArgumentException("no job with id " + id);
        }
        return job;
    }

    private JSONObject instance(long id, long appId) {
        JSONObject instance = instances.get(id);
        if (instance == null) {
            throw new IllegalArgumentException("no instance with id " + id);
        }
        job(instance.getLongValue("jobId"), appId);
        return instance;
    }

    private static String required(JSONObject in, String key) {
        String value = in.getString(key);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException(key + " is required");
        }
        return value;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("success", true).fluentPut("data", data);
    }

    private static JSONObject failed(String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("message", message);
    }

    private static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
