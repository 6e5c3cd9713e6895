package com.lanrilor.iiot.apps.dataservice;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.dataservice.model.ext.MqttClientHandler;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The subscribe check of forward configs (iiot_forwardconfig_cache.checkSubscribe, one pass per minute) for an MQTT
 * subscribe config, through the engine booted as the start boots it, with its own mosquitto on 1886.
 */
class SubscribeCheckTest {
    /**
     * The engine's forward client is pointed at this port, so it talks only to the broker this
     * class starts.
     */
    static final int PORT = 1886;
    private static Process mosquitto;

    @BeforeAll
    static void boot() throws Exception {
        // The broker must accept connections before the test creates the forward, whose client
        // connects to it. await polls the port for up to 10 seconds.
        mosquitto = new ProcessBuilder(ForwardTest.MOSQUITTO, "-p", String.valueOf(PORT)).inheritIO().start();
        await(() -> ForwardTest.open(PORT), 10000);
        ThingEngine.engine();
    }

    @AfterAll
    static void stop() throws Exception {
        // waitFor blocks until the broker has exited, so port 1886 is free again once the class
        // ends.
        mosquitto.destroy();
        mosquitto.waitFor();
    }

    @Test
    void theCheckSubscribesAnMqttConfigsTopicOnItsBroker() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("dsc_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        Map<String, Object> v = new HashMap<>();
        v.put("name", ThingEngine.unique("mqtt"));
        v.put("ip", "127.0.0.1");
        v.put("port", PORT);
        v.put("client_id", ThingEngine.unique("c"));
        v.put("request_agreement", "tcp");
        v.put("mqtt_version", "3.1.1");
        v.put("cache_time", 10L);
        v.put("reconnect_interval", 5000);
        v.put("is_enable", "1");
        RecordSet forward = model("iiot_forward_mqtt").call("create", new ArrayList<>(Collections.singletonList(v)));
        // another instance holds the forward's own subscriptions, so a rule's callback leaves the topic to the check
        String ownerKey = "iiot:dataservice:subscribe:" + forward.getId();
        // The marker lives 180 seconds, longer than the test's waits. The finally block deletes it
        // either way.
        model("redis_utils").call("setString", ownerKey, "other-instance", 180L);
        String topic = "iiot/check/" + ThingEngine.unique("t");
        Map<String, Object> cfg = new HashMap<>();
        cfg.put("name", ThingEngine.unique("cfg"));
        cfg.put("forward_id", forward.getId());
        cfg.put("rw_model", "subscribe");
        cfg.put("custom_topic", topic);
        cfg.put("dispatcher_config", "direct");
        cfg.put("thing_model_id", modelId);
        cfg.put("thing_entity_ids", JSON.toJSONString(Collections.singletonList(Collections.singletonMap("id", entityId))));
        cfg.put("event_mode", "working_data");
        cfg.put("is_enable", "1");
        RecordSet config = model("iiot_forwardconfig_mqtt").call("create", new ArrayList<>(Collections.singletonList(cfg)));
        String key = ThingEngine.unique("chk_");
        String rule = ForwardTest.highCodeRule("mqtt", config.getId(), key);
        // the config started the forward's client
        await(() -> MqttClientHandler.getMqttClientHandlerId(forward.getId()), 15000);

        // one pass of the check over the config's cache row
        Map<String, Object> row = model("iiot_forwardconfig_cache").search(Filter.equal("forward_config_id", config.getId()),
                Arrays.asList("type", "forward_id", "client_id"), 1, 0, "").get(0);
        // Runs directly what the per-minute check does for this row, so the test need not wait for
        // the schedule.
        model("iiot_forwardconfig_cache").call("addSubscribeWithLock", row.get("type"), row.get("forward_id"), config.getId(), row.get("client_id"));
        MqttClient pub = new MqttClient("tcp://127.0.0.1:" + PORT, ThingEngine.unique("pub"), new MemoryPersistence());
        pub.connect();
        try {
            // Publishing is repeated inside await. At QoS 0 and not retained, a message sent
            // before the subscription exists is lost, so each poll sends again, for up to 20
            // seconds.
            assertNotNull(await(() -> {
                try {
                    pub.publish(topic, "hello-check".getBytes(StandardCharsets.UTF_8), 0, false);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // The rule stores the payload under key. Returning null keeps await polling.
                return "hello-check".equals(model("iiot_system_configuration").call("getByKey", key)) ? true : null;
            }, 20000), "the message on the config's topic reaches the forward's consumer and runs the rule");
        } finally {
            // Cleanup runs even when the assertion fails, so the rule and the owner marker do not
            // affect later tests.
            pub.disconnect();
            model("iiot_ruleengine").browse(rule).call("stopUsing");
            model("redis_utils").call("del", (Object) new String[]{ownerKey});
        }
    }
}
