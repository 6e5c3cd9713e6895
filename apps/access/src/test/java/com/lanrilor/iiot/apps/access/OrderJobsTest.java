/*
 * End-to-end tests of device orders against a booted engine: each test makes its own device model
 * and entity, creates orders through iiot_thing_order.create, connects an MQTT client as the
 * device and waits until the entity is stored online. It then runs an order and reads what the
 * device receives on SIIOT/ORDER/<sn>, answers with OrderAck messages on the data topic, and polls
 * iiot_thing_order_history until its rows show the expected execute_result. Tests share only the
 * static engine and build every row under unique ids, so they do not see each other's orders. The
 * helpers have one ordering rule: ack must wait for the history row of a send before it publishes.
 */
package com.lanrilor.iiot.apps.access;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Orders to a device (iiot_thing_order): create gives each order its iiot_program_user_program
 * program; execute_order runs it, and its script calls standardOrder / propertyUpdateOrder /
 * combinationOrder (or, for a custom order, the user's own script), which queue the order on
 * iiot:queue:data:execute_order; iiot_order_service_schedule finds the device's session in access's
 * MQTT server and sends it on SIIOT/ORDER/<sn>; the device's OrderAck goes through
 * iiot_orderack_processor to orderAck and the order history; a failed or missing ack is retried by
 * iiot_task_scheduler as the order says, a missing one timed out first.
 */
class OrderJobsTest {

    /**
     * Set once in boot; tests reach the models through ThingEngine, and this reference is used for
     * the startup meta lookup.
     */
    static EngineBoot engine;

    @BeforeAll
    static void boot() throws Exception {
        engine = ThingEngine.engine();
        // Blocks until the startup record "access" carries a session id, meaning the MQTT server
        // the devices connect to is running; connecting earlier would have nothing to reach.
        AccessJobsTest.waitFor(() -> {
            RecordSet st = engine.meta().get("iiot_access_startup").browse("access");
            // An empty session id counts as not started, the same as a missing one.
            return st.any() && st.getStr("mqtt_server_session_id") != null && !st.getStr("mqtt_server_session_id").isEmpty();
        }, "mqtt server started by iiot_access_startup");
    }

    @Test
    void anOrderReachesTheConnectedDeviceAndItsAckShowsInTheHistory() throws Exception {
        // Unique prefixes keep the models and entities of this test apart from those of other
        // tests and earlier runs in the same database.
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        // Order type "1" with no property map is sent with ordertype "standard"; the 15 s
        // order_timeout is longer than anything this test waits for.
        String standard = orderRow(modelId, "1", null, 15, null);
        // Type "2" carries its property writes as a JSON array that orderRow parses into a list.
        String write = orderRow(modelId, "2", "[{\"property_id\":\"temp\",\"value\":\"21.5\",\"data_type\":\"Double\"}]", 15, null);
        // The device connects as the entity, whose id is also the sn in the topic the orders go
        // to.
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        // Subscribing before the order runs means no order can be published before the listener is
        // registered.
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);
        awaitOnline(entityId);

        ThingEngine.model("iiot_thing_order").browse(standard).call("execute_order", entityId);
        // poll returns null after 30 s without a message, which the assertion reports.
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "standard order on SIIOT/ORDER/<sn>");
        assertEquals("standard", sent.getJSONObject("data").getJSONObject("params").getString("ordertype"));
        // The requestId of the received message is the history row's seq, so the ack is matched to
        // this send; code "201" with no response is taken as success.
        ack(device, entityId, standard, sent.getString("requestId"), "201", null);
        // awaitResult also requires exactly one history row, so a second send would fail the test.
        awaitResult(standard, "执行成功");

        ThingEngine.model("iiot_thing_order").browse(write).call("execute_order", entityId);
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "property-update order on SIIOT/ORDER/<sn>");
        // the value is typed by the model's tag (temp: Double)
        assertEquals(21.5, sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getDoubleValue("temp"));
        // the device echoes another value: the ack is a failure
        ack(device, entityId, write, sent.getString("requestId"), "201", "{\"temp\":20.0}");
        // A "201" code does not make the ack succeed: the echoed 20.0 differs from the 21.5 that
        // was sent.
        awaitResult(write, "执行失败");
        // the entity's orders, those of its model and its model's parents, by order type
        List<Map<String, Object>> listed = ThingEngine.model("iiot_thing_order").call("getOrderList", Filter.equal("is_enable", "1"), entityId, 10, 0, "");
        // standard (type "1") comes before write (type "2"), matching the order-type ordering
        // described above.
        assertEquals(Arrays.asList(standard, write), listed.stream().map(o -> o.get("id")).collect(java.util.stream.Collectors.toList()));
        device.disconnect();
    }

    @Test
    void aCustomOrderRunsItsOwnScript() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        // Type "3" runs order_text as a script; $entityIds$[0] stands for the entity the order is
        // executed on.
        String custom = orderRow(modelId, "3", null, 15, null, "iiot.entity.setTagValue($entityIds$[0], \"备注\", \"custom\")");
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);
        awaitOnline(entityId);

        ThingEngine.model("iiot_thing_order").browse(custom).call("execute_order", entityId);
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "the script's tag write on SIIOT/ORDER/<sn>");
        // The tag written by name in the script arrives under the property id note, as this
        // assertion shows.
        assertEquals("custom", sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getString("note"));
        device.disconnect();

        // deleting the order deletes its program
        String program = ThingEngine.model("iiot_thing_order").browse(custom).getStr("program_id");
        assertTrue(ThingEngine.model("iiot_program_user_program").browse(program).exists());
        ThingEngine.model("iiot_thing_order").browse(custom).delete();
        assertFalse(ThingEngine.model("iiot_program_user_program").browse(program).exists());
    }

    @Test
    void aCombinationOrderSendsItsStepsInTurnAndSucceedsWhenAllAreAcked() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        // Each step is an ordinary type-2 order on the model; the 60 s timeouts keep a timeout
        // from firing while the test waits.
        String first = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"first\",\"data_type\":\"String\"}]", 60, null);
        String second = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"second\",\"data_type\":\"String\"}]", 60, null);
        // Type "5" reads its steps from extend_info: the second step names the first as
        // pre_order_id, and both have zero delay.
        String combination = orderRow(modelId, "5", null, 60, "{\"combination_orders\":[{\"order_id\":\"" + first + "\",\"pre_order_id\":\"\",\"delay_second\":0},"
                + "{\"order_id\":\"" + second + "\",\"pre_order_id\":\"" + first + "\",\"delay_second\":0}]}");
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);
        awaitOnline(entityId);

        ThingEngine.model("iiot_thing_order").browse(combination).call("execute_order", entityId);
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "first step");
        assertEquals("first", sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getString("note"));
        // Two seconds of silence show that the second step is held until the first one's ack
        // arrives.
        assertNull(orders.poll(2, TimeUnit.SECONDS), "the second step waits for the first one's ack");
        // The ack names the step's order id, not the combination's, because each step keeps its
        // own history rows.
        ack(device, entityId, first, sent.getString("requestId"), "201", null);
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "second step, after the first one's ack");
        assertEquals("second", sent.getJSONObject("data").getJSONObject("params").getJSONObject("ps").getString("note"));
        ack(device, entityId, second, sent.getString("requestId"), "201", null);
        awaitResult(second, "执行成功");
        // The combination gets its own single success row once its last step is acknowledged.
        awaitResult(combination, "执行成功");
        device.disconnect();
    }

    @Test
    void aFailedAckIsRetriedAsTheOrderSettingSays() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("om_"));
        String entityId = ThingEngine.entityInPlace(modelId, ThingEngine.unique("od_"), null);
        // One retry, 1 s apart, on failure; the 60 s timeout keeps a timeout from counting instead
        // of the failed ack.
        String order = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"on\",\"data_type\":\"String\"}]", 60,
                "{\"need_retryon_failure\":true,\"retry_count\":1,\"retry_interval\":1}");
        // Without this link, retries() would find no iiot_entity_order row and get(0) would throw.
        linkToEntity(order, entityId);
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);
        awaitOnline(entityId);

        // propertyUpdateOrder is called directly rather than through execute_order, so the order
        // is queued straight away.
        ThingEngine.model("iiot_thing_order").browse(order).call("propertyUpdateOrder", entityId, "test");
        JSONObject sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "first send");
        // Code "500" is taken as a failure, which triggers the retry policy.
        ack(device, entityId, order, sent.getString("requestId"), "500", null);
        // retry 1 of 1, retry_interval (1 s) later
        sent = orders.poll(30, TimeUnit.SECONDS);
        assertNotNull(sent, "retry");
        // The retry count is 1 while the retry is in flight, before its own ack arrives.
        AccessJobsTest.waitFor(() -> retries(order) == 1, "retry counted");
        ack(device, entityId, order, sent.getString("requestId"), "500", null);
        // history is sorted by seq, so the first row is the original send and the second is the
        // retry.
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
        // A 3 s order_timeout is short enough that the missing ack times out within the test.
        String order = orderRow(modelId, "2", "[{\"property_id\":\"note\",\"value\":\"on\",\"data_type\":\"String\"}]", 3,
                "{\"need_retryon_failure\":true,\"retry_count\":1,\"retry_interval\":1}");
        linkToEntity(order, entityId);
        MqttClient device = AccessJobsTest.connect(entityId, entityId, "secret-123456");
        BlockingQueue<JSONObject> orders = subscribe(device, entityId);
        awaitOnline(entityId);

        ThingEngine.model("iiot_thing_order").browse(order).call("propertyUpdateOrder", entityId, "test");
        // The first send is not acknowledged, so only the timeout can end it.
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

    /** An order made by iiot_thing_order.create, which gives it its program (no periodic dispatch: no rule). */
    static String orderRow(String modelId, String type, String propertyMap, int timeout, String extendInfo) {
        // A null order_text means the order runs no user script of its own.
        return orderRow(modelId, type, propertyMap, timeout, extendInfo, null);
    }

    static String orderRow(String modelId, String type, String propertyMap, int timeout, String extendInfo, String orderText) {
        // The same unique id serves as the row id, name and order_id, so tests can look up history
        // by what create returned.
        String id = ThingEngine.unique("o");
        Map<String, Object> order = new HashMap<>();
        order.put("id", id);
        order.put("model_id", modelId);
        order.put("name", id);
        order.put("order_id", id);
        order.put("order_timeout", timeout);
        order.put("order_type", type);
        // A null property map stays null instead of being parsed as an empty list.
        order.put("property_map", propertyMap == null ? null : JSON.parseArray(propertyMap));
        order.put("extend_info", extendInfo);
        order.put("order_text", orderText);
        // is_enable "1" is what getOrderList filters on in the first test.
        order.put("is_enable", "1");
        order.put("is_dynamic_parameter", false);
        ThingEngine.model("iiot_thing_order").call("create", new ArrayList<>(List.of(order)));
        return id;
    }

    /** The order's link to the entity, which keeps its retry count: iiot_entity_order.update of a new id with no own extend_info stores it. */
    static void linkToEntity(String order, String entityId) {
        // Each call makes a new link row under a fresh unique id; nothing here reuses an existing
        // link.
        ThingEngine.model("iiot_entity_order").browse(ThingEngine.unique("eo")).update(new HashMap<>(Map.of("entity_id", entityId, "order_id", order)));
    }

    /** execute_order runs only for an entity whose stored state is online, which the device's connection writes. */
    static void awaitOnline(String entityId) throws InterruptedException {
        // get(0) relies on the entity row existing; the online flag is compared as the string "1".
        AccessJobsTest.waitFor(() -> "1".equals(ThingEngine.query("SELECT sie_online FROM iiot_thing_entity WHERE id = ?", entityId).get(0).get("sie_online")), "device online");
    }

    static int retries(String order) {
        // The column is read through Number, so whatever integer type the query returns works;
        // get(0) needs the link made by linkToEntity.
        return ((Number) ThingEngine.query("SELECT current_retry_count FROM iiot_entity_order WHERE order_id = ?", order).get(0).get("current_retry_count")).intValue();
    }

    static BlockingQueue<JSONObject> subscribe(MqttClient device, String sn) throws Exception {
        BlockingQueue<JSONObject> orders = new LinkedBlockingQueue<>();
        // QoS 1; every payload is decoded as UTF-8 JSON and queued in arrival order for the test's
        // poll calls.
        device.subscribe("SIIOT/ORDER/" + sn, 1, (topic, m) -> orders.add(JSON.parseObject(new String(m.getPayload(), StandardCharsets.UTF_8))));
        return orders;
    }

    /**
     * The device's answer. It is sent once the send's history row is stored: the order is published
     * before that row is written and committed, and an ack that comes sooner finds no row (orderAck
     * then only logs it).
     */
    static void ack(MqttClient device, String sn, String orderId, String requestId, String code, String response) throws Exception {
        // Waits for the row whose seq equals the requestId, so the ack cannot arrive before the
        // row it updates exists.
        AccessJobsTest.waitFor(() -> history(orderId).stream().anyMatch(h -> requestId.equals(h.get("seq"))), "history row of " + requestId);
        // For code "201" and response {"temp":20.0} this gives
        // "code":"201","response":{"temp":20.0}; with a null response only the code is sent.
        String params = "\"code\":\"" + code + "\"" + (response == null ? "" : ",\"response\":" + response);
        // The ack goes to the data topic with QoS 1 and is not retained, so it is not delivered
        // again to later subscribers.
        device.publish("data", ("{\"requestId\":\"" + requestId + "\",\"type\":\"OrderAck\",\"reporter\":\"" + sn + "\",\"ts\":" + System.currentTimeMillis()
                + ",\"data\":{\"dataType\":\"Response\",\"params\":{" + params + "}}}").getBytes(StandardCharsets.UTF_8), 1, false);
    }

    static List<Map<String, Object>> history(String orderId) {
        // At most 10 rows, ordered by seq so that index 0 is the earliest send.
        return ThingEngine.model("iiot_thing_order_history").search(Filter.equal("order_id", orderId),
                Arrays.asList("seq", "execute_result", "trigger_policy", "execute_message"), 10, 0, "seq");
    }

    static void awaitResult(String orderId, String expected) throws InterruptedException {
        // The exact size check makes a duplicate or extra send fail the wait, not just a wrong
        // result.
        AccessJobsTest.waitFor(() -> history(orderId).size() == 1 && expected.equals(history(orderId).get(0).get("execute_result")), "history " + expected);
    }
}
