package com.lanrilor.iiot.apps.dataservice;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * dataservice's forwarding through the engine booted as the start boots it: forward targets, forward configs and live
 * data reported through thing's ingest, sent to an MQTT broker (mosquitto on 1884), RabbitMQ (127.0.0.1:5672) and a
 * local HTTP endpoint.
 */
class ForwardTest {
    static final int MQTT_PORT = 1884;
    /** Debian's mosquitto (package mosquitto), started by the tests on ports 1884 and 1885. */
    static final String MOSQUITTO = new java.io.File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    private static Process mosquitto;
    private static String modelId;

    @BeforeAll
    static void boot() throws Exception {
        if (!open(MQTT_PORT)) {
            mosquitto = new ProcessBuilder(MOSQUITTO, "-p", String.valueOf(MQTT_PORT)).inheritIO().start();
            await(() -> open(MQTT_PORT), 10000);
        }
        ThingEngine.engine();
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ds_"));
    }

    @AfterAll
    static void stop() {
        if (mosquitto != null) {
            mosquitto.destroy();
        }
    }

    static boolean open(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A device report of the entity's tags through thing's ingest, as a device sends it. */
    static void report(String entityId, Map<String, Object> values) {
        long ts = System.currentTimeMillis();
        Map<String, Object> ps = new HashMap<>(values);
        ps.put("qs", new HashMap<>());
        Map<String, Object> m = new HashMap<>();
        m.put("id", entityId);
        m.put("ps", Collections.singletonMap(String.valueOf(ts), ps));
        Map<String, Object> data = new HashMap<>();
        data.put("dataType", "ReportData");
        data.put("models", Collections.singletonList(m));
        Map<String, Object> report = new HashMap<>();
        report.put("seq", 1);
        report.put("ts", ts);
        report.put("reporter", entityId);
        report.put("type", "data");
        report.put("data", data);
        model("iiot_datareport_processor").call("execute", JSON.toJSONString(report));
    }

    static MqttClient subscriber(String topic, LinkedBlockingQueue<String> received) throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, ThingEngine.unique("sub"), new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setCleanSession(true);
        c.connect(o);
        c.subscribe(topic, 0, (t, msg) -> received.add(new String(msg.getPayload(), StandardCharsets.UTF_8)));
        return c;
    }

    static RecordSet mqttForward() {
        return mqttForward("3.1.1");
    }

    static RecordSet mqttForward(String version) {
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("mqtt"));
        v.put("ip", "127.0.0.1");
        v.put("port", MQTT_PORT);
        v.put("client_id", ThingEngine.unique("c"));
        v.put("request_agreement", "tcp");
        v.put("mqtt_version", version);
        v.put("is_cache", true);
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 5000);
        v.put("is_enable", "1");
        return model("iiot_forward_mqtt").call("create", new ArrayList<>(Collections.singletonList(v)));
    }

    @Test
    void mqttForwardTargetAndLiveData() throws Exception {
        RecordSet forward = mqttForward();
        Map<String, Object> values = new HashMap<>(model("iiot_forward_mqtt").browse(forward.getId()).read(Collections.singletonList("*")).get(0));
        assertTrue((Boolean) model("iiot_forward_mqtt").call("tryConnect", values));

        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String topic = "iiot/test/" + ThingEngine.unique("t");
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("name", ThingEngine.unique("cfg"));
        cfg.put("forward_id", forward.getId());
        cfg.put("rw_model", "publish");
        cfg.put("dispatcher_config", "direct");
        cfg.put("thing_model_id", modelId);
        cfg.put("thing_entity_ids", JSON.toJSONString(Collections.singletonList(Collections.singletonMap("id", entityId))));
        cfg.put("event_mode", "working_data");
        cfg.put("custom_topic", topic);
        cfg.put("message_format", "{\"t\":$e.x.temp.value$}");
        cfg.put("is_enable", "1");
        RecordSet config = model("iiot_forwardconfig_mqtt").call("create", new ArrayList<>(Collections.singletonList(cfg)));
        assertNotNull(config.getId());

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            assertTrue((Boolean) await(() -> model("iiot_forward_mqtt").browse(forward.getId()).call("getConnectedStatus") instanceof Map
                    && Boolean.TRUE.equals(((Map<?, ?>) model("iiot_forward_mqtt").browse(forward.getId()).call("getConnectedStatus")).get(forward.getId())), 15000));
            Map<String, Object> r = new HashMap<>();
            r.put("temp", 21.5);
            String msg = null;
            for (int i = 0; i < 10 && msg == null; i++) {
                report(entityId, r);
                msg = received.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(msg, "the report reaches the broker");
            assertEquals("{\"t\":21.5}", msg);
        } finally {
            sub.disconnect();
        }
    }

    /** A working-data config of the config model for the forward: one entity, direct dispatch. */
    static RecordSet config(String configModel, String forwardId, String entityId, Map<String, Object> more) {
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("name", ThingEngine.unique("cfg"));
        cfg.put("forward_id", forwardId);
        cfg.put("dispatcher_config", "direct");
        cfg.put("thing_model_id", modelId);
        cfg.put("thing_entity_ids", JSON.toJSONString(Collections.singletonList(Collections.singletonMap("id", entityId))));
        cfg.put("event_mode", "working_data");
        cfg.put("is_enable", "1");
        cfg.putAll(more);
        return model(configModel).call("create", new ArrayList<>(Collections.singletonList(cfg)));
    }

    static String take(String queue) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            GetResponse r = ch.basicGet(queue, true);
            return r == null ? null : new String(r.getBody(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void rabbitMQForwardTargetAndLiveData() throws Exception {
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("rmq"));
        v.put("ip", "127.0.0.1");
        v.put("port", 5672);
        v.put("account", "guest");
        v.put("password", "guest");
        v.put("virtual_host", "/");
        v.put("heartbeat", 30);
        v.put("request_overtime", 3000);
        v.put("net_recoverytime", 1000);
        v.put("is_topology_recovery", true);
        v.put("is_automatic_recovery", true);
        v.put("max_request_passageway", 0);
        v.put("max_request_frame", 0);
        v.put("is_cache", false);
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 5000);
        v.put("is_enable", "1");
        assertTrue((Boolean) model("iiot_forward_rabbitmq").call("tryConnect", v));
        RecordSet forward = model("iiot_forward_rabbitmq").call("create", new ArrayList<>(Collections.singletonList(v)));

        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String queue = ThingEngine.unique("iiot_ds_q");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", queue);
        config("iiot_forwardconfig_rabbitmq", forward.getId(), entityId, more);

        Map<String, Object> r = new HashMap<>();
        r.put("temp", 33.25);
        String msg = null;
        for (int i = 0; i < 15 && msg == null; i++) {
            report(entityId, r);
            Thread.sleep(700);
            try {
                msg = take(queue);
            } catch (Exception e) {
                msg = null;
            }
        }
        assertNotNull(msg, "the report reaches the RabbitMQ queue");
        assertTrue(msg.contains("33.25"), msg);
        assertEquals(Boolean.TRUE, ((Map<?, ?>) model("iiot_forward_rabbitmq").browse(forward.getId()).call("getConnectedStatus")).get(forward.getId()));
    }

    @Test
    void apiForwardCachesFailuresAndResends() throws Exception {
        LinkedBlockingQueue<String> bodies = new LinkedBlockingQueue<>();
        AtomicReference<String> code = new AtomicReference<>("500");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/iiot/receive", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = ("{\"code\":\"" + code.get() + "\"}").getBytes(StandardCharsets.UTF_8);
            if ("200".equals(code.get())) {
                bodies.add(body);
            }
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        try {
            Map<String, Object> v = new HashMap<>();
            v.put("name", ThingEngine.unique("api"));
            v.put("request_agreement", "http");
            v.put("ip", "127.0.0.1");
            v.put("port", server.getAddress().getPort());
            v.put("route", "/iiot/receive");
            v.put("mode", "POST");
            v.put("success_code", "200");
            v.put("success_field", "code");
            v.put("time_out", 3000);
            v.put("is_retry", false);
            v.put("is_cache", true);
            v.put("cache_time", 10L);
            v.put("reconnect_interval", 5000);
            v.put("is_enable", "1");
            RecordSet forward = model("iiot_forward_api").call("create", new ArrayList<>(Collections.singletonList(v)));

            String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
            RecordSet config = config("iiot_forwardconfig_api", forward.getId(), entityId, new HashMap<>());
            String cacheKey = "iiot:data:dataservice:hashCache:" + config.getId();

            // the endpoint refuses: the message is kept in Redis
            Map<String, Object> r = new HashMap<>();
            r.put("temp", 44.75);
            Object cached = null;
            for (int i = 0; i < 15 && !(cached instanceof java.util.Collection && !((java.util.Collection<?>) cached).isEmpty()); i++) {
                report(entityId, r);
                Thread.sleep(700);
                cached = model("redis_utils").call("hkeys", cacheKey);
            }
            assertFalse(((java.util.Collection<?>) cached).isEmpty(), "the refused message is cached");
            // with the cache cap at 1, further refused messages keep a single cached entry
            System.setProperty("iiot_dataservice.cache", "1");
            try {
                for (int i = 0; i < 3; i++) {
                    report(entityId, r);
                    Thread.sleep(700);
                }
                assertEquals(1L, (Long) model("redis_utils").call("hlen", cacheKey));
            } finally {
                System.clearProperty("iiot_dataservice.cache");
            }

            // the endpoint accepts again: the scheduled job sends the cached message
            code.set("200");
            assertTrue((Boolean) model("iiot_dataservice_scheduler").call("dealApiCache"));
            String body = bodies.poll(5, TimeUnit.SECONDS);
            assertNotNull(body, "the cached message is sent again");
            assertTrue(body.contains("44.75"), body);

            // deleted: the config leaves the forwarding cache and is no longer sent
            assertTrue((Boolean) model("iiot_forwardconfig_api").browse(config.getId()).call("delete"));
            assertEquals(Boolean.TRUE, await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 0, 10000));
        } finally {
            server.stop(0);
        }
    }

    static RecordSet apiForward(int port) {
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("api"));
        v.put("request_agreement", "http");
        v.put("ip", "127.0.0.1");
        v.put("port", port);
        v.put("route", "/iiot/receive");
        v.put("mode", "POST");
        v.put("success_code", "200");
        v.put("success_field", "code");
        v.put("time_out", 3000);
        v.put("is_retry", false);
        v.put("is_enable", "1");
        return model("iiot_forward_api").call("create", new ArrayList<>(Collections.singletonList(v)));
    }

    @Test
    void apiForwardUpdateWithRetryCountAndBatchConnectivityTest() throws Exception {
        RecordSet a = apiForward(1);
        RecordSet b = apiForward(2);
        Map<String, Object> retry = new HashMap<>();
        retry.put("is_retry", "true");
        retry.put("retry_times", 5);
        model("iiot_forward_api").browse(a.getId()).call("update", retry);
        assertEquals(5, (int) model("iiot_forward_api").browse(a.getId()).getInt("retry_times"));

        Map<?, ?> status = model("iiot_forward_api").browse(a.getId(), b.getId()).call("getConnectedStatus");
        assertEquals(2, status.size(), String.valueOf(status));
    }

    @Test
    void mqttConfigLifecycle() throws Exception {
        RecordSet forward = mqttForward("5.0");
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String topic = "iiot/test/" + ThingEngine.unique("t");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", topic);
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);

        // a target in use by a config cannot be deleted
        assertThrows(RuntimeException.class, () -> model("iiot_forward_mqtt").browse(forward.getId()).call("delete"));

        RecordSet copy = model("iiot_forwardconfig_mqtt").browse(config.getId()).call("forwardConfigCopy");
        assertNotEquals(config.getId(), copy.getId());
        assertNotEquals(model("iiot_forwardconfig_mqtt").browse(config.getId()).getStr("name"), copy.getStr("name"));

        // debug with sending: the template filled with a value of the entity goes to the broker
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            Map<String, Object> debug = new HashMap<>(model("iiot_forwardconfig_mqtt").browse(config.getId()).read(Collections.singletonList("*")).get(0));
            debug.put("debug", "0");
            debug.put("is_retain", false);
            // as JSON-RPC hands it in: a parsed JSON array
            debug.put("thing_entity_ids", JSON.parseArray(JSON.toJSONString(Collections.singletonList(Collections.singletonMap("id", entityId)))));
            debug.put("message_format", "{\"dbg\":$e.x.temp.value$}");
            @SuppressWarnings("unchecked")
            List<String> log = (List<String>) model("iiot_forwardconfig_mqtt").call("debugConfig", debug);
            assertFalse(log.isEmpty());
            String msg = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(msg, "debug message at the broker; log: " + log);
            assertTrue(msg.startsWith("{\"dbg\":"), msg);
            // the target is connected now: the list's test, its connection test and a second debug keep its session, and the
            // message is sent; the form's test of another port tests that port
            assertEquals(Boolean.TRUE, ((Map<?, ?>) model("iiot_forward_mqtt").browse(forward.getId()).call("getConnectedStatus")).get(forward.getId()));
            Map<String, Object> target = new HashMap<>(model("iiot_forward_mqtt").browse(forward.getId()).read(Collections.singletonList("*")).get(0));
            assertTrue((Boolean) model("iiot_forward_mqtt").call("tryConnect", target));
            target.put("port", 1899);
            assertFalse((Boolean) model("iiot_forward_mqtt").call("tryConnect", target));
            List<String> again = (List<String>) model("iiot_forwardconfig_mqtt").call("debugConfig", debug);
            assertNotNull(received.poll(10, TimeUnit.SECONDS), "the debug of a connected target reached no broker; log: " + again);
        } finally {
            sub.disconnect();
        }

        // stopped: the config leaves the forwarding cache; started again: it comes back
        assertTrue((Boolean) model("iiot_forwardconfig_mqtt").browse(config.getId()).call("stopUsing"));
        assertEquals("0", model("iiot_forwardconfig_mqtt").browse(config.getId()).getStr("is_enable"));
        assertEquals(Boolean.TRUE, await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 0, 10000));
        assertTrue((Boolean) model("iiot_forwardconfig_mqtt").browse(config.getId()).call("startUsing"));
        assertEquals(Boolean.TRUE, await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 1, 10000));

        // the forward target stopped and started
        assertTrue((Boolean) model("iiot_forward_mqtt").browse(forward.getId()).call("stopUsing"));
        assertEquals("0", model("iiot_forward_mqtt").browse(forward.getId()).getStr("is_enable"));
        assertTrue((Boolean) model("iiot_forward_mqtt").browse(forward.getId()).call("startUsing"));

        // configs deleted, then the target can go
        assertTrue((Boolean) model("iiot_forwardconfig_mqtt").browse(copy.getId()).call("delete"));
        assertTrue((Boolean) model("iiot_forwardconfig_mqtt").browse(config.getId()).call("delete"));
        assertEquals(0, model("iiot_forwardconfig_mqtt").count(Filter.equal("id", config.getId())));
        assertTrue((Boolean) model("iiot_forward_mqtt").browse(forward.getId()).call("delete"));
    }

    @Test
    void programScriptFunctionsSendThroughTheForwards() throws Exception {
        RecordSet forward = mqttForward();
        String name = model("iiot_forward_mqtt").browse(forward.getId()).getStr("name");
        String topic = "iiot/test/" + ThingEngine.unique("t");
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            String msg = null;
            for (int i = 0; i < 10 && msg == null; i++) {
                model("iiot_dataservice_func").call("mqttSend", name, topic, "from-script");
                msg = received.poll(1, TimeUnit.SECONDS);
            }
            assertEquals("from-script", msg);
        } finally {
            sub.disconnect();
        }
        assertThrows(RuntimeException.class, () -> model("iiot_dataservice_func").call("mqttSend", ThingEngine.unique("nope"), topic, "x"));
    }

    /** One condition of a simple alarm rule: the tag compared with a constant. */
    static Map<String, Object> cond(String tag, String op, String value) {
        Map<String, Object> c = new HashMap<>();
        c.put("property_id", tag);
        c.put("property_type", "0");
        c.put("property_value_type", "0");
        c.put("left_symbol", op);
        c.put("lvalue", value);
        c.put("rate_of_change_alarm", false);
        return c;
    }

    @Test
    void alarmsAreForwardedThroughTheAlarmHistoryNotice() throws Exception {
        RecordSet forward = mqttForward();
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String topic = "iiot/test/" + ThingEngine.unique("alarm");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", topic);
        more.put("event_mode", "alarm");
        more.put("message_format", "{\"alarm\":\"$alarm_name$\",\"entity\":\"$entity_id$\"}");
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);
        await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 1, 10000);

        String ruleName = ThingEngine.unique("hot");
        Map<String, Object> rule = new HashMap<>();
        rule.put("name", ruleName);
        rule.put("model_id", modelId);
        rule.put("entity_id", entityId);
        rule.put("alarm_type", "1");
        rule.put("alarm_mode", "0");
        rule.put("is_alarm_release_confirm", false);
        rule.put("complex_rules", false);
        rule.put("alarm_easy_rules", JSON.toJSONString(Collections.singletonList(java.util.Arrays.asList("temp", "=", cond("temp", ">", "30")))));
        model("iiot_alarm_rules").call("create", new ArrayList<>(Collections.singletonList(rule)));

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            String msg = null;
            for (int i = 0; i < 15 && msg == null; i++) {
                report(entityId, Collections.singletonMap("temp", i % 2 == 0 ? 35.5 : 20.0));
                msg = received.poll(1, TimeUnit.SECONDS);
            }
            assertNotNull(msg, "the raised alarm reaches the broker");
            assertEquals("{\"alarm\":\"" + ruleName + "\",\"entity\":\"" + entityId + "\"}", msg);
        } finally {
            sub.disconnect();
        }
    }

    @Test
    void cycleConfigsForwardTheCurrentValuesEachPeriod() throws Exception {
        RecordSet forward = mqttForward();
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        report(entityId, Collections.singletonMap("temp", 12.5));
        await(() -> ThingEngine.tagValue(entityId, "temp"), 10000);
        String topic = "iiot/test/" + ThingEngine.unique("cycle");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", topic);
        more.put("dispatcher_config", "time");
        more.put("time_mode", "start");
        more.put("time_period", 1000);
        more.put("message_format", "{\"t\":$e.x.temp.value$}");
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);
        await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 1, 10000);

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            // no new report: each run of the periodic job sends the current value again
            String first = null;
            String second = null;
            for (int i = 0; i < 10 && second == null; i++) {
                model("iiot_dataservice_scheduler").call("forwardByCycle");
                String m = received.poll(1200, TimeUnit.MILLISECONDS);
                if (first == null) {
                    first = m;
                } else {
                    second = m;
                }
            }
            assertEquals("{\"t\":12.5}", first);
            assertEquals("{\"t\":12.5}", second);
        } finally {
            sub.disconnect();
        }
    }

    static Map<String, Object> node(String id, String type, Map<String, Object> settings, String... next) {
        Map<String, Object> node = new HashMap<>();
        node.put("id", id);
        node.put("name", id);
        node.put("type_id", type);
        node.put("is_active", true);
        node.put("settings", settings);
        List<List<String>> wires = new ArrayList<>();
        wires.add(new ArrayList<>(java.util.Arrays.asList(next)));
        node.put("wires", wires);
        return node;
    }

    /** A released low-code flow of the rule engine: the input node, then a function node keeping the payload in a global variable. */
    static String flowStoringPayload(String inType, Map<String, Object> inSettings, String key) {
        Map<String, Object> base = new HashMap<>();
        base.put("name", ThingEngine.unique("flow"));
        base.put("group_id", new ArrayList<>(Collections.singletonList("g1")));
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", new ArrayList<>(Collections.singletonList(base)))).getId();
        String in = ThingEngine.unique("n");
        String function = ThingEngine.unique("n");
        Map<String, Object> fn = new HashMap<>();
        fn.put("func", "global.set('" + key + "', msg.getPayload()); return msg");
        fn.put("outputs", 1);
        Map<String, Object> version = new HashMap<>(base);
        version.put("rule_engine_id", id);
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        version.put("nodes", new ArrayList<>(java.util.Arrays.asList(node(in, inType, inSettings, function), node(function, "node_type_function", fn))));
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        model("iiot_ruleengine_version").browse(versionId).call("release");
        return id;
    }

    static Object globalVar(String key) {
        com.lanrilor.iiot.apps.ruleengine.context.SharedVarStorageManager vars = model("iiot_ruleengine_executor").call("getSharedVarStorageManager");
        Object v = vars.getGlobalSharedVarStorage().get(key);
        return v == null ? null : String.valueOf(v);
    }

    @Test
    void ruleEngineInputNodesConsumeMqttAndRabbitMQThroughTheConsumers() throws Exception {
        // MQTT: the consumer subscribes the forward's client to the topic and hands messages to the node's callback
        RecordSet mqtt = mqttForward();
        String topic = "iiot/in/" + ThingEngine.unique("t");
        String mqttKey = ThingEngine.unique("m_");
        Map<String, Object> mqttIn = new HashMap<>();
        mqttIn.put("forwardId", mqtt.getId());
        mqttIn.put("topic", topic);
        mqttIn.put("qos", "0");
        mqttIn.put("datatype", "utf8");
        flowStoringPayload("node_type_mqtt_in", mqttIn, mqttKey);
        MqttClient pub = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, ThingEngine.unique("pub"), new MemoryPersistence());
        pub.connect();
        try {
            Object got = await(() -> {
                try {
                    pub.publish(topic, "hello-mqtt".getBytes(StandardCharsets.UTF_8), 0, false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return globalVar(mqttKey);
            }, 20000);
            assertNotNull(got, "the MQTT message reaches the flow");
            assertTrue(String.valueOf(got).contains("hello-mqtt"), String.valueOf(got));
        } finally {
            pub.disconnect();
        }

        // RabbitMQ: subscribeExtend declares the queue on the forward's connection and consumes it for the node
        RecordSet rabbit = rabbitForward();
        String queue = ThingEngine.unique("iiot_ds_in");
        String rabbitKey = ThingEngine.unique("r_");
        Map<String, Object> rabbitIn = new HashMap<>();
        rabbitIn.put("forwardId", rabbit.getId());
        rabbitIn.put("exchangeType", "work");
        rabbitIn.put("declareQueue", true);
        rabbitIn.put("queueName", queue);
        rabbitIn.put("prefetchCount", 1);
        rabbitIn.put("durable", false);
        rabbitIn.put("exclusive", false);
        rabbitIn.put("autoDelete", false);
        String rabbitFlow = flowStoringPayload("node_type_rabbitmq_in", rabbitIn, rabbitKey);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            Object got = await(() -> {
                try {
                    ch.basicPublish("", queue, null, "hello-rabbit".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return globalVar(rabbitKey);
            }, 20000);
            assertNotNull(got, "the RabbitMQ message reaches the flow");
            assertTrue(String.valueOf(got).contains("hello-rabbit"), String.valueOf(got));
            // stopping the flow cancels the node's consumer on the broker
            String version = (String) model("iiot_ruleengine_version").search(Filter.equal("rule_engine_id", rabbitFlow), Collections.singletonList("id"), 1, 0, "").get(0).get("id");
            model("iiot_ruleengine_executor").call("stop", new ArrayList<>(Collections.singletonList(version)));
            assertEquals(0L, ch.consumerCount(queue));
            ch.queueDelete(queue);
        }
    }

    @Test
    void aRabbitMQOutNodeStartsItsForwardsClientAndPublishesToTheInNodeAfterIt() throws Exception {
        RecordSet rabbit = rabbitForward();
        String queue = ThingEngine.unique("iiot_ds_out"), key = ThingEngine.unique("o_");
        String inject = ThingEngine.unique("n"), out = ThingEngine.unique("n"), in = ThingEngine.unique("n"), function = ThingEngine.unique("n");
        Map<String, Object> base = new HashMap<>();
        base.put("name", ThingEngine.unique("flow"));
        base.put("group_id", new ArrayList<>(Collections.singletonList("g1")));
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", new ArrayList<>(Collections.singletonList(base)))).getId();
        Map<String, Object> injectSettings = new HashMap<>(Map.of("payload", "hello-out", "payloadType", "str", "once", false, "repeat", "", "crontab", "", "props", List.of(Map.of("p", "payload"))));
        Map<String, Object> queueSettings = new HashMap<>(Map.of("forwardId", rabbit.getId(), "exchangeType", "work", "declareQueue", true, "queueName", queue,
                "batchMode", false, "durable", false, "exclusive", false, "autoDelete", false));
        Map<String, Object> version = new HashMap<>(base);
        version.put("rule_engine_id", id);
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        // nodes start in this order: the in node only starts when the out node's start does not fail
        version.put("nodes", new ArrayList<>(java.util.Arrays.asList(node(inject, "node_type_inject", injectSettings, out), node(out, "node_type_rabbitmq_out", queueSettings),
                node(in, "node_type_rabbitmq_in", queueSettings, function), node(function, "node_type_function", new HashMap<>(Map.of("func", "global.set('" + key + "', msg.getPayload()); return msg", "outputs", 1))))));
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        model("iiot_ruleengine_version").browse(versionId).call("release");
        Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", id, "rule_engine_current_version_id", versionId, "rule_engine_node_id", inject));
        Object got = await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return globalVar(key);
        }, 20000);
        assertEquals("hello-out", got);
        model("iiot_ruleengine").browse(id).call("stopUsing");
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            ch.queueDelete(queue);
        }
    }

    static RecordSet rabbitForward() {
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("rmq"));
        v.put("ip", "127.0.0.1");
        v.put("port", 5672);
        v.put("account", "guest");
        v.put("password", "guest");
        v.put("virtual_host", "/");
        v.put("heartbeat", 30);
        v.put("request_overtime", 3000);
        v.put("net_recoverytime", 1000);
        v.put("is_topology_recovery", true);
        v.put("is_automatic_recovery", true);
        v.put("max_request_passageway", 0);
        v.put("max_request_frame", 0);
        v.put("is_cache", false);
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 5000);
        v.put("is_enable", "1");
        return model("iiot_forward_rabbitmq").call("create", new ArrayList<>(Collections.singletonList(v)));
    }

    /** A high-code rule triggered by the subscribe config: it keeps the received message under the configuration key. */
    static String highCodeRule(String triggerType, String configId, String key) {
        model("iiot_system_configuration").create(new HashMap<>(Map.of("category", "test", "key", key, "value", "none")));
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("hc"));
        v.put("trigger_type", triggerType);
        v.put(triggerType + "_forward_config_id", configId);
        v.put("mode", "HIGH_CODE");
        v.put("condition", "0");
        v.put("main_program", "1");
        v.put("main_program_expression", "iiot.rs.getMeta().get('iiot_system_configuration').call('setByKey', '" + key + "', iiot.params.msg)");
        return ((RecordSet) model("iiot_ruleengine").call("create", new ArrayList<>(Collections.singletonList(v)))).getId();
    }

    @Test
    void highCodeRulesAreTriggeredByMessagesOnTheirSubscribeConfigs() throws Exception {
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        // MQTT: the config's topic is subscribed on the forward's client, each message runs the rule
        RecordSet mqtt = mqttForward();
        String topic = "iiot/hc/" + ThingEngine.unique("t");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "subscribe");
        more.put("custom_topic", topic);
        RecordSet mqttConfig = config("iiot_forwardconfig_mqtt", mqtt.getId(), entityId, more);
        String mqttKey = ThingEngine.unique("hc_m_");
        String mqttRule = highCodeRule("mqtt", mqttConfig.getId(), mqttKey);
        MqttClient pub = new MqttClient("tcp://127.0.0.1:" + MQTT_PORT, ThingEngine.unique("pub"), new MemoryPersistence());
        pub.connect();
        try {
            assertNotNull(await(() -> {
                try {
                    pub.publish(topic, "hello-hc".getBytes(StandardCharsets.UTF_8), 0, false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return "hello-hc".equals(model("iiot_system_configuration").call("getByKey", mqttKey)) ? true : null;
            }, 20000), "the MQTT message runs the rule");
        } finally {
            pub.disconnect();
        }
        assertTrue((Boolean) model("iiot_ruleengine").browse(mqttRule).call("stopUsing"));

        // RabbitMQ: the config's queue is consumed on the forward's connection for the rule
        RecordSet rabbit = rabbitForward();
        String queue = ThingEngine.unique("iiot_ds_hc");
        more.put("custom_topic", queue);
        RecordSet rabbitConfig = config("iiot_forwardconfig_rabbitmq", rabbit.getId(), entityId, more);
        // the subscribe config starts the forward's client
        assertEquals(Boolean.TRUE, await(() -> {
            RecordSet client = model("rabbitmq_utils").call("getRecordSetByChannelId", rabbit.getId());
            return client != null && client.any() && (Boolean) client.call("isConnected");
        }, 15000));
        String rabbitKey = ThingEngine.unique("hc_r_");
        String rabbitRule = highCodeRule("rabbitmq", rabbitConfig.getId(), rabbitKey);
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection c = factory.newConnection(); Channel ch = c.createChannel()) {
            assertNotNull(await(() -> {
                try {
                    ch.basicPublish("", queue, null, "hello-hc-rabbit".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return "hello-hc-rabbit".equals(model("iiot_system_configuration").call("getByKey", rabbitKey)) ? true : null;
            }, 20000), "the RabbitMQ message runs the rule");
            // a second subscribe config on the forward leaves its client, and the rule's consumer, as they are
            more.put("custom_topic", ThingEngine.unique("iiot_ds_hc"));
            RecordSet second = config("iiot_forwardconfig_rabbitmq", rabbit.getId(), entityId, more);
            await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", second.getId())) == 1, 10000);
            Thread.sleep(3000);
            assertNotNull(await(() -> {
                try {
                    ch.basicPublish("", queue, null, "again".getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return "again".equals(model("iiot_system_configuration").call("getByKey", rabbitKey)) ? true : null;
            }, 20000), "the rule still runs after a second subscribe config");
        }
        assertTrue((Boolean) model("iiot_ruleengine").browse(rabbitRule).call("stopUsing"));
    }

    @Test
    void theMqttOutNodeOfAFlowPublishesThroughTheForwardsClient() throws Exception {
        RecordSet forward = mqttForward();
        String topic = "iiot/out/" + ThingEngine.unique("t");
        Map<String, Object> base = new HashMap<>();
        base.put("name", ThingEngine.unique("flow"));
        base.put("group_id", new ArrayList<>(Collections.singletonList("g1")));
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", new ArrayList<>(Collections.singletonList(base)))).getId();
        String inject = ThingEngine.unique("n");
        String out = ThingEngine.unique("n");
        Map<String, Object> injectSettings = new HashMap<>(Map.of("payload", "hello-out", "payloadType", "str", "once", false, "repeat", "", "crontab", ""));
        injectSettings.put("props", new ArrayList<>(Collections.singletonList(Map.of("p", "payload"))));
        Map<String, Object> version = new HashMap<>(base);
        version.put("rule_engine_id", id);
        version.put("mode", "LOW_CODE");
        version.put("is_enable", true);
        version.put("nodes", new ArrayList<>(java.util.Arrays.asList(node(inject, "node_type_inject", injectSettings, out),
                node(out, "node_type_mqtt_out", new HashMap<>(Map.of("forwardId", forward.getId(), "topic", topic, "qos", "0", "retain", "false"))))));
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        model("iiot_ruleengine_version").browse(versionId).call("release");

        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient sub = subscriber(topic, received);
        try {
            Map<String, Object> args = new HashMap<>(Map.of("rule_engine_id", id, "rule_engine_current_version_id", versionId, "rule_engine_node_id", inject));
            assertEquals("hello-out", await(() -> {
                model("iiot_ruleengine_node").call("executeInject", args);
                try {
                    return received.poll(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }, 20000));
        } finally {
            sub.disconnect();
        }
    }

    @Test
    void websocketTargetCleanupHooksAndMonitoring() throws Exception {
        // the node websocket server of thing as the peer
        int wsPort = Integer.parseInt((String) model("iiot_system_configuration").call("getByKeyOrDefault", "websocket_server.port", "8888"));
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("ws"));
        v.put("request_agreement", "ws");
        v.put("ip", "127.0.0.1");
        v.put("port", wsPort);
        v.put("route", "/ws");
        v.put("is_cache", false);
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 5000);
        v.put("is_enable", "1");
        assertTrue((Boolean) model("iiot_forward_websocket").call("tryConnect", v));
        RecordSet ws = model("iiot_forward_websocket").call("create", new ArrayList<>(Collections.singletonList(v)));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) model("iiot_forward_websocket").browse(ws.getId()).call("getConnectedStatus")).get(ws.getId()));
        v.put("port", 1);
        assertFalse((Boolean) model("iiot_forward_websocket").call("tryConnect", v));
        assertTrue((Boolean) model("iiot_forward_websocket").browse(ws.getId()).call("stopUsing"));
        assertEquals("0", model("iiot_forward_websocket").browse(ws.getId()).getStr("is_enable"));
        assertTrue((Boolean) model("iiot_forward_websocket").browse(ws.getId()).call("delete"));

        // entities and models named by a forward config are not deleted
        RecordSet forward = mqttForward();
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", "iiot/test/" + ThingEngine.unique("t"));
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);
        String name = model("iiot_forwardconfig_mqtt").browse(config.getId()).getStr("name");
        RuntimeException e = assertThrows(RuntimeException.class, () -> model("iiot_thing_entity").browse(entityId).call("delete"));
        assertTrue(String.valueOf(e.getMessage()).contains(name), e.getMessage());
        e = assertThrows(RuntimeException.class, () -> model("iiot_thing_model").browse(modelId).call("delete"));
        assertTrue(String.valueOf(e.getMessage()).contains("转发配置"), e.getMessage());
        assertTrue(model("iiot_thing_entity").browse(entityId).exists());

        // monitoring: start status and queue backlog
        com.lanrilor.iiot.apps.dataservice.common.dashboard.MonitorResult healthy = model("iiot_dataservice_monitor").call("getSystemHealthy");
        assertTrue(healthy.health, String.valueOf(healthy.detail));
        List<?> queues = model("iiot_dataservice_monitor").call("getQueueSize");
        assertEquals(1, queues.size());
    }

    @Test
    void entityScheduleSubscribesTheConfigsEntitiesAtTheirNodeWebsocketServer() throws Exception {
        // the entity's node: thing's websocket server, under the key the node address is read from
        String address = "ws://127.0.0.1:" + model("iiot_system_configuration").call("getByKeyOrDefault", "websocket_server.port", "8888");
        if (!Boolean.TRUE.equals(model("iiot_system_configuration").call("setByKey", "server.websocket", address))) {
            Map<String, Object> row = new HashMap<>();
            row.put("category", "iiot_thing");
            row.put("level", "20");
            row.put("key", "server.websocket");
            row.put("value", address);
            model("iiot_system_configuration").create(row);
        }
        RecordSet forward = mqttForward();
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", "iiot/test/" + ThingEngine.unique("ws"));
        more.put("message_format", "{\"t\":$e.x.temp.value$}");
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);
        await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 1, 10000);

        model("iiot_dataservice_entity_cache_update_async").call("addEntitySchedule", "addEntitySchedule|" + entityId);
        assertEquals(Collections.singleton("temp"), com.lanrilor.iiot.apps.dataservice.model.processor.WebSocketSubscribe.clientId2ConfigEntityIds
                .get(address).get(config.getId()).get(entityId));
        // the websocket client to the node is opened with dataservice's callbacks
        String app = com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant.CURRENT_APP_NAME;
        assertNotNull(await(() -> {
            RecordSet c = model("net_manager").call("findClientChannel", app, address);
            return c != null && c.any() ? c : null;
        }, 15000));
    }

    @Test
    void mqttMessagesForAnUnreachableBrokerAreCachedAndSentOnConnect() throws Exception {
        int port = 1885;
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("mqtt"));
        v.put("ip", "127.0.0.1");
        v.put("port", port);
        v.put("client_id", ThingEngine.unique("c"));
        v.put("request_agreement", "tcp");
        v.put("mqtt_version", "3.1.1");
        v.put("is_cache", true);
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 1000);
        v.put("is_enable", "1");
        RecordSet forward = model("iiot_forward_mqtt").call("create", new ArrayList<>(Collections.singletonList(v)));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String topic = "iiot/test/" + ThingEngine.unique("cache");
        Map<String, Object> more = new HashMap<>();
        more.put("rw_model", "publish");
        more.put("custom_topic", topic);
        more.put("message_format", "{\"t\":$e.x.temp.value$}");
        // retained, so the subscriber gets it whether it connects before or after the client's resend
        more.put("is_retain", true);
        RecordSet config = config("iiot_forwardconfig_mqtt", forward.getId(), entityId, more);
        await(() -> model("iiot_forwardconfig_cache").count(Filter.equal("forward_config_id", config.getId())) == 1, 10000);

        String cacheKey = "iiot:data:dataservice:cache:" + config.getId();
        report(entityId, Collections.singletonMap("temp", 66.5));
        assertEquals(Boolean.TRUE, await(() -> ((Long) model("redis_utils").call("llen", cacheKey)) > 0, 30000), "the unsent message is cached");

        Process broker = new ProcessBuilder(MOSQUITTO, "-p", String.valueOf(port)).inheritIO().start();
        try {
            await(() -> open(port), 10000);
            LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
            MqttClient sub = new MqttClient("tcp://127.0.0.1:" + port, ThingEngine.unique("sub"), new MemoryPersistence());
            sub.connect();
            sub.subscribe(topic, 0, (t, msg) -> received.add(new String(msg.getPayload(), StandardCharsets.UTF_8)));
            try {
                // the client connects (its reconnect, or the next send starting it) and sends what was cached
                String msg = received.poll(30, TimeUnit.SECONDS);
                assertEquals("{\"t\":66.5}", msg);
                assertEquals(Boolean.TRUE, await(() -> ((Long) model("redis_utils").call("llen", cacheKey)) == 0, 5000));
            } finally {
                sub.disconnect();
            }
        } finally {
            broker.destroy();
        }
    }
}
