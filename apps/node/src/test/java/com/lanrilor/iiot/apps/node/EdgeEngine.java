package com.lanrilor.iiot.apps.node;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import com.alibaba.fastjson.JSON;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;


/**
 * The engine booted once for this module's tests, as the start boots it, with access's MQTT server on
 * a free port.
 */
final class EdgeEngine {
    /**
     * Stays zero until the first engine() call and doubles as the boot-once flag; synchronized on
     * engine() guards it.
     */
    static int mqttPort;

    private EdgeEngine() {
    }

    static synchronized EngineBoot engine() {
        if (mqttPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                mqttPort = s.getLocalPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The Redis database comes from the redis.db property (default "0"). It must be the
            // one the engine reads its configuration from.
            String db = System.getProperty("redis.db", "0");
            // Written before boot so that access's MQTT server binds the free port. It is deleted
            // once the server has a session id, leaving the shared map as it was.
            redis(db, "HSET", "iiot:system_configuration:map", "mqtt_server.port", String.valueOf(mqttPort));
            ThingEngine.engine();
            try {
                ThingEngine.await(() -> {
                    RecordSet st = ThingEngine.model("iiot_access_startup").browse("access");
                    return st.any() && st.getStr("mqtt_server_session_id") != null && !st.getStr("mqtt_server_session_id").isEmpty();
                }, 30000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and boot carries on; the entry below is still
                // removed.
                Thread.currentThread().interrupt();
            }
            redis(db, "HDEL", "iiot:system_configuration:map", "mqtt_server.port");
        }
        return ThingEngine.engine();
    }

    static RecordSet model(String name) {
        engine();
        return ThingEngine.model(name);
    }

    /** An enabled, online SMDC gateway (entity type 3, direct connection) with password login (account: its id). */
    static String gateway() {
        engine();
        // One unique value serves as id, name, mark and MQTT account, so gateways from different
        // tests never collide.
        String id = ThingEngine.unique("gw");
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, 'device_model', 'directConn', 'password', '3', ?, 'secret-123456', '1', '1', NOW(3))", id, id, id, id);
        return id;
    }

    /** The gateway logged in to access's MQTT server, listening on its order topic SIIOT/ORDER/<sn> (sn: its id). */
    static MqttClient connect(String gatewayId, BlockingQueue<byte[]> received) throws Exception {
        MqttClient client = new MqttClient("tcp://127.0.0.1:" + mqttPort, gatewayId, new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(gatewayId);
        // Must equal the conn_password written by gateway().
        options.setPassword("secret-123456".toCharArray());
        options.setCleanSession(true);
        client.connect(options);
        client.subscribe("SIIOT/ORDER/" + gatewayId, 0, (topic, message) -> received.add(message.getPayload()));
        // Blocks until the engine marks the gateway online, so orders sent afterwards find it
        // connected and subscribed.
        ThingEngine.await(() -> "1".equals(ThingEngine.tagValue(gatewayId, "sie_online")), 10000);
        return client;
    }

    /** A JSON report of the gateway to access (topic "data"). */
    static void publish(MqttClient gateway, String type, String requestId, Map<String, Object> params) throws Exception {
        Map<String, Object> message = new HashMap<>();
        message.put("ts", System.currentTimeMillis());
        message.put("reporter", gateway.getClientId());
        message.put("requestId", requestId);
        message.put("type", type);
        message.put("data", Map.of("dataType", "Response", "params", params));
        gateway.publish("data", JSON.toJSONString(message).getBytes(StandardCharsets.UTF_8), 1, false);
    }

    /** SELECT db, then one command, over a plain RESP connection. */
    private static void redis(String db, String... command) {
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            OutputStream out = socket.getOutputStream();
            out.write(resp("SELECT", db));
            out.write(resp(command));
            out.flush();
            InputStream in = socket.getInputStream();
            int lines = 0;
            // Reads two reply lines, one for SELECT and one for the command, so the command has
            // been applied before the socket closes. It stops early at end of stream.
            while (lines < 2) {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                if (c == '\n') {
                    lines++;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] resp(String... parts) {
        // A RESP array of bulk strings, with lengths counted in UTF-8 bytes. Example:
        // resp("SELECT", "0") is "*2\r\n$6\r\nSELECT\r\n$1\r\n0\r\n".
        StringBuilder sb = new StringBuilder("*").append(parts.length).append("\r\n");
        for (String p : parts) {
            sb.append('$').append(p.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(p).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
