package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.config.common.CRC16;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 6 and 7 (gateway path): the gateway (an MQTT client here) answers an address request with
 * EdgeConfigAddress packets (iiot_config_address_processor) and acknowledges a project with
 * EdgeConfigAck (iiot_config_ack_processor); both arrive through access's message queue. A Binary-format
 * gateway acknowledges with a binary frame (type 0x3a), which access's MQTT server hands to the same processor.
 */
class GatewayRepliesTest {

    static final String NODES = "{\"Name\":\"Root\",\"Children\":[{\"Name\":\"Channel1\",\"Children\":[{\"Name\":\"Dev1\",\"Children\":["
            + "{\"Name\":\"Tag1\",\"Address\":\"40001\",\"DataType\":\"Int16\",\"Children\":[]},{\"Name\":\"Tag2\",\"Address\":\"40002\",\"DataType\":\"Float\",\"Children\":[]}]}]}]}";

    /** The engine boots with access's MQTT server on the module's port before a test makes its models. */
    @BeforeAll
    static void boot() {
        ConfigEngine.engine();
    }

    static void publish(MqttClient gateway, String type, String reporter, String requestId, Map<String, Object> params) {
        Map<String, Object> message = new HashMap<>();
        message.put("ts", System.currentTimeMillis());
        message.put("type", type);
        message.put("reporter", reporter);
        message.put("requestId", requestId);
        message.put("data", Map.of("dataType", type, "params", params));
        try {
            gateway.publish("data", JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8), 1, false);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a service through the JSON-RPC endpoint, as the front end does; the answer's result. */
    static Object rpc(String model, String service, Map<String, Object> args) throws Exception {
        int port = ConfigEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_config", "model", model, "service", service, "args", args, "context", Map.of(), "tag", "master")));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        JSONObject json = JSON.parseObject(answer.body());
        assertTrue(json.containsKey("result"), answer.body());
        return json.get("result");
    }

    @Test
    void addressRequestIsAnsweredInPacketsAndAcksAreLogged() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_a_"));
        String gw = Fixture.gateway("1", modelId);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        MqttClient gateway = ProjectPushTest.connect(gw, received);
        ExecutorService replies = Executors.newSingleThreadExecutor();
        try {
            ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(gw, "sie_online")), 10000);
            String dev = Fixture.device(gw, modelId);
            ConfigEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(dev));

            // the gateway answers a GetDeviceNodes order with the node tree in two packets
            replies.submit(() -> {
                String order = received.take();
                JSONObject o = JSON.parseObject(order);
                assertEquals("IOTService/GetDeviceNodes", o.getJSONObject("data").getString("dataType"), order);
                String requestId = o.getString("requestId");
                int half = NODES.length() / 2;
                publish(gateway, "EdgeConfigAddress", gw, requestId, Map.of("code", 200, "currIndex", 1, "total", 2, "msg", NODES.substring(0, half)));
                // packets are handled concurrently on the platform: the last one goes once the first is stored
                ThingEngine.await(() -> ConfigEngine.model("iiot_config_address_info_package").count(Filter.equal("address_info_id", requestId)) == 1, 10000);
                publish(gateway, "EdgeConfigAddress", gw, requestId, Map.of("code", 200, "currIndex", 2, "total", 2, "msg", NODES.substring(half)));
                return null;
            });
            Map<String, Object> config = Map.of("Ip", "127.0.0.1", "Port", 502);
            Map<String, Object> args = new HashMap<>(Map.of("entityId", dev, "deviceType", "ModbusEthernet", "config", config));
            JSONObject tree = (JSONObject) rpc("iiot_config_address_info", "getAddressPath", args);
            assertEquals(true, tree.get("dataFromSmdc"), tree.toJSONString());
            assertTrue(tree.getJSONArray("content_tree").toJSONString().contains("Channel1"), tree.toJSONString());
            String addressId = tree.getString("id");

            // the answer reassembled: listed under a path and counted
            List<Map<String, Object>> addresses = ConfigEngine.model("iiot_config_address_info").call("getAddressList", addressId, "Root.Channel1.Dev1", 10, 0);
            assertEquals(2, addresses.size(), String.valueOf(addresses));
            assertEquals(2, (int) ConfigEngine.model("iiot_config_address_info").call("getCount", addressId, "Root.Channel1.Dev1"));
            // and answered again from the database while it is fresh
            JSONObject again = (JSONObject) rpc("iiot_config_address_info", "getAddressPath", args);
            assertEquals(addressId, again.getString("id"));

            // project acknowledgements: received, then success
            Filter acks = Filter.equal("belong_smdc", gw).and(Filter.equal("operation", "下发应答"));
            publish(gateway, "EdgeConfigAck", gw, "r1", Map.of("code", 100, "msg", "收到"));
            ThingEngine.await(() -> ConfigEngine.model("iiot_config_log").count(acks) == 1, 10000);
            publish(gateway, "EdgeConfigAck", gw, "r1", Map.of("code", 201, "msg", "完成", "progress", 100));
            ThingEngine.await(() -> ConfigEngine.model("iiot_config_log").count(acks) == 2, 10000);
            List<Map<String, Object>> logs = ConfigEngine.model("iiot_config_log").search(acks, List.of("code", "result"), 10, 0, null);
            assertTrue(logs.stream().anyMatch(l -> "201".equals(String.valueOf(l.get("code"))) && "成功".equals(l.get("result"))), logs.toString());
            assertTrue(logs.stream().anyMatch(l -> "收到消息".equals(l.get("result"))), logs.toString());
            assertEquals("201", ConfigEngine.model("redis_utils").call("getString", "iiot:data:edgeConfig:result:" + gw + "_r1"));
        } finally {
            replies.shutdownNow();
            gateway.disconnect();
        }
    }

    @Test
    void aBinaryGatewayGetsTheAddressRequestFrameAsBuilt() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_f_"));
        String gw = Fixture.gateway("1", modelId);
        Fixture.sql("UPDATE iiot_thing_entity SET data_format = 'Binary' WHERE id = ?", gw);
        BlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        MqttClient gateway = ProjectPushTest.connect(gw, new LinkedBlockingQueue<>());
        gateway.subscribe("SIIOT/Edge/" + gw, 0, (topic, message) -> frames.add(message.getPayload()));
        ExecutorService replies = Executors.newSingleThreadExecutor();
        try {
            ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(gw, "sie_online")), 10000);
            String dev = Fixture.device(gw, modelId);
            ConfigEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(dev));
            // a config of 128 to 255 bytes: its length field (low byte >= 0x80, then 0x00) is no UTF-8
            Map<String, Object> config = Map.of("Ip", "127.0.0.1", "Port", 502, "Note", "x".repeat(150));
            Map<String, Object> args = new HashMap<>(Map.of("entityId", dev, "deviceType", "ModbusEthernet", "config", config));
            Future<Object> tree = replies.submit(() -> rpc("iiot_config_address_info", "getAddressPath", args));

            // GS, length, type 0x3b, sequence, timestamp, request id, max package, config length, config, CRC16
            byte[] frame = frames.poll(20, TimeUnit.SECONDS);
            assertNotNull(frame, "no address request reached the gateway");
            ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(frame.length, in.getInt(2));
            assertEquals(0x3b, frame[6]);
            int configLength = in.getShort(2 + 4 + 3 + 8 + 1 + 4);
            assertTrue(configLength >= 128 && configLength < 256, String.valueOf(configLength));
            assertEquals(frame.length, 2 + 4 + 3 + 8 + 1 + 4 + 2 + configLength + 2);
            assertEquals((short) CRC16.getCRC16(frame, frame.length - 2), ByteBuffer.wrap(frame, frame.length - 2, 2).getShort());

            // the gateway answers (the frame's request id is 0: the row is the device's) and the wait ends
            String requestId = (String) ConfigEngine.model("iiot_config_address_info").search(Filter.equal("entity_id", dev), List.of("id"), 1, 0, null).get(0).get("id");
            publish(gateway, "EdgeConfigAddress", gw, requestId, Map.of("code", 200, "currIndex", 1, "total", 1, "msg", NODES));
            assertEquals(true, ((JSONObject) tree.get(60, TimeUnit.SECONDS)).get("dataFromSmdc"));
        } finally {
            replies.shutdownNow();
            gateway.disconnect();
        }
    }

    @Test
    void aBinaryAckIsLogged() throws Exception {
        String gw = Fixture.gateway("1", ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_b_")));
        MqttClient gateway = ProjectPushTest.connect(gw, new LinkedBlockingQueue<>());
        try {
            // GS, length, type 0x3a, its own sequence, timestamp, the acked sequence 7, result 1 (success), reserved, message, CRC16
            byte[] text = "ok".getBytes(StandardCharsets.UTF_8);
            ByteBuffer ack = ByteBuffer.allocate(2 + 4 + 3 + 8 + 2 + 1 + 1 + 2 + text.length + 2).order(ByteOrder.LITTLE_ENDIAN);
            ack.put((byte) 'G').put((byte) 'S').putInt(ack.capacity()).put((byte) 0x3a).putShort((short) 1)
                    .putLong(System.currentTimeMillis()).putShort((short) 7).put((byte) 1).put((byte) 0).putShort((short) text.length).put(text);
            ack.order(ByteOrder.BIG_ENDIAN).putShort((short) CRC16.getCRC16(ack.array(), ack.capacity() - 2));
            gateway.publish("data", ack.array(), 1, false);

            Filter acks = Filter.equal("belong_smdc", gw).and(Filter.equal("operation", "下发应答")).and(Filter.equal("request_id", "7"));
            assertEquals(true, ThingEngine.await(() -> ConfigEngine.model("iiot_config_log").count(acks) == 1, 10000));
            assertEquals("201", String.valueOf(ConfigEngine.model("iiot_config_log").search(acks, List.of("code"), 1, 0, null).get(0).get("code")));
            assertEquals("201", ConfigEngine.model("redis_utils").call("getString", "iiot:data:edgeConfig:result:" + gw + "_7"));
        } finally {
            gateway.disconnect();
        }
    }
}
