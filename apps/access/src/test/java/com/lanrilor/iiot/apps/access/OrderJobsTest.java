package com.lanrilor.iiot.apps.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Orders to a device (iiot_thing_order) as they run once an order exists: the order's program
 * calls standardOrder / propertyUpdateOrder / combinationOrder, which queue it on
 * iiot:queue:data:execute_order; iiot_order_service_schedule finds the device's session in access's
 * MQTT server and sends it on SIIOT/ORDER/<sn>; the device's OrderAck goes through
 * iiot_orderack_processor to orderAck and the order history; a failed or missing ack is retried by
 * iiot_task_scheduler as the order says, a missing one timed out first.
 *
 * The order rows are put in place by the test: iiot_thing_order.create always creates an
 * iiot_program_user_program program (and, with periodic dispatch, an iiot_ruleengine rule), and
 * execute_order runs the order only through that program; the program and ruleengine apps are not
 * in the build. The tests call what that program's script calls.
 */
class OrderJobsTest {

    static EngineBoot engine;

    @BeforeAll
    static void boot() throws Exception {
        engine = ThingEngine.engine();
        AccessJobsTest.waitFor(() -> {
            RecordSet st = engine.meta().get("iiot_access_startup").browse("access");
            return st.any() && st.getStr("mqtt_server_session_id") != null && !st.getStr("mqtt_server_session_id").isEmpty();
        }, "mqtt server started by iiot_access_startup");
    }

    @Test
    void anOrderReachesTheConnectedDeviceAndItsAckShowsInTheHistory() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        String standard = orderRow(modelId, "1", null, 15, null);
        String write = orderRow(modelId, "2", "[{\"property_id\":\"temp\",\"value\":\"21.5\",\"data_type\":\"Double\"}]", 15, null);
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);

        ThingEngine.model("iiot_thing_order").browse(standard).call("standardOrder", entityId);
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "standard order on SIIOT/ORDER/<sn>");
        assertEquals("standard", sent.getJSONObject("data").getJSONObject("params").getString("ordertype"));
        ack(device, entityId, standard, sent.getString("requestId"), "201", null);
        awaitResult(standard, "执行成功");

        ThingEngine.model("iiot_thing_order").browse(write).call("propertyUpdateOrder", entityId, "test");
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "property-update order on SIIOT/ORDER/<sn>");
        // the value is typed by the model's tag (temp: Double)
        assertEquals(21.5, sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getDoubleValue("temp"));
        // the device echoes another value: the ack is a failure
        ack(device, entityId, write, sent.getString("requestId"), "201", "{\"temp\":20.0}");
        awaitResult(write, "执行失败");
        device.disconnect();
    }

    @Test
    void aCombinationOrderSendsItsStepsInTurnAndSucceedsWhenAllAreAcked() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        String first = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"first\",\"data_type\":\"String\"}]", 60, null);
        String second = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"second\",\"data_type\":\"String\"}]", 60, null);
        String combination = orderRow(modelId, "5", null, 60, "{\"combination_orders\":[{\"order_id\":\"" + first + "\",\"pre_order_id\":\"\",\"delay_second\":0},"
                + "{\"order_id\":\"" + second + "\",\"pre_order_id\":\"" + first + "\",\"delay_second\":0}]}");
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);

        ThingEngine.model("iiot_thing_order").browse(combination).call("combinationOrder", entityId, "test");
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "first step");
        assertEquals("first", sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getString("note"));
        assertNull(orders.poll(2, TimeUnit.SECONDS), "the second step waits for the first one's ack");
        ack(device, entityId, first, sent.getString("requestId"), "201", null);
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "second step, after the first one's ack");
        assertEquals("second", sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getString("note"));
        ack(device, entityId, second, sent.getString("requestId"), "201", null);
        awaitResult(second, "执行成功");
        awaitResult(combination, "执行成功");
        device.disconnect();
    }

    @Test
    void aFailedAckIsRetriedAsTheOrderSettingSays() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        String order = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"on\",\"data_type\":\"String\"}]", 60,
                "{\"need_retryon_failure\":true,\"retry_count\":1,\"retry_interval\":1}");
        linkToEntity(order, entityId);
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);

        ThingEngine.model("iiot_thing_order").browse(order).call("propertyUpdateOrder", entityId, "test");
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "first send");
        ack(device, entityId, order, sent.getString("requestId"), "500", null);
        // retry 1 of 1, retry_interval (1 s) later
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "retry");
        AccessJobsTest.waitFor(() -> retries(order) == 1, "retry counted");
        ack(device, entityId, order, sent.getString("requestId"), "500", null);
        AccessJobsTest.waitFor(() -> history(order).size() == 2 && history(order).stream().allMatch(h -> "执行失败".equals(h.get("execute_result"))),
                "both sends failed");
        assertEquals("触发失败重试策略", history(order).get(1).get("trigger_policy"));
        // the retries are used up: no third send, and the count is reset for the next run
        assertNull(orders.poll(5, TimeUnit.SECONDS));
        assertEquals(0, retries(order));
        device.disconnect();
    }

    @Test
    void anUnansweredOrderTimesOutAndIsRetriedAsItsSettingSays() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        String order = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"on\",\"data_type\":\"String\"}]", 3,
                "{\"need_retryon_failure\":true,\"retry_count\":1,\"retry_interval\":1}");
        linkToEntity(order, entityId);
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);

        ThingEngine.model("iiot_thing_order").browse(order).call("propertyUpdateOrder", entityId, "test");
        assertNotNull(orders.poll(30, TimeUnit.SECONDS), "first send");
        // no ack: after order_timeout (3 s) the retry (1 of 1) sends it again after retry_interval (1 s)
        assertNotNull(orders.poll(30, TimeUnit.SECONDS), "retry");
        AccessJobsTest.waitFor(() -> history(order).size() == 2 && history(order).stream().allMatch(h -> "执行超时".equals(h.get("execute_result"))),
                "both sends timed out");
        assertEquals("触发失败重试策略", history(order).get(1).get("trigger_policy"));
        // the retries are used up: no third send, and the count is reset for the next run
        assertNull(orders.poll(6, TimeUnit.SECONDS));
        assertEquals(0, retries(order));
        device.disconnect();
    }

    /** An order row as iiot_thing_order.create would store it, without its program (see above). */
    static String orderRow(String modelId, String type, String propertyMap, int timeout, String extendInfo) {
        String id = ThingEngine.unique("o");
        ThingEngine.sql("INSERT INTO iiot_thing_order (id, model_id, name, order_id, order_timeout, order_type, property_map, extend_info, is_enable, is_dynamic_parameter, create_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, '1', 0, NOW(3))", id, modelId, id, id, timeout, type, propertyMap, extendInfo);
        return id;
    }

    /** The order's link to the entity, which keeps its retry count: iiot_entity_order.update of a new id with no own extend_info stores it. */
    static void linkToEntity(String order, String entityId) {
        ThingEngine.model("iiot_entity_order").browse(ThingEngine.unique("eo")).update(new HashMap<>(Map.of("entity_id", entityId, "order_id", order)));
    }

    static int retries(String order) {
        return ((Number) ThingEngine.query("SELECT current_retry_count FROM iiot_entity_order WHERE order_id = ?", order).get(0).get("current_retry_count")).intValue();
    }

    static BlockingQueue<JSONObject> subscribe(MqttClient device, String sn) throws Exception {
        BlockingQueue<JSONObject> orders = new LinkedBlockingQueue<>();
        device.subscribe("SIIOT/ORDER/" + sn, 1, (topic, m) -> orders.add(JSON.parseObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
        return orders;
    }

    /**
     * The device's answer. It is sent once the send's history row is stored: the order is published
     * before that row is written and committed, and an ack that comes sooner finds no row (orderAck
     * then only logs it).
     */
    static void ack(MqttClient device, String sn, String orderId, String requestId, String code, String response) throws Exception {
        AccessJobsTest.waitFor(() -> history(orderId).stream().anyMatch(h -> requestId.equals(h.get("seq"))), "history row of " + requestId);
        String params = "\"code\":\"" + code + "\"" + (response == null ? "" : ",\"response\":" + response);
        device.publish("data", ("{\"requestId\":\"" + requestId + "\",\"type\":\"OrderAck\",\"reporter\":\"" + sn + "\",\"ts\":" + System.currentTimeMillis()
                + ",\"data\":{\"dataType\":\"Response\",\"params\":{" + params + "}}}").getBytes(StandardCharsets.UTF_8), 1, false);
    }

    static List<Map<String, Object>> history(String orderId) {
        return ThingEngine.model("iiot_thing_order_history").search(Filter.equal("order_id", orderId),
                Arrays.asList("seq", "execute_result", "trigger_policy", "execute_message"), 10, 0, "seq");
    }

    static void awaitResult(String orderId, String expected) throws InterruptedException {
        AccessJobsTest.waitFor(() -> history(orderId).size() == 1 && expected.equals(history(orderId).get(0).get("execute_result")), "history " + expected);
    }
}
