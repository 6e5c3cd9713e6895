/*
 * Starts a local HTTP server that echoes each request's method, Content-Type and body. It then
 * boots the engine, points server.api at that server and server.websocket at a fixed local
 * address, and creates one thing entity. Tests check that mi_base_data_set lists the entity as an
 * API data set next to stored sets, that executeAPI posts the expected request to the echo server,
 * and that the websocket set info for a screen design builds a Subscribe message for the entity's
 * tags. setConfig writes the stored configuration row and then also calls setByKey with the same
 * value.
 */
package com.lanrilor.iiot.apps.datasource;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Thing entities as data sets of the screen designer (host model mi_base_data_set), through the
 * engine; the entity's API endpoint is a local HTTP server.
 */
class DataSetTest {
    /**
     * The local HTTP server that executeAPI reaches; it answers every request under /api with the
     * request echoed back.
     */
    private static HttpServer api;
    private static String entityId;
    private static String entityName;

    @BeforeAll
    static void boot() throws Exception {
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/api", exchange -> {
            byte[] in = exchange.getRequestBody().readAllBytes();
            // The body is method, Content-Type and raw request body separated by spaces, e.g.
            // "POST application/json;charset=utf-8 {...}"; a missing header appears as null.
            byte[] out = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + new String(in, StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        api.start();
        ThingEngine.engine();
        // Set only after the server has started, because its port is known only then.
        setConfig("server.api", "http://127.0.0.1:" + api.getAddress().getPort() + "/api");
        setConfig("server.websocket", "ws://127.0.0.1:8888/ws");
        entityName = unique("pump");
        entityId = ThingEngine.entityRow(unique("m"), entityName, null);
    }

    @AfterAll
    static void stop() {
        api.stop(0);
    }

    static void setConfig(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        // Looks up one existing row by key to choose between create and update.
        List<Map<String, Object>> rows = config.search(Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "");
        if (rows.isEmpty()) {
            config.create(map("category", "datasource", "key", key, "value", value, "description", key));
        } else {
            config.browse((String) rows.get(0).get("id")).call("update", map("value", value));
        }
        // Called after the row is written in either branch.
        config.call("setByKey", key, value);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Pairs alternate arguments in order; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key, and a non-String key throws ClassCastException.
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void entitiesAreListedAsApiDataSets() {
        String stored = unique("set");
        // The count taken before already includes the entity, so creating the stored set must add
        // exactly one.
        long before = model("mi_base_data_set").count(null);
        model("mi_base_data_set").create(map("name", stored, "type", "WS"));
        assertEquals(before + 1, model("mi_base_data_set").count(null));
        // The entity appears once by name although no mi_base_data_set row was created for it.
        assertEquals(1L, model("mi_base_data_set").count(Filter.equal("name", entityName)));
        // a type other than API lists no entities, and the total agrees with the list
        assertEquals(model("mi_base_data_set").search(Filter.equal("type", "WS"), Arrays.asList("name"), 1000, 0, "").size(), model("mi_base_data_set").count(Filter.equal("type", "WS")));
        List<Map<String, Object>> sets = model("mi_base_data_set").search(Filter.equal("name", entityName), Arrays.asList("name", "type"), 10, 0, "");
        assertEquals(1, sets.size());
        assertEquals(entityId, sets.get(0).get("id"));
        // An entity comes back with type API and its entity id as the set id, and that id is also
        // inside requiredParameters.
        assertEquals("API", sets.get(0).get("type"));
        assertTrue(String.valueOf(sets.get(0).get("requiredParameters")).contains(entityId));
    }

    @Test
    void executeApiCallsTheEntityEndpoint() {
        // keyWord temp, pageSize 20 and currentPage 0 are given as name and value pairs.
        List<Map<String, Object>> params = new ArrayList<>(Arrays.asList(map("name", "keyWord", "value", "temp"), map("name", "pageSize", "value", "20"),
                map("name", "currentPage", "value", "0")));
        Map<String, Object> result = model("mi_base_data_set").call("executeAPI", map("id", entityId), params, false);
        String body = (String) result.get("datas");
        // The echo shows a POST with a JSON content type; everything from the first { on is the
        // JSON that was sent.
        assertTrue(body.startsWith("POST application/json;charset=utf-8 "), body);
        Map<String, Object> request = JSON.parseObject(body.substring(body.indexOf('{')));
        assertEquals("iiot_thing_property", ((Map<String, Object>) request.get("params")).get("model"));
        // pageSize 20 arrives as the number 20 in args.limit, and keyWord temp becomes the pattern
        // %temp%.
        assertEquals(20, ((Map<String, Object>) ((Map<String, Object>) request.get("params")).get("args")).get("limit"));
        assertTrue(body.contains("%temp%"), body);
    }

    @Test
    void websocketSubscriptionForAScreen() {
        String design = unique("d");
        // The screen's expression binds aliases a and b to the entity's temp and rpm tags, and
        // getWebSocketSetInfoByName finds the screen through the designid context.
        model("mi_ida_resource").create(map("id", design, "name", "screen1", "expression", "a:" + entityName + ".temp,b:" + entityName + ".rpm"));
        // Created only when missing, because the id is fixed and the database may already hold it
        // from an earlier run.
        if (model("mi_base_data_source").search(Filter.equal("id", "iiot_ws_datasource"), null, 1, 0, "").isEmpty()) {
            model("mi_base_data_source").create(map("id", "iiot_ws_datasource", "name", "iiot_ws", "type", "websocket"));
        }
        Meta meta = ThingEngine.meta();
        // The existing context is copied, or an empty map is used when it is null, so that
        // designid is added without dropping other keys.
        Map<String, Object> context = new HashMap<>(meta.getContext() == null ? Collections.emptyMap() : meta.getContext());
        context.put("designid", design);
        meta.setContext(context);
        Map<String, Object> info = meta.get("mi_base_data_set").call("getWebSocketSetInfoByName", entityName);
        Map<String, Object> set = (Map<String, Object>) info.get("websocketSet");
        assertEquals(entityId, set.get("id"));
        assertEquals("iiot_ws_datasource", set.get("dataSource"));
        Map<String, Object> subscribe = JSON.parseObject((String) set.get("sendContent"));
        assertEquals("Subscribe", subscribe.get("type"));
        assertTrue(set.get("sendContent").toString().contains("rpm"));
        // The uri is the server.websocket value set in boot.
        assertEquals("ws://127.0.0.1:8888/ws", ((Map<String, Object>) info.get("websocketSource")).get("uri"));
        // several names at once: the entities' addresses come from thing in one call
        Map<String, Map<String, Object>> byNames = meta.get("mi_base_data_set").call("getWebSocketSetInfoByNames", Arrays.asList(entityName));
        assertEquals(entityId, ((Map<String, Object>) byNames.get(entityName).get("websocketSet")).get("id"));
        assertEquals("ws://127.0.0.1:8888/ws", ((Map<String, Object>) byNames.get(entityName).get("websocketSource")).get("uri"));
    }
}
