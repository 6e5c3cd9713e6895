package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 3: entities (put in place behind the licence check, then handled by the jobs). */
class ThingEntityJobsTest {

    @Test
    void entityInPlaceIsLoadedWithItsTags() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_load_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        assertEquals(modelId, model("iiot_thing_entity").call("getModelId", entityId));
        RecordSet tag = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "temp");
        assertNotNull(tag);
        assertTrue(tag.any());
        assertTrue(model("iiot_entity_info").browse(entityId).any());
    }

    @Test
    void updateKeepsCredentialsInCache() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_upd_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        Map<String, Object> values = new HashMap<>();
        values.put("networkmode", "directConn");
        values.put("conn_account", entityId);
        values.put("conn_password", "changed-654321");
        model("iiot_thing_entity").browse(entityId).update(values);
        assertEquals("changed-654321", model("iiot_thing_entity").browse(entityId).getStr("conn_password"));
        assertEquals("changed-654321", ThingEngine.await(() -> {
            String p = model("iiot_entity_info").browse(entityId).getStr("password");
            return "changed-654321".equals(p) ? p : null;
        }, 10000));
    }

    @Test
    void directEntityPutUnderAGatewayHasItInCache() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_gw_"));
        String gatewayId = ThingEngine.entityInPlace(modelId, unique("gw_"), null);
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        Map<String, Object> values = new HashMap<>();
        values.put("networkmode", "gatewayConn");
        values.put("gateway", gatewayId);
        values.put("message_mark", entityId);
        model("iiot_thing_entity").browse(entityId).update(values);
        assertEquals(gatewayId, ThingEngine.await(() -> model("iiot_entity_info").browse(entityId).getStr("gateway"), 10000));
    }

    @Test
    void stopAndStartUsing() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_use_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        model("iiot_thing_entity").browse(entityId).call("stopUsing");
        RecordSet stopped = model("iiot_thing_entity").browse(entityId);
        assertEquals("0", stopped.getStr("is_enable"));
        assertNotNull(stopped.get("stop_time"));
        model("iiot_thing_entity").browse(entityId).call("startUsing");
        assertEquals("1", model("iiot_thing_entity").browse(entityId).getStr("is_enable"));
    }

    @Test
    void entityOfDisabledModelCannotStart() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_off_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        model("iiot_thing_entity").browse(entityId).call("stopUsing");
        model("iiot_thing_model").browse(modelId).call("stopUsing");
        UserException e = assertThrows(UserException.class, () -> model("iiot_thing_entity").browse(entityId).call("startUsing"));
        assertTrue(e.getMessage().contains("请先启用"), e.getMessage());
    }

    @Test
    void deleteRemovesEntityAndItsCache() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_del_"));
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        model("iiot_thing_entity").browse(entityId).call("delete");
        assertEquals(0L, model("iiot_thing_entity").count(Filter.equal("id", entityId)));
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> !model("iiot_entity_info").find(Filter.equal("id", entityId), 1, 0, null).any(), 10000));
    }

    @Test
    void referencedProjectCannotBeDeleted() throws Exception {
        RecordSet project = model("iiot_project").create(new HashMap<>(Map.of("name", unique("prj"), "project_code", unique("code"))));
        String modelId = ThingEngine.deviceModelWithTag(unique("e_prj_"));
        ThingEngine.entityInPlace(modelId, unique("dev_"), project.getId());
        UserException e = assertThrows(UserException.class, () -> model("iiot_project").browse(project.getId()).call("delete"));
        assertTrue(e.getMessage().contains("已被引用"), e.getMessage());
        RecordSet unused = model("iiot_project").create(new HashMap<>(Map.of("name", unique("prj"), "project_code", unique("code"))));
        assertEquals(Boolean.TRUE, model("iiot_project").browse(unused.getId()).call("delete"));
        assertEquals(0L, model("iiot_project").count(Filter.equal("id", Collections.singletonList(unused.getId()).get(0))));
    }
}
