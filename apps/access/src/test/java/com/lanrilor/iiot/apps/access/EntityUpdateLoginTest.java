package com.lanrilor.iiot.apps.access;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * An entity's login after thing's entity job (iiot_entity_schedule, over iiot:queue:data:server)
 * has rebuilt or updated its in-memory record: the record carries the entity's auth_type.
 */
class EntityUpdateLoginTest {

    @Test
    void afterStopStartAndAnAuthChangeThroughTheJobTheLoginFollowsTheEntity() throws Exception {
        EngineBoot engine = ThingEngine.engine();
        AccessJobsTest.waitFor(() -> CertLoginTest.protocol(engine) != null, "mqtt server started by iiot_access_startup");
        // entityInPlace also loads the entity into memory, unlike entityRow.
        String id = ThingEngine.entityInPlace("device_model", ThingEngine.unique("dev_"), null);
        RecordSet entity = ThingEngine.model("iiot_thing_entity").browse(id);
        // stop drops the in-memory record, start has the job build it again
        entity.call("stopUsing");
        // iiot_entity_info holds the in-memory record; its count drops to 0 on stop and returns to
        // 1 on start.
        AccessJobsTest.waitFor(() -> ThingEngine.model("iiot_entity_info").count(Filter.equal("id", id)) == 0, "record dropped on stop");
        entity.call("startUsing");
        AccessJobsTest.waitFor(() -> ThingEngine.model("iiot_entity_info").count(Filter.equal("id", id)) == 1, "record rebuilt on start");
        // A completed connect proves the password login works on the rebuilt record.
        AccessJobsTest.connect(id, id, "secret-123456").disconnect();

        // switched to certificate login: the job updates the record, a password no longer lets it in
        ThingEngine.model("iiot_thing_entity").browse(id).update(new HashMap<>(Map.of("auth_type", "cert")));
        AccessJobsTest.waitFor(() -> "cert".equals(ThingEngine.model("iiot_entity_info").browse(id).getStr("auth_type")), "auth_type cert in the record");
        MqttException refused = assertThrows(MqttException.class, () -> AccessJobsTest.connect(id, id, "secret-123456"));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
    }
}
