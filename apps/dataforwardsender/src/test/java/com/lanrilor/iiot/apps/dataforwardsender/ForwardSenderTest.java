package com.lanrilor.iiot.apps.dataforwardsender;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.common.kafka.TestBroker;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The sending half of the forward bus with the engine booted as the start boots it: forward config rules and websocket
 * subscriptions kept in the rule cache over Redis, live data, alarms and rule-engine replies handed by the embedded
 * forwarder to the embedded receiver of the protocol (and from it to the registered model), and, after a live
 * forward_mode change, the Kafka forwarder publishing to iiot.forward.&lt;protocol&gt; on a broker in this JVM.
 */
class ForwardSenderTest {

    /**
     * Address of the Kafka broker from TestBroker. The Kafka test gives it both to the
     * kafka_servers setting and to its own consumer, so the sender and the reader meet on the same
     * broker.
     */
    static String servers;

    @BeforeAll
    static void boot() throws Exception {
        // Read once for the class, before the engine boots, so every test sees the same broker
        // address.
        servers = TestBroker.bootstrapServers();
        ThingEngine.engine();
        RecordSet factory = model("iiot_dataforward_receiver_factory");
        // The forward mode is set to embedded before the receiver starts. The receiver started
        // below is the one the embedded forwarder hands data to.
        factory.call("initForwardMode", "embedded");
        // initReceiver runs only when no embedded receiver of protocol websocket exists. A
        // database that already holds one from an earlier run does not get a second registration.
        if (!model("iiot_dataforward_embedded_receiver").find(Filter.equal("protocol_type", "websocket"), 1, 0, null).any()) {
            // Registers the probe model and its onData service. What the receiver hands over lands
            // in ForwardTestProbe.CALLS, which the tests poll.
            factory.call("initReceiver", "websocket", "forward_sender_test_probe", "onData");
        }
        // Started in the setup so the first test finds the receiver running.
        factory.call("startCurrentReceiver", "websocket");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        TestBroker.close();
    }

    static void publish(String message) {
        // Subscription messages are pipe-separated: the operation in the second field, the
        // protocol in the third, then the JSON payload and, for alarm subscriptions, the session.
        model("redis_utils").call("publish", "iiot:queue:data:ws_subscribe", message);
    }

    /** A forward config change as the config models announce it: "model|op|ids". */
    static void rules(String op, String... ids) {
        // For example, rules("add", "a", "b") publishes "forward_sender_test_config|add|a,b" on
        // the rule-engine channel.
        model("redis_utils").call("publish", "iiot:queue:data:forward:rule_engine", "forward_sender_test_config|" + op + "|" + String.join(",", ids));
    }

    /**
     * Only the temp property is selected. A rule made from this config therefore matches temp, and
     * matches note only after the update test changes property_ids.
     */
    static String config(String modelId, String entityId, String eventMode, String dispatcher) {
        Map<String, Object> v = new HashMap<>();
        v.put("thing_model_id", modelId);
        v.put("use_all_entity", false);
        v.put("thing_entity_ids", new ArrayList<>(List.of(entityId)));
        v.put("property_ids", new ArrayList<>(List.of("temp")));
        v.put("event_mode", eventMode);
        v.put("dispatcher_config", dispatcher);
        return model("forward_sender_test_config").create(v).getId();
    }

    /** Sets a system setting; an update (not a create) announces the change on iiot:queue:data:config_update. */
    static void setting(String key, String value) {
        RecordSet conf = model("iiot_system_configuration");
        // A missing row is created with an empty value first. That way the write below is always
        // an update, and only an update announces the change.
        if (!conf.find(Filter.equal("key", key), 1, 0, "").any()) {
            conf.create(new HashMap<>(Map.of("key", key, "value", "")));
        }
        conf.find(Filter.equal("key", key), 1, 0, "").update(Collections.singletonMap("value", value));
    }

    static Map<String, Map<String, Map<String, Object>>> data(String entityId, double value) {
        Map<String, Object> v = new HashMap<>();
        v.put("value", value);
        // The fixed ts becomes the key under "ps" in the forwarded message. The first test reads
        // the value back under "1751611200000".
        v.put("ts", 1751611200000L);
        return Collections.singletonMap(entityId, Collections.singletonMap("temp", v));
    }

    static boolean hasPath(String path) {
        // A subscription of entity e to property temp shows up in the cached websocket rules with
        // path "e/temp".
        List<Map<String, Object>> rules = model("iiot_forward_rule_engine").call("searchWebsocketConfigMap");
        return rules.stream().anyMatch(r -> path.equals(r.get("path")));
    }

    @Test
    void subscribedDataAndAlarmsGoThroughTheEmbeddedForwarder() throws Exception {
        String entity = ThingEngine.unique("e");
        String session = ThingEngine.unique("s");
        // Reset to embedded here because the Kafka test switches the running forwarder, and JUnit
        // does not promise an order of test methods.
        model("iiot_dataforward_forwarder_factory").call("init", "embedded");
        publish("x|create|websocket|" + JSON.toJSONString(Collections.singletonList(Map.of("session_id", session, "entity_id", entity, "property_id", "temp"))));
        // The subscription reaches the rule cache asynchronously over Redis, so the test waits up
        // to 10 s before matching.
        assertTrue((Boolean) await(() -> hasPath(entity + "/temp"), 10000), "the subscription reaches the rule cache");
        assertEquals(Collections.singleton(session), model("iiot_forward_rule_engine").call("matchForWebsocket", entity, "temp"));

        // Cleared so a payload left by an earlier test cannot satisfy the poll below.
        ForwardTestProbe.CALLS.clear();
        assertTrue((Boolean) model("iiot_dataforward_forwarder_factory").call("forwardByCurrentForward", data(entity, 21.5)));
        // Each payload maps the session id to the message text sent to that session.
        Map<String, Object> got = ForwardTestProbe.CALLS.poll(5, TimeUnit.SECONDS);
        assertNotNull(got, "the data reaches the websocket receiver's model");
        JSONObject message = JSON.parseObject((String) got.get(session));
        assertEquals(entity, message.getJSONObject("data").getJSONArray("models").getJSONObject(0).getString("id"));
        assertEquals(21.5, message.getJSONObject("data").getJSONArray("models").getJSONObject(0).getJSONObject("ps").getJSONObject("1751611200000").getDouble("temp"));

        // an unsubscribed property is not forwarded
        model("iiot_dataforward_forwarder_factory").call("forwardByCurrentForward", Collections.singletonMap(entity, Collections.singletonMap("other", Map.of("value", 1, "ts", 1L))));
        // One quiet second stands for "nothing was forwarded". A late call would be picked up by
        // the next poll instead.
        assertNull(ForwardTestProbe.CALLS.poll(1, TimeUnit.SECONDS));

        // alarms of the entity once the session subscribes to them
        publish("x|alarm_create|websocket|" + JSON.toJSONString(Map.of("data", Map.of("models", Collections.singletonList(Map.of("id", entity, "mode", "entity"))))) + "|" + session);
        // The alarm subscription also travels over Redis. matchAlarmForWebsocket answers null
        // until it has arrived.
        assertTrue((Boolean) await(() -> model("iiot_forward_rule_engine").call("matchAlarmForWebsocket", entity) != null, 10000));
        Map<String, Object> alarm = new HashMap<>();
        alarm.put("entity_id", entity);
        alarm.put("alarm_level", "1");
        alarm.put("alarm_msg", "too hot");
        model("iiot_dataforward_forwarder_factory").call("forwardAlarmByCurrentForward", alarm);
        got = ForwardTestProbe.CALLS.poll(5, TimeUnit.SECONDS);
        assertNotNull(got, "the alarm reaches the websocket receiver's model");
        assertTrue(((String) got.get(session)).contains("too hot"));

        // the removed subscription stops the data
        publish("x|idPathSessionIdMapDelete|websocket|" + entity + ",temp," + session);
        // Data is sent again only after the path has left the rule cache. Otherwise the poll below
        // could race the delete.
        assertTrue((Boolean) await(() -> !hasPath(entity + "/temp"), 10000));
        model("iiot_dataforward_forwarder_factory").call("forwardByCurrentForward", data(entity, 22.0));
        assertNull(ForwardTestProbe.CALLS.poll(1, TimeUnit.SECONDS));
        // Drops the session from the cache so later tests do not find this subscription.
        publish("x|clearSessionCache|websocket|" + session);
    }

    @Test
    void forwardConfigRulesAreMatchedAndFollowTheConfigsOverRedis() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("m"));
        String entity = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev"), null);
        // Three configs on the same entity: direct working data, value-change alarm, and a cycle
        // config that must produce no match rule.
        String data = config(modelId, entity, "working_data", "direct");
        String alarm = config(modelId, entity, "alarm", "valuechange");
        String cycle = config(modelId, entity, "working_data", "cycle");
        rules("add", data, alarm, cycle);
        // the cycle config is left to the scheduler and gets no rule
        assertEquals(Set.of(data), await(() -> model("iiot_forward_rule_engine").call("match", entity, "temp"), 10000));
        assertEquals(Set.of(alarm), model("iiot_forward_rule_engine").call("matchAlarm", entity));
        // A property no rule covers gives null, not an empty set.
        assertNull(model("iiot_forward_rule_engine").call("match", entity, "note"));

        // The stored config is changed first and then announced, because an "update" announcement
        // alone carries only the ids.
        model("forward_sender_test_config").browse(data).update(Map.of("property_ids", new ArrayList<>(List.of("note"))));
        rules("update", data);
        // After the update, temp no longer matches. The old rule is replaced, not merged.
        assertTrue((Boolean) await(() -> model("iiot_forward_rule_engine").call("match", entity, "temp") == null, 10000));
        assertEquals(Set.of(data), model("iiot_forward_rule_engine").call("match", entity, "note"));

        rules("delete", alarm);
        assertTrue((Boolean) await(() -> model("iiot_forward_rule_engine").call("matchAlarm", entity) == null, 10000));
    }

    @Test
    void ruleEngineRepliesGoToTheirSession() throws Exception {
        model("iiot_dataforward_forwarder_factory").call("init", "embedded");
        ForwardTestProbe.CALLS.clear();
        // Session "s1" gets the reply wrapped as {"type":"write","data":<reply text>}, as asserted
        // below.
        model("iiot_dataforward_forwarder_factory").call("forwardWebsocketByCurrentForward", "s1", "{\"reply\":1}");
        Map<String, Object> got = ForwardTestProbe.CALLS.poll(5, TimeUnit.SECONDS);
        assertNotNull(got, "the reply reaches the websocket receiver's model");
        JSONObject message = JSON.parseObject((String) got.get("s1"));
        assertEquals("write", message.getString("type"));
        assertEquals("{\"reply\":1}", message.getString("data"));
    }

    @Test
    void theKafkaForwarderPublishesToTheProtocolTopic() throws Exception {
        // The broker address is set before forward_mode is switched, so the Kafka sender starts
        // against the broker in this JVM.
        setting("kafka_servers", servers);
        String entity = ThingEngine.unique("e");
        String session = ThingEngine.unique("k");
        publish("x|create|websocket|" + JSON.toJSONString(Collections.singletonList(Map.of("session_id", session, "entity_id", entity, "property_id", "*"))));
        assertTrue((Boolean) await(() -> hasPath(entity + "/*"), 10000));

        Properties props = new Properties();
        props.put("bootstrap.servers", servers);
        // A fresh group reading from the earliest offset also sees records published before its
        // partitions were assigned.
        props.put("group.id", ThingEngine.unique("g"));
        props.put("auto.offset.reset", "earliest");
        props.put("key.deserializer", StringDeserializer.class.getName());
        props.put("value.deserializer", StringDeserializer.class.getName());
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            // Subscribed before the mode switch so no record published after the switch is missed.
            consumer.subscribe(Collections.singletonList("iiot.forward.websocket"));
            // the changed forward_mode setting switches the running sender to Kafka
            setting("forward_mode", "kafka");
            ConsumerRecord<String, String> found = null;
            // A 30 s budget. Data is sent again on each pass because the switch to Kafka arrives
            // asynchronously, and early sends may still go the embedded way.
            long end = System.currentTimeMillis() + 30000;
            while (found == null && System.currentTimeMillis() < end) {
                model("iiot_dataforward_forwarder_factory").call("forwardByCurrentForward", data(entity, 7.0));
                for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofMillis(500))) {
                    // Records keyed by other sessions, from other runs on the same topic, are
                    // skipped.
                    if (session.equals(r.key())) {
                        found = r;
                    }
                }
            }
            assertNotNull(found, "the data is published on iiot.forward.websocket, keyed by the session");
            JSONObject payload = JSON.parseObject(found.value());
            assertEquals("DataReport", payload.getJSONObject("tags").getString("dataType"));
            assertEquals("iiot.forward.websocket", payload.getJSONObject("tags").getString("topic"));
            assertTrue(payload.getJSONObject("data").getString(session).contains(entity));
            // Each published record is expected to carry a traceId header.
            assertNotNull(found.headers().lastHeader("traceId"));
        } finally {
            // Restores the embedded mode, the forwarder and the session cache even when an
            // assertion fails, so the other tests are unaffected.
            setting("forward_mode", "embedded");
            model("iiot_dataforward_forwarder_factory").call("init", "embedded");
            publish("x|clearSessionCache|websocket|" + session);
        }
    }
}
