package com.lanrilor.iiot.apps.dataforwardreceiver;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.common.kafka.TestBroker;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

/**
 * The receiving half of the forward bus, with the engine booted as the start boots it: the receiver factory and
 * the Kafka receiver (on a broker in this JVM) handing payloads to the registered model, and a
 * changed kafka_servers setting applied to the running consumer.
 */
class ReceiverTest {

    static String servers;

    @BeforeAll
    static void boot() throws Exception {
        // The in-JVM broker's address, used by the producer and later written as kafka_servers.
        servers = TestBroker.bootstrapServers();
        ThingEngine.engine();
    }

    /**
     * Upsert: a missing row is created first, and the update then runs in every case.
     */
    static void setting(String key, String value) {
        RecordSet conf = model("iiot_system_configuration");
        RecordSet row = conf.find(Filter.equal("key", key), 1, 0, "");
        if (!row.any()) {
            Map<String, Object> v = new HashMap<>();
            v.put("key", key);
            v.put("value", value);
            conf.create(v);
        }
        // Read again after a possible create, so row is never empty when it is updated.
        row = conf.find(Filter.equal("key", key), 1, 0, "");
        row.update(Collections.singletonMap("value", value));
    }

    /**
     * data maps configId to the data string, and tags.dataType chooses how the record is handled.
     * traceId is derived from configId, e.g. "t-cfg2".
     */
    static String payload(String dataType, String configId, String data) {
        Map<String, Object> p = new HashMap<>();
        p.put("data", Collections.singletonMap(configId, data));
        p.put("tags", Collections.singletonMap("dataType", dataType));
        p.put("traceId", "t-" + configId);
        p.put("sourceNode", "server");
        return JSON.toJSONString(p);
    }

    @AfterAll
    static void embeddedAgain() throws Exception {
        // the test modules after this one share the database: they start in the default mode
        setting("forward_mode", "embedded");
        TestBroker.close();
    }

    @Test
    void kafkaReceiverConsumesTheProtocolTopicAndFollowsAChangedServerSetting() throws Exception {
        // first a setting that reaches no broker: the consumer is made but gets nothing
        setting("kafka_servers", "127.0.0.1:1");
        // the start reads forward_mode and sets the factory to Kafka receivers
        setting("forward_mode", "kafka");
        // Must come after forward_mode is written, since startUp reads it.
        model("iiot_dataforward_receiver_startup").call("startUp");
        RecordSet factory = model("iiot_dataforward_receiver_factory");
        assertEquals("iiot_dataforward_kafka_receiver", factory.call("getReceiver", "kafka"));
        // Registers the probe's model and onData service for protocol rabbitmq. The Kafka receiver
        // consumes its topic iiot.forward.rabbitmq.
        factory.call("initReceiver", "rabbitmq", "forward_receiver_test_probe", "onData");
        factory.call("startCurrentReceiver", "rabbitmq");
        RecordSet receiver = model("iiot_dataforward_kafka_receiver").find(Filter.equal("protocol_type", "rabbitmq"), 1, 0, null);
        assertEquals("running", receiver.getStr("status"));

        Properties props = new Properties();
        props.put("bootstrap.servers", servers);
        props.put("key.serializer", StringSerializer.class.getName());
        props.put("value.serializer", StringSerializer.class.getName());
        ForwardTestProbe.CALLS.clear();
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props)) {
            // get() waits for the broker's acknowledgement, so both records are on the topic
            // before the setting changes.
            producer.send(new ProducerRecord<>("iiot.forward.rabbitmq", "cfg2", payload("ReportAlarm", "cfg2", "{\"alarm\":1}"))).get();
            producer.send(new ProducerRecord<>("iiot.forward.rabbitmq", "cfg2", "{\"data\":{},\"tags\":{\"dataType\":\"nope\"}}")).get();
        }
        // While kafka_servers points at port 1, nothing may arrive within two seconds.
        assertNull(ForwardTestProbe.CALLS.poll(2, TimeUnit.SECONDS));

        // the changed setting is published on iiot:queue:data:config_update and reconnects the consumer
        setting("kafka_servers", servers);
        Map<String, Object> got = ForwardTestProbe.CALLS.poll(30, TimeUnit.SECONDS);
        assertNotNull(got, "the record on iiot.forward.rabbitmq reaches the registered model");
        // Only the data map reaches the model, without tags, traceId or sourceNode.
        assertEquals(Collections.singletonMap("cfg2", "{\"alarm\":1}"), got);
        // the record of an unknown data type is not handed on
        assertNull(ForwardTestProbe.CALLS.poll(2, TimeUnit.SECONDS));

        factory.call("stopCurrentReceiver", "rabbitmq");
        assertFalse("running".equals(model("iiot_dataforward_kafka_receiver").find(Filter.equal("protocol_type", "rabbitmq"), 1, 0, null).getStr("status")));
    }
}
