package com.lanrilor.iiot.apps.thingmbmmdm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Job 14 (thingmbmmdm): the entity model gains device_code, and entity creation goes through the
 * mixin into thing's own create, which stays behind the licence check.
 */
class ThingEntityMbmExtTest {

    /**
     * Every use goes through here, so BaseContextHandler holds the booted meta before any model is
     * read or called.
     */
    private static Meta meta() {
        Meta meta = EngineBoot.start().meta();
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    @Test
    void entityModelHasDeviceCode() {
        assertNotNull(meta().get("iiot_thing_entity").getModel().getProperty("device_code"));
        assertNotNull(meta().get("iiot_thing_entity").getModel().getProperty("manufactor"));
    }

    @Test
    void createGoesThroughThingCreateAndItsLicenceCheck() {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "mbm_dev_refused");
        values.put("model_id", "device_model");
        values.put("device_code", "DC-1");
        values.put("manufactor", "acme");
        values.put("networkmode", "directConn");
        values.put("conn_account", "acc");
        values.put("conn_password", "secret-123456");
        // The create must be refused by thing's licence check, and the message must name
        // thing.tag_secret_key.
        UserException e = assertThrows(UserException.class,
                () -> meta().get("iiot_thing_entity").call("create", new ArrayList<>(Collections.singletonList(values))));
        assertTrue(e.getMessage().contains("thing.tag_secret_key"), e.getMessage());
        // No row with this device_code may remain, which shows a refused create stores nothing.
        assertEquals(0L, meta().get("iiot_thing_entity").count(Filter.equal("device_code", "DC-1")));
    }
}
