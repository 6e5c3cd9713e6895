package com.lanrilor.iiot.apps.access;

import cn.hutool.crypto.digest.MD5;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.CRC16;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * access's jobs as the start runs them: at start iiot_access_startup asks net for the MQTT server
 * on mqtt_server.port (default 1883); devices are authenticated by iiot_password_auth; every
 * text payload goes through iiot_access_message_queue, a binary frame ("GS") to the processor registered for its type.
 */
class AccessJobsTest {

    /**
     * One engine is shared by every test in the class, started once in boot and stopped in
     * shutdown.
     */
    static EngineBoot engine;
    /**
     * Must match the default of mqtt_server.port; the startup test asserts the server's local port
     * against it.
     */
    static final int PORT = 1883;

    @BeforeAll
    static void boot() throws Exception {
        engine = EngineBoot.start();
        // iiot_access_startup starts the server asynchronously. A null or empty session id counts
        // as not started yet.
        waitFor(() -> {
            RecordSet st = engine.meta().get("iiot_access_startup").browse("access");
            return st.any() && st.getStr("mqtt_server_session_id") != null && !st.getStr("mqtt_server_session_id").isEmpty();
        }, "mqtt server started by iiot_access_startup");
    }

    @AfterAll
    static void shutdown() {
        engine.stop();
    }

    @Test
    void startupRunsTheMqttServerOnTheConfiguredPortAndReportsHealthy() {
        String sessionId = engine.meta().get("iiot_access_startup").browse("access").getStr("mqtt_server_session_id");
        // The startup record's session id is also the id of the server's netty_channel record.
        assertEquals(PORT, engine.meta().get("netty_channel").browse(sessionId).getInt("local_port"));

        Object health = engine.meta().get("iiot_access_monitor").call("getSystemHealthy");
        assertTrue(com.alibaba.fastjson.JSON.toJSONString(health).contains("\"health\":true"), com.alibaba.fastjson.JSON.toJSONString(health));
        // The default of one consumer is expected here; the resize test puts the count back to its
        // starting value.
        assertEquals(1, (int) engine.meta().get("iiot_access_message_queue").call("getConsumerCount"));
        // base's dashboard reads every app's queue sizes, access's with their status flag
        Map<String, Object> metrics = engine.meta().get("iiot_base_monitor").call("getLastMetrics");
        assertNotNull(metrics.get("totalQueueMessages"), metrics.toString());
    }

    @Test
    void autoRegistrationAcceptsTheSignedPasswordAndRefusesAnyOther() throws Exception {
        String clientId = "prod&model&dev-reg-1&r4nd0m";
        // The signature is the MD5 hex of client id + user name + the last '&' field of the client
        // id, here "r4nd0m".
        String signature = MD5.create().digestHex(clientId + "$register" + "r4nd0m");
        MqttClient good = connect(clientId, "$register", signature);
        assertTrue(good.isConnected());
        good.disconnect();

        // The same client id with any other password must fail with the authentication reason
        // code, not another error.
        MqttException refused = assertThrows(MqttException.class, () -> connect(clientId, "$register", "wrong"));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
    }

    @Test
    void anUnknownDeviceWithAPasswordIsRefused() {
        MqttException refused = assertThrows(MqttException.class, () -> connect("no-such-device", "user", "secret"));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());
    }

    @Test
    void aDeviceLogsInWithItsEntityAccountAndPasswordAndItsReportReachesItsTag() throws Exception {
        String id = ThingEngine.entityRow("device_model", ThingEngine.unique("dev_"), null);
        // the entity is not in memory yet: the first login loads it (lazyInitByGatewayId), this one with a wrong password
        MqttException refused = assertThrows(MqttException.class, () -> connect(id, id, "wrong-password"));
        assertEquals(MqttException.REASON_CODE_FAILED_AUTHENTICATION, refused.getReasonCode());

        MqttClient device = connect(id, id, "secret-123456");
        waitFor(() -> "1".equals(ThingEngine.tagValue(id, "sie_online")), "device online after login");
        long ts = System.currentTimeMillis();
        device.publish("data", ("{\"seq\":1,\"type\":\"DataReport\",\"reporter\":\"" + id + "\",\"ts\":" + ts + ",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + id + "\",\"ps\":{\"" + ts + "\":{\"temp\":1}}}]}}").getBytes(StandardCharsets.UTF_8), 1, false);
        // the report passes iiot_access_message_queue and iiot_datareport_processor; thing stamps its receive time
        waitFor(() -> ThingEngine.tagValue(id, "sie_last_report_time") != null && Long.parseLong(ThingEngine.tagValue(id, "sie_last_report_time")) >= ts, "report time of the device");
        device.disconnect();
    }

    @Test
    void reportsRaiseTheThroughputFiguresAndAQuietIntervalBringsThemBackToZero() throws Exception {
        String id = ThingEngine.entityRow(ThingEngine.deviceModelWithTag(ThingEngine.unique("thr_")), ThingEngine.unique("dev_"), null);
        MqttClient device = connect(id, id, "secret-123456");
        waitFor(() -> "1".equals(ThingEngine.tagValue(id, "sie_online")), "device online after login");
        // the dashboard's periodic job: each run takes the points handled and messages received since the last one
        dashboard("statisticalMonitor");
        long start = System.currentTimeMillis();
        for (int i = 0; i < 10; i++) {
            String note = "n" + i;
            device.publish("data", ("{\"seq\":" + i + ",\"type\":\"DataReport\",\"reporter\":\"" + id + "\",\"ts\":" + start + ",\"data\":{\"dataType\":\"ReportData\","
                    + "\"models\":[{\"id\":\"" + id + "\",\"ps\":{\"" + (start + i) + "\":{\"temp\":" + i + ",\"note\":\"" + note + "\",\"qs\":{}}}}]}}").getBytes(StandardCharsets.UTF_8), 1, false);
            // one at a time: the queue may have several consumers
            waitFor(() -> note.equals(ThingEngine.tagValue(id, "note")), "report " + note + " handled");
        }
        device.disconnect();
        // Makes at least 1.5 s pass since start before the second run. For example, if the loop
        // took 400 ms, this sleeps 1100 ms.
        Thread.sleep(Math.max(0, start + 1500 - System.currentTimeMillis()));
        dashboard("statisticalMonitor");
        JSONObject metrics = (JSONObject) dashboard("getLastMetrics");
        // 2 points a report: the points per second are twice the messages per second
        long points = ((Number) dashboard("getLastDataTraffic")).longValue();
        long messages = ((Number) dashboard("getLastDataTrafficFromInfo")).longValue();
        assertTrue(messages > 0 && points > messages, points + " points/s, " + messages + " messages/s");
        assertEquals(points, metrics.getLongValue("dataThroughput"));
        assertEquals(messages, metrics.getLongValue("dataThroughputFromInfo"));

        // No reports are sent in this interval, so the next run must measure zero for both
        // figures.
        Thread.sleep(1500);
        dashboard("statisticalMonitor");
        assertEquals(0L, ((Number) dashboard("getLastDataTraffic")).longValue());
        assertEquals(0L, ((Number) dashboard("getLastDataTrafficFromInfo")).longValue());
    }

    /** A service of base's dashboard model, called through the JSON-RPC endpoint as the web front end calls it. */
    static Object dashboard(String service) throws Exception {
        // JSON-RPC 2.0 call to the service endpoint; only the "result" field is returned, and it
        // is null when absent.
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_base\",\"model\":\"iiot_base_monitor\","
                + "\"service\":\"" + service + "\",\"args\":{},\"context\":{},\"tag\":\"master\"}}";
        // startHttp returns the port the HTTP endpoint listens on.
        return JSON.parseObject(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + engine.startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()).get("result");
    }

    @Test
    void aDevicesBinaryReportReachesItsTags() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("bin_"));
        String id = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        // The frame names tags by the serial numbers thing gave the model's tags, read from the tag rows as a gateway's config is.
        Map<String, Short> number = new HashMap<>();
        // Serial numbers are narrowed to short because the frame carries each tag number in 2
        // bytes.
        for (Map<String, Object> tag : ThingEngine.query("SELECT custom_property_id, serial_number FROM iiot_thing_property WHERE model_id = ?", modelId)) {
            number.put((String) tag.get("custom_property_id"), ((Number) tag.get("serial_number")).shortValue());
        }

        sendBinary(id, number, "bin-ok");
        assertEquals(36.6, Double.parseDouble(ThingEngine.tagValue(id, "temp")));

        // a model made while running: its devices' frames name the tags it inherits
        String childId = ThingEngine.deviceModel(ThingEngine.unique("binc_"), modelId);
        String child = ThingEngine.entityInPlace(childId, ThingEngine.unique("dev_"), null);
        sendBinary(child, number, "bin-inherited");
        assertEquals(36.6, Double.parseDouble(ThingEngine.tagValue(child, "temp")));
    }

    /** The device logs in and sends one binary report (0x01) of temp 36.6 and the note, and waits for the note. */
    private void sendBinary(String id, Map<String, Short> number, String noteText) throws Exception {
        // GS, length, type 0x01 and 2 reserved bytes, then per entity: its length, id, and per timestamp the tags by number, CRC16
        byte[] entity = id.getBytes(StandardCharsets.UTF_8);
        byte[] note = noteText.getBytes(StandardCharsets.UTF_8);
        // Length, timestamp, temp (2-byte number + 8-byte double), note (number + 4-byte length +
        // bytes). For "bin-ok": 4+8+10+(2+4+6) = 34.
        int tsInfo = 4 + 8 + (2 + 8) + (2 + 4 + note.length);
        int entityInfo = 4 + 1 + entity.length + tsInfo;
        // Whole frame: "GS" + 4-byte length + type + 2 reserved bytes + entity block + 2-byte CRC.
        // All fields are little-endian except the CRC.
        ByteBuffer frame = ByteBuffer.allocate(2 + 4 + 3 + entityInfo + 2).order(ByteOrder.LITTLE_ENDIAN);
        // The length field holds the full frame size, including "GS", itself and the CRC.
        frame.put((byte) 'G').put((byte) 'S').putInt(frame.capacity()).put((byte) 0x01).putShort((short) 0);
        frame.putInt(entityInfo).put((byte) entity.length).put(entity);
        frame.putInt(tsInfo).putLong(System.currentTimeMillis());
        // number.get returns null if the model lacks the tag, and unboxing it then throws.
        frame.putShort(number.get("temp")).putDouble(36.6);
        frame.putShort(number.get("note")).putInt(note.length).put(note);
        // The CRC covers every byte but the last two. It is written big-endian into those two
        // bytes, where the position now stands.
        frame.order(ByteOrder.BIG_ENDIAN).putShort((short) CRC16.getCRC16(frame.array(), frame.capacity() - 2));

        MqttClient device = connect(id, id, "secret-123456");
        device.publish("data", frame.array(), 1, false);
        waitFor(() -> noteText.equals(ThingEngine.tagValue(id, "note")), "the note of the binary report");
        device.disconnect();
    }

    @Test
    void everyPublishedPayloadGoesThroughTheMessageQueue() throws Exception {
        RecordSet queue = engine.meta().get("iiot_access_message_queue");
        int before = queue.call("getAllMessageCount");
        String clientId = "prod&model&dev-reg-2&s4lt";
        MqttClient device = connect(clientId, "$register", MD5.create().digestHex(clientId + "$register" + "s4lt"));
        // A payload of an unknown type is still counted as queued, so both publishes add to the
        // count.
        device.publish("data", "{\"type\":\"NoSuchType\",\"reporter\":\"dev-reg-2\"}".getBytes(StandardCharsets.UTF_8), 1, false);
        device.publish("data", "{\"type\":\"OrderAck\",\"reporter\":\"dev-reg-2\",\"data\":{}}".getBytes(StandardCharsets.UTF_8), 1, false);
        device.disconnect();

        waitFor(() -> (int) engine.meta().get("iiot_access_message_queue").call("getAllMessageCount") == before + 2, "2 messages queued");
        waitFor(() -> (int) engine.meta().get("iiot_access_message_queue").call("getQueueSize") == 0, "queue consumed");
        // After both messages are consumed, the queue must not be left in its stopped state.
        assertFalse((Boolean) queue.call("getQueueStopStatus"));
    }

    @Test
    void aChangedConsumerCountInSystemConfigurationResizesTheConsumers() throws Exception {
        RecordSet config = engine.meta().get("iiot_system_configuration");
        // The configuration row may be absent on a fresh database; it is then created with one
        // consumer.
        RecordSet record = config.find(Filter.equal("key", "access_processor.thread_num"), 1, 0, "");
        if (!record.any()) {
            record = config.create(new HashMap<>(Map.of("category", "iiot_access", "level", "20",
                    "key", "access_processor.thread_num", "value", "1", "description", "access消息队列消费者数量")));
        }
        int before = consumers();
        // This first aligns the stored value with the live count, so the next update is a real
        // change of +2.
        record.update(Map.of("value", String.valueOf(before)));
        // the change is published on iiot:queue:data:config_update and applied by iiot_access_config_async
        record.update(Map.of("value", String.valueOf(before + 2)));
        waitFor(() -> consumers() == before + 2, "2 consumers added");
        record.update(Map.of("value", String.valueOf(before)));
        waitFor(() -> consumers() == before, "2 consumers removed");
    }

    @Test
    void aSavedBacklogIsReplayedAndItsFileAndFlagRemoved() throws Exception {
        String key = "iiot:file:message:" + AccessConstant.CURRENT_SERVICE_NAME;
        engine.meta().get("iiot_access_message_queue").call("saveToRestoreFile",
                new ArrayList<>(List.of("{\"type\":\"DataReport\",\"reporter\":\"dev-backlog\",\"data\":{}}")));
        String flag = engine.meta().get("redis_utils").call("zfirst", key);
        assertNotNull(flag, "restore flag in redis");
        // The flag's second '|' field is the backlog file name under TEMP_DIR. The pipe is escaped
        // because split takes a regex.
        File file = new File(AccessConstant.TEMP_DIR, flag.split("\\|")[1]);
        assertTrue(file.exists(), file.getPath());

        // Runs the replay on another thread with a 60 s bound, so a hang fails the test instead of
        // blocking it.
        CompletableFuture.runAsync(() -> engine.meta().get("iiot_access_message_queue").call("makeupMessage"))
                .get(60, TimeUnit.SECONDS);
        // After the replay, both the redis flag and the file must be gone.
        assertNull(engine.meta().get("redis_utils").call("zfirst", key));
        assertFalse(file.exists());
    }

    static int consumers() {
        return engine.meta().get("iiot_access_message_queue").call("getConsumerCount");
    }

    static MqttClient connect(String clientId, String user, String password) throws MqttException {
        // MemoryPersistence keeps Paho's in-flight state in memory, not in files on disk.
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + PORT, clientId, new MemoryPersistence());
        MqttConnectOptions o = new MqttConnectOptions();
        o.setUserName(user);
        o.setPassword(password.toCharArray());
        // Timeout in seconds; a refused login fails with the authentication reason code rather
        // than hanging.
        o.setConnectionTimeout(10);
        // 3.1.1 only: paho's default retries a refused connect with MQTT 3.1
        o.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        c.connect(o);
        return c;
    }

    /**
     * Polls every 200 ms for up to 60 s. A null result counts as false, and exceptions from cond
     * propagate.
     */
    static void waitFor(Supplier<Boolean> cond, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(cond.get())) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("timed out waiting for: " + what);
    }
}
