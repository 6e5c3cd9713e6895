/*
 * Runs end-to-end tests against one engine and test Kafka broker booted once for the whole class.
 * Every test uses the same device model, whose tags include "temp" and "note". Helpers create OPC
 * UA endpoints on free ports, Milo clients that close() disconnects at the end, forward configs
 * and the Kafka forward bus. Nodes are read as namespace 2 with the string id "<entityId>.<tag>".
 * Several tests switch the static OpcuaConstant.USE_WEBSOCKET flag, which all tests share.
 */
package com.lanrilor.iiot.apps.dataserviceopcua;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.common.kafka.TestBroker;
import com.lanrilor.iiot.apps.dataserviceopcua.common.program.ProgramConfig;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * dataserviceopcua with the engine booted as the start boots it: OPC UA server endpoints (iiot_forward_opcua) with a
 * Milo client logging in with the account, the forward configs that put entities' tags as nodes into a server, and
 * live values and alarms written into those nodes from the forward bus (sender, Kafka, receiver).
 */
class OpcuaForwardTest {

    static String servers;
    static String modelId;
    /**
     * Every client opened by client() is kept here so close() can end all sessions, including
     * those from failed assertions.
     */
    static final List<OpcUaClient> clients = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        // The broker must be running before its address is saved as the kafka_servers setting.
        servers = TestBroker.bootstrapServers();
        ThingEngine.engine();
        setting("server.ip", "127.0.0.1");
        setting("kafka_servers", servers);
        // modelId is shared by all tests; each test then adds its own entities under it.
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("opc_"));
    }

    @AfterAll
    static void close() throws Exception {
        for (OpcUaClient c : clients) {
            c.disconnect();
        }
        TestBroker.close();
    }

    /**
     * Upsert: creates the row when the key is missing, then always updates the value, so an
     * existing setting is overwritten.
     */
    static void setting(String key, String value) {
        RecordSet conf = model("iiot_system_configuration");
        if (!conf.find(Filter.equal("key", key), 1, 0, "").any()) {
            conf.create(new HashMap<>(Map.of("key", key, "value", value)));
        }
        conf.find(Filter.equal("key", key), 1, 0, "").update(Collections.singletonMap("value", value));
    }

    /**
     * Binds port 0 so the OS picks an unused port, then closes the socket so the OPC UA server can
     * bind the port.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Creates the endpoint with is_enable "0", so no server runs until the test calls startUsing.
     */
    static RecordSet endpoint(int port, String account, String password) {
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("opcua"));
        v.put("port", String.valueOf(port));
        v.put("account", account);
        v.put("password", password);
        v.put("max_client_count", 10);
        v.put("is_enable", "0");
        return model("iiot_forward_opcua").call("create", new ArrayList<>(Collections.singletonList(v)));
    }

    /**
     * Picks the endpoint with security policy None and logs in with a username. A wrong password
     * makes connect().get() throw, which the wrong-password check relies on.
     */
    static OpcUaClient client(int port, String account, String password) throws Exception {
        OpcUaClient c = OpcUaClient.create("opc.tcp://127.0.0.1:" + port,
                endpoints -> endpoints.stream().filter(e -> SecurityPolicy.None.getUri().equals(e.getSecurityPolicyUri())).findFirst(),
                b -> b.setIdentityProvider(new UsernameProvider(account, password)).build());
        c.connect().get();
        clients.add(c);
        return c;
    }

    static Object read(OpcUaClient c, String key) throws Exception {
        // maxAge 0 asks the server for a current value instead of a cached one; the raw value
        // inside the Variant is returned, or null when the node has none.
        DataValue v = c.readValue(0, TimestampsToReturn.Neither, new NodeId(2, key)).get();
        return v.getValue().getValue();
    }

    @Test
    void anEndpointStartsAServerThatTheAccountLogsInto() throws Exception {
        int port = freePort();
        RecordSet forward = endpoint(port, "user1", "pw-123");
        assertThrows(RuntimeException.class, () -> endpoint(port, "other", "x"), "a port is used by one endpoint only");

        RecordSet rec = model("iiot_forward_opcua").browse(forward.getId());
        assertFalse((Boolean) rec.call("tryConnect"));
        assertTrue((Boolean) rec.call("startUsing"));
        assertTrue((Boolean) model("iiot_forward_opcua").browse(forward.getId()).call("tryConnect"));
        assertEquals(Boolean.TRUE, ((Map<?, ?>) model("iiot_forward_opcua").browse(forward.getId()).call("getConnectedStatus")).get(forward.getId()));
        assertNotNull(client(port, "user1", "pw-123").getSession().get());
        assertThrows(Exception.class, () -> client(port, "user1", "wrong"), "a wrong password is refused");

        assertTrue((Boolean) model("iiot_forward_opcua").browse(forward.getId()).call("stopUsing"));
        assertFalse((Boolean) model("iiot_forward_opcua_server").call("containsServer", forward.getId()));
        assertFalse((Boolean) model("iiot_forward_opcua").browse(forward.getId()).call("tryConnect"));
    }

    @Test
    void updatingOnlyTheLabelKeepsTheServerUp() throws Exception {
        int port = freePort();
        RecordSet forward = endpoint(port, "user6", "pw-666");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        model("iiot_forward_opcua").browse(forward.getId()).update(new HashMap<>(Map.of("label", "line1")));
        assertTrue((Boolean) model("iiot_forward_opcua_server").call("containsServer", forward.getId()));
        assertNotNull(client(port, "user6", "pw-666").getSession().get());
    }

    /**
     * Passing null for the tag ids makes the config cover all of the entity's tags.
     */
    static RecordSet config(String forwardId, String entityId, String eventMode) {
        return config(forwardId, entityId, eventMode, null);
    }

    /** A config of the entity's tags given by their ids (null: all its tags). */
    static RecordSet config(String forwardId, String entityId, String eventMode, List<String> propertyIds) {
        // use_all_properties is true exactly when propertyIds is null, and is_enable "1" makes the
        // config take effect as soon as it is created.
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("name", ThingEngine.unique("cfg"));
        cfg.put("forward_info", forwardId);
        cfg.put("dispatcher_config", "direct");
        cfg.put("thing_model_id", modelId);
        cfg.put("use_all_entity", false);
        cfg.put("thing_entity_ids", new ArrayList<>(Collections.singletonList(entityId)));
        cfg.put("event_mode", eventMode);
        cfg.put("use_all_properties", propertyIds == null);
        cfg.put("thing_property_ids", propertyIds);
        cfg.put("is_enable", "1");
        return model("iiot_forwardconfig_opcua").call("create", new ArrayList<>(Collections.singletonList(cfg)));
    }

    /** The forward bus in Kafka mode: the OPC UA receiver (as dataserviceopcua's start registers it) and the forwarder. */
    static synchronized void kafkaBus() {
        // Shared by several tests, so the Kafka receiver for "opcua" is created only when no such
        // receiver row exists, while the start calls run every time.
        model("iiot_dataforward_receiver_factory").call("initForwardMode", "kafka");
        if (!model("iiot_dataforward_kafka_receiver").find(Filter.equal("protocol_type", "opcua"), 1, 0, null).any()) {
            model("iiot_dataforward_receiver_factory").call("initReceiver", "opcua", "iiot_dataservice_opcua_message_queue", "addMessageToQueue");
        }
        model("iiot_dataforward_receiver_factory").call("startCurrentReceiver", "opcua");
        model("iiot_dataforward_forwarder_factory").call("init", "kafka");
    }

    /**
     * A node counts as present only when a read returns a good status; any exception counts as
     * absent.
     */
    static boolean nodeExists(OpcUaClient c, String key) {
        try {
            return c.readValue(0, TimestampsToReturn.Neither, new NodeId(2, key)).get().getStatusCode().isGood();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void programConfigsOfferTheModelsTagsAndTheEntitysOwn() throws Exception {
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        // the entity's own tag: a tag row of the entity, as its edge config brings it
        ThingEngine.sql("INSERT INTO iiot_thing_property (id, model_id, entity_id, custom_property_id, name, data_type, status, property_type) "
                + "VALUES (?, ?, ?, 'speed', '转速', 'Double', '1', '2')", ThingEngine.unique("p"), modelId, entityId);
        RecordSet forward = endpoint(freePort(), "user5", "pw-5");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        RecordSet saved = config(forward.getId(), entityId, "working_data");
        RecordSet configs = model("iiot_forwardconfig_opcua");
        ProgramConfig forAdd = configs.call("getProgramConfigForAdd", modelId, null, new ArrayList<>(List.of(entityId)));
        for (ProgramConfig config : List.of(forAdd, configs.browse(saved.getId()).<ProgramConfig>call("getProgramConfig", modelId, null))) {
            List<String> tags = config.models.get(0).properties.stream().map(p -> p.id).collect(Collectors.toList());
            assertTrue(tags.containsAll(List.of("temp", "note")), tags.toString());
            assertEquals(List.of("speed"), config.entities.stream().flatMap(e -> e.properties.stream()).map(p -> p.id).collect(Collectors.toList()));
        }
    }

    @Test
    void alarmsGoToTheAlarmNodeAndConfigsAreCopiedAndDeleted() throws Exception {
        int port = freePort();
        RecordSet forward = endpoint(port, "user3", "pw-789");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        RecordSet cfg = config(forward.getId(), entityId, "alarm");
        OpcUaClient c = client(port, "user3", "pw-789");
        assertTrue((Boolean) await(() -> nodeExists(c, entityId + ".alarm_message"), 15000), "the alarm node of the entity");

        // Started only after the config exists, so the wait below checks that the config's alarm
        // rule reaches the sender's cache.
        kafkaBus();
        assertTrue((Boolean) await(() -> {
            Object m = model("iiot_forward_rule_engine").call("matchAlarm", entityId);
            return m != null && ((java.util.Set<?>) m).contains(cfg.getId());
        }, 15000), "the alarm rule reaches the sender's rule cache");
        Map<String, Object> alarm = new HashMap<>();
        alarm.put("entity_id", entityId);
        alarm.put("alarm_msg", "too hot");
        // the alarm app hands each new alarm to the sender
        model("iiot_alarm_history").call("notice", new ArrayList<>(Collections.singletonList(alarm)));
        Object value = await(() -> {
            try {
                return read(c, entityId + ".alarm_message");
            } catch (Exception e) {
                return null;
            }
        }, 30000);
        assertNotNull(value);
        assertTrue(value.toString().contains("too hot"));

        // The copy gets a new id and a name that starts with the original's name.
        RecordSet copy = model("iiot_forwardconfig_opcua").browse(cfg.getId()).call("forwardConfigCopy");
        assertNotNull(copy.getId());
        assertFalse(cfg.getId().equals(copy.getId()));
        assertTrue(model("iiot_forwardconfig_opcua").browse(copy.getId()).getStr("name").startsWith(cfg.getStr("name")));
        // the node stays while the copy still names the entity, and goes with the last config
        model("iiot_forwardconfig_opcua").browse(cfg.getId()).delete();
        assertTrue(nodeExists(c, entityId + ".alarm_message"));
        model("iiot_forwardconfig_opcua").browse(copy.getId()).delete();
        assertTrue((Boolean) await(() -> !nodeExists(c, entityId + ".alarm_message"), 5000));
        assertTrue((Boolean) await(() -> model("iiot_forward_rule_engine").call("matchAlarm", entityId) == null, 10000), "the rules go with the configs");
    }

    @Test
    void configuredTagsAreNodesAndLiveValuesComeOverTheForwardBus() throws Exception {
        // as at a start in Kafka mode, where no embedded forwarder announces its replica: the config opens no websocket subscription
        com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant.USE_WEBSOCKET = false;
        int port = freePort();
        RecordSet forward = endpoint(port, "user2", "pw-456");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        RecordSet cfg = config(forward.getId(), entityId, "working_data");
        OpcUaClient c = client(port, "user2", "pw-456");
        // the entity's tags become nodes of the server, empty at first
        assertTrue((Boolean) await(() -> {
            try {
                return c.readValue(0, TimestampsToReturn.Neither, new NodeId(2, entityId + ".temp")).get().getStatusCode().isGood();
            } catch (Exception e) {
                return false;
            }
        }, 15000), "node " + entityId + ".temp");

        // the self check reports the running server and the entities of its configs
        Map<?, ?> check = model("iiot_forward_opcua").browse(forward.getId()).call("selfChecking");
        assertEquals(Boolean.TRUE, check.get("OPCUA服务是否启动"));
        assertTrue(String.valueOf(check.get("转发协议下的实体ID列表")).contains(entityId), String.valueOf(check));

        // the OPC UA receiver on Kafka, the sender's Kafka forwarder and its rule for the config
        kafkaBus();
        // The report must wait until the sender's rule cache holds this config for the "temp" tag;
        // a value sent earlier would not be forwarded.
        assertTrue((Boolean) await(() -> {
            Object m = model("iiot_forward_rule_engine").call("match", entityId, "temp");
            return m != null && ((java.util.Set<?>) m).contains(cfg.getId());
        }, 15000), "the config's rule reaches the sender's rule cache");

        // the device reports over MQTT to access's server (mqtt_server.port, 1883); thing hands the values to the sender
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(entityId);
        o.setPassword("secret-123456".toCharArray());
        o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // The device logs in with the entity id as both client id and username. The report is
        // published with QoS 1 and no retain, and puts temp 21.5 under the timestamp key.
        MqttClient device = new MqttClient("tcp://127.0.0.1:1883", entityId, new MemoryPersistence());
        device.connect(o);
        long ts = System.currentTimeMillis();
        device.publish("data", ("{\"seq\":1,\"type\":\"DataReport\",\"reporter\":\"" + entityId + "\",\"ts\":" + ts + ",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + entityId + "\",\"ps\":{\"" + ts + "\":{\"temp\":21.5,\"qs\":{}}}}]}}").getBytes(java.nio.charset.StandardCharsets.UTF_8), 1, false);
        device.disconnect();
        // Double 21.5 must arrive unchanged: MQTT to thing, to the sender, over Kafka, to the OPC
        // UA receiver, and into the node.
        assertEquals(21.5, await(() -> {
            try {
                return read(c, entityId + ".temp");
            } catch (Exception e) {
                return null;
            }
        }, 30000));
        // Turns the shared flag back on for the tests that follow.
        com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant.USE_WEBSOCKET = true;
    }

    @Test
    void theStartHandsTheConfigsToTheSenderAndAReplicaStartSubscribesAgain() throws Exception {
        // the start's delayed job (30 s) publishes the cached configs to the sender's rule engine
        assertTrue((Boolean) await(() -> "executed".equals(((Map<?, ?>) model("iiot_task_info").call("getJobDetail",
                "iiot_dataservice_opcua_startup.initForwardRuleEngine")).get("status")), 45000));
        // a replica start published by a sender makes the embedded OPC UA receiver open its websocket subscriptions again
        com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant.USE_WEBSOCKET = false;
        // The message names a replica other than this one, as a sender would announce it.
        model("redis_utils").call("publish", "iiot:queue:data:replica_start", "replica|start|other-replica");
        assertTrue((Boolean) await(() -> com.lanrilor.iiot.apps.dataserviceopcua.common.OpcuaConstant.USE_WEBSOCKET, 10000));
    }

    @Test
    void anUpdatedConfigPutsTheNewEntityIntoTheServer() throws Exception {
        int port = freePort();
        RecordSet forward = endpoint(port, "user4", "pw-000");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        String first = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        String second = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        RecordSet cfg = config(forward.getId(), first, "working_data");
        OpcUaClient c = client(port, "user4", "pw-000");
        assertTrue((Boolean) await(() -> nodeExists(c, first + ".temp"), 15000));
        // Before the update only the first entity is configured, so the second has no node.
        assertFalse(nodeExists(c, second + ".temp"));

        model("iiot_forwardconfig_opcua").browse(cfg.getId()).update(new HashMap<>(Map.of("thing_entity_ids", new ArrayList<>(List.of(first, second)))));
        assertTrue((Boolean) await(() -> nodeExists(c, second + ".temp"), 15000), "the entity added by the update is a node now");
        List<Map<String, Object>> cache = model("iiot_forwardconfig_opcua_cache").search(Filter.equal("forward_config_id", cfg.getId()),
                List.of("entity_ids"), 1, 0, "");
        assertTrue(String.valueOf(cache).contains(second), "the config cache holds the new entity: " + cache);
    }

    @Test
    void valuesReportedToThingComeOverItsWebsocketIntoTheNode() throws Exception {
        // thing's websocket server listens on websocket_server.port (8888 unless another test module set it)
        setting("server.websocket", "127.0.0.1:" + model("iiot_system_configuration").call("getByKeyOrDefault", "websocket_server.port", "8888"));
        int port = freePort();
        RecordSet forward = endpoint(port, "user5", "pw-555");
        model("iiot_forward_opcua").browse(forward.getId()).call("startUsing");
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        // Looks up the id of the model's "temp" tag so the config covers that one tag only.
        List<Map<String, Object>> temp = model("iiot_thing_property").search(
                Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "temp")), List.of("id"), 1, 0, "");
        config(forward.getId(), entityId, "working_data", new ArrayList<>(List.of((String) temp.get(0).get("id"))));
        OpcUaClient c = client(port, "user5", "pw-555");
        assertTrue((Boolean) await(() -> nodeExists(c, entityId + ".temp"), 15000));

        // the start's embedded receiver opened a websocket client to thing's server, the config subscribed the tag;
        // a device reports into thing's ingest until the pushed value is on the node
        List<Double> sent = new ArrayList<>();
        // Each attempt reports a new value, the last three digits of the current time (for example
        // ts ending 437 sends 437.0), waits 300 ms and reads the node. A later report can
        // overwrite an earlier one, so the check below accepts any value that was sent.
        Object value = await(() -> {
            long ts = System.currentTimeMillis();
            sent.add((double) (ts % 1000));
            model("iiot_datareport_processor").call("execute", "{\"seq\":1,\"ts\":" + ts + ",\"reporter\":\"" + entityId
                    + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\",\"models\":[{\"id\":\"" + entityId
                    + "\",\"ps\":{\"" + ts + "\":{\"temp\":" + sent.get(sent.size() - 1) + ",\"qs\":{}}}}]}}");
            try {
                Thread.sleep(300);
                return read(c, entityId + ".temp");
            } catch (Exception e) {
                return null;
            }
        }, 20000);
        assertTrue(sent.contains(value), value + " not among " + sent);
        // the self check finds that websocket client connected
        Map<?, ?> ws = (Map<?, ?>) model("iiot_forward_opcua").browse(forward.getId()).<Map<?, ?>>call("selfChecking").get("websocket客户端连接情况");
        // Every websocket client entry in the self check must be true, and there must be at least
        // one entry.
        assertTrue(!ws.isEmpty() && !ws.containsValue(false), String.valueOf(ws));
    }
}
