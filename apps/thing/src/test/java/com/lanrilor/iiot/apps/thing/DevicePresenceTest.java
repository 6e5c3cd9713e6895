package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 11: the connect and disconnect events that the MQTT server's handler passes to thing set the
 * device's sie_online tag (1 online, 2 offline).
 */
class DevicePresenceTest {

    private static String online(String entityId) {
        RecordSet t = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "sie_online");
        // String.valueOf turns a missing value into "null", so an absent tag fails the comparison
        // instead of throwing.
        return String.valueOf(t.get("value"));
    }

    @Test
    void connectThenDisconnect() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("pr_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);

        Map<String, Object> connect = new HashMap<>();
        // The connect event must carry connectTs. Without the event map, execute throws, as the
        // second test checks.
        connect.put("connectTs", System.currentTimeMillis());
        connect.put("remote_ip", "127.0.0.1");
        model("iiot_device_ping_processor").call("execute", entityId, "session-1", connect);
        assertEquals("1", online(entityId));

        Map<String, Object> disconnect = new HashMap<>();
        disconnect.put("disconnectTs", System.currentTimeMillis());
        model("iiot_device_offline_processor").call("execute", entityId, null, true, disconnect);
        assertEquals("2", online(entityId));
    }

    @Test
    void connectWithoutEventArgumentsIsRefused() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("pr2_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // A null event map must make execute throw.
        org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> model("iiot_device_ping_processor").call("execute", entityId, "session-2", null));
    }
}
