package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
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

    /** A property-write order of the model with the given advanced settings, made through the job. */
    private static String order(String modelId, String extendInfo) {
        String orderId = unique("o");
        Map<String, Object> order = new HashMap<>(Map.of("id", orderId, "model_id", modelId, "name", orderId, "order_id", orderId,
                "order_timeout", 15, "order_type", "2", "is_enable", "1", "is_dynamic_parameter", false,
                "property_map", JSON.parseArray("[{\"property_id\":\"temp\",\"value\":\"21.5\",\"data_type\":\"Double\"}]")));
        order.put("extend_info", extendInfo);
        model("iiot_thing_order").call("create", new ArrayList<>(Collections.singletonList(order)));
        return orderId;
    }

    @Test
    void twoEntitiesKeepTheirOwnSettingsOfOneOrder() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_ord_"));
        String orderId = order(modelId, null);
        for (int i = 0; i < 2; i++) {
            String entityId = ThingEngine.entityRow(modelId, unique("dev_"), null);
            // first save of an entity's own settings: the row is looked up by the order id (getOrderByEntity)
            model("iiot_entity_order").browse(orderId).update(new HashMap<>(Map.of("entity_id", entityId, "order_id", orderId,
                    "extend_info", "{\"need_feedback_result\":true}")));
        }
        assertEquals(2L, model("iiot_entity_order").count(Filter.equal("order_id", orderId)));
    }

    /** A standard order run as a combination's child writes its history row under the child's request id and its parent's. */
    @Test
    void aStandardChildOfACombinationIsLinkedToItsParentRun() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_cmb_"));
        String entityId = ThingEngine.entityRow(modelId, unique("dev_"), null);
        String orderId = unique("o");
        model("iiot_thing_order").call("create", new ArrayList<>(Collections.singletonList(new HashMap<>(Map.of("id", orderId, "model_id", modelId,
                "name", orderId, "order_id", orderId, "order_timeout", 15, "order_type", "1", "is_enable", "1")))));
        // the device's session, as the MQTT server's handler records it (no handler: the publish goes nowhere)
        RecordSet session = model("netty_channel").create(new HashMap<>(Map.of("protocol_type", "tcp", "type", "mqtt", "role", "1",
                "flag", "iiot_access", "is_listener", false, "is_connected", true, "is_running", true, "client_id", entityId)));
        try {
            String parentSeq = String.valueOf(System.currentTimeMillis()), seq = "combin-" + parentSeq + "-" + System.nanoTime();
            assertEquals(Boolean.TRUE, model("iiot_thing_order").browse(orderId).call("executeOrderAction", entityId, seq, parentSeq, ""));
            RecordSet history = model("iiot_thing_order_history").find(Filter.equal("order_id", orderId), 1, 0, "");
            assertEquals(seq, history.getStr("seq"));
            assertEquals(parentSeq, history.getStr("parent_seq"));
        } finally {
            model("netty_channel").browse(session.getId()).delete();
        }
    }

    @Test
    void failedOrderRetryAfterMoreThanThreeMinutesIsScheduled() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("e_rty_"));
        String entityId = ThingEngine.entityRow(modelId, unique("dev_"), null);
        String orderId = order(modelId, "{\"need_retryon_failure\":true,\"retry_count\":1,\"retry_interval\":200}");
        RecordSet history = model("iiot_thing_order_history").create(new HashMap<>(Map.of("order_id", orderId, "entity_id", entityId,
                "trigger_time", new Date(), "order_name", orderId, "trigger_mode", "console", "order_type", "2",
                "operation", "指令下发", "execute_result", "执行中")));
        String job = "iiot_thing_order.retryExecuteOrderAction." + orderId + "." + entityId;
        try {
            assertEquals(Boolean.TRUE, history.call("dealRetryonFailure"));
            assertEquals(1L, model("iiot_task_info").count(Filter.equal("name", job)));
        } finally {
            model("iiot_task_scheduler").call("cancelTask", job);
        }
    }
}
