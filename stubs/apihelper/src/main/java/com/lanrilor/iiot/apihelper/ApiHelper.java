// Stand-in for the deployment helper service (the sidecar that ApiProxy asks at
// sie.api.adapt.app.requestHost in distributed mode). It answers the calls ApiProxy and OkHttpUtil
// make: current service and container names, all service names of an app, and per-tenant custom
// data (get/set/map), kept in memory.
package com.lanrilor.iiot.apihelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiHelper {

    private final HttpServer server;
    private final String serviceName;
    private final String containerName;
    private final List<String> serviceNames;
    /** tenantId -> (key -> value), in insertion order per tenant */
    private final Map<String, Map<String, String>> customData = new ConcurrentHashMap<>();

    private ApiHelper(int port, String serviceName, String containerName, List<String> otherServices)
            throws IOException {
        this.serviceName = serviceName;
        this.containerName = containerName;
        this.serviceNames = new ArrayList<>();
        this.serviceNames.add(serviceName);
        for (String s : otherServices) {
            if (!s.isBlank() && !serviceNames.contains(s)) {
                serviceNames.add(s);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts the stand-in on 127.0.0.1:port (0 picks a free port). Every service of the deployment
     * runs every app, so getAllSvcName answers the same services for any app.
     */
    public static ApiHelper start(int port, String serviceName, String containerName,
                                  List<String> otherServices) throws IOException {
        return new ApiHelper(port, serviceName, containerName, otherServices);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try {
            if ("GET".equals(method) && path.equals("/getCurrentSvcName")) {
                reply(ex, 200, serviceName);
            } else if ("GET".equals(method) && path.equals("/getCurrentContainerName")) {
                reply(ex, 200, containerName);
            } else if ("GET".equals(method) && path.startsWith("/getAllSvcName/")) {
                JSONArray services = new JSONArray();
                for (String name : serviceNames) {
                    JSONObject svc = new JSONObject();
                    svc.put("name", name);
                    svc.put("isValid", true);
                    services.add(svc);
                }
                reply(ex, 200, services.toJSONString());
            } else if ("GET".equals(method) && path.startsWith("/getCustomMap/")) {
                String tenantId = path.substring("/getCustomMap/".length());
                // values stay JSON strings, as the real service answers them
                reply(ex, 200, JSON.toJSONString(customData.getOrDefault(tenantId, Map.of())));
            } else if ("POST".equals(method) && path.equals("/setCustomData")) {
                JSONObject body = JSON.parseObject(readBody(ex));
                customData.computeIfAbsent(body.getString("tenantId"), t -> new LinkedHashMap<>())
                        .put(body.getString("key"), body.getString("value"));
                reply(ex, 200, "true");
            } else if ("POST".equals(method) && path.equals("/getCustomData")) {
                JSONObject body = JSON.parseObject(readBody(ex));
                String value = customData.getOrDefault(body.getString("tenantId"), Map.of())
                        .get(body.getString("key"));
                reply(ex, 200, value == null ? "" : value);
            } else {
                reply(ex, 404, "not found: " + method + " " + path);
            }
        } catch (RuntimeException e) {
            reply(ex, 400, String.valueOf(e.getMessage()));
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    /**
     * Usage: ApiHelper [port] [serviceName] [containerName] [otherService,otherService...]
     * Defaults: 4500, iiot-server, iiot-server-0, none.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4500;
        String service = args.length > 1 ? args[1] : "iiot-server";
        String container = args.length > 2 ? args[2] : service + "-0";
        List<String> others = args.length > 3 ? Arrays.asList(args[3].split(",")) : List.of();
        ApiHelper helper = start(port, service, container, others);
        System.out.println("apihelper stand-in on 127.0.0.1:" + helper.port() + ", service " + service
                + ", container " + container);
    }
}
