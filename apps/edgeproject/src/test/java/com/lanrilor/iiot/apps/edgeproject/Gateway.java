package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/** The SMDC gateway played by an MQTT client logged in to access's server, and calls through the JSON-RPC endpoint. */
final class Gateway implements AutoCloseable {
    final String id;
    final MqttClient client;
    /**
     * Every payload on the gateway's own topic, in arrival order. JSON and binary frames alike.
     */
    final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    private Gateway(String id) throws Exception {
        this.id = id;
        // The MQTT client id is the entity id. MemoryPersistence keeps in-flight state off the
        // disk.
        client = new MqttClient("tcp://127.0.0.1:" + EdgeEngine.mqttPort, id, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        // User name and password must match the entity row written by Fixture.gateway.
        options.setUserName(id);
        options.setPassword("secret-123456".toCharArray());
        options.setCleanSession(true);
        client.connect(options);
        // Subscribed right after connect; an order sent before this line is never received.
        client.subscribe("SIIOT/Edge/" + id, 0, (topic, message) -> received.add(message.getPayload()));
    }

    /** A gateway entity, online once its session is up. */
    static Gateway online() throws Exception {
        String id = Fixture.gateway("1");
        Gateway gateway = new Gateway(id);
        // Returns only once the platform has set the sie_online tag to "1". Gives up after 10 s.
        ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(id, "sie_online")), 10000);
        return gateway;
    }

    byte[] next() throws InterruptedException {
        // Waits up to 20 s. A null poll means a timeout, turned into a failure naming the topic.
        byte[] message = received.poll(20, TimeUnit.SECONDS);
        if (message == null) {
            throw new AssertionError("nothing received on SIIOT/Edge/" + id);
        }
        return message;
    }

    JSONObject nextJson() throws InterruptedException {
        // Only for JSON messages. Binary frames are read with next().
        return JSON.parseObject(new String(next(), StandardCharsets.UTF_8));
    }

    /** A JSON message of the gateway (reporter = its id) to the platform. */
    void publish(String type, String requestId, Map<String, Object> params) throws Exception {
        // All gateway messages go to the "data" topic at QoS 1, not retained.
        client.publish("data", message(type, requestId, params).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private String message(String type, String requestId, Map<String, Object> params) {
        // access reads the first "type" key of the text: the message's own comes before its data's
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("ts", System.currentTimeMillis());
        message.put("type", type);
        message.put("reporter", id);
        message.put("requestId", requestId);
        // dataType repeats the message type. Map.of throws if params is null.
        message.put("data", Map.of("dataType", type, "params", params));
        return JSON.toJSONString(message);
    }

    @Override
    public void close() throws Exception {
        // Disconnect comes first because Paho's close() refuses a connected client.
        client.disconnect();
        client.close();
    }

    /** Calls a service through the JSON-RPC endpoint, as the front end does; the whole answer. */
    static JSONObject rpc(String model, String service, Map<String, Object> args) throws Exception {
        // Asks the engine for the HTTP port on every call.
        int port = EdgeEngine.engine().startHttp();
        // Map.of throws on a null value in args. Service failures come back in the answer's
        // "error" object, not as an exception here.
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_edgeproject", "model", model, "service", service, "args", args, "context", Map.of(), "tag", "master")));
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(answer.body());
    }

    static List<Map<String, Object>> logs(String gatewayId, String operation) {
        // At most 10 rows, first page, no sort given.
        return EdgeEngine.model("iiot_edgesync_log").search(com.lanrilor.snest.engine.rule.Filter.equal("belong_smdc", gatewayId)
                .and(com.lanrilor.snest.engine.rule.Filter.equal("operation", operation)), List.of("*"), 10, 0, null);
    }
}
