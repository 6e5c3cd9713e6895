package com.lanrilor.iiot.apps.config;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The engine booted once for this module's tests, as the start boots it, with access's MQTT server
 * on a free port (the setting mqtt_server.port, put into base's setting cache before the boot).
 */
final class ConfigEngine {
    static int mqttPort;

    private ConfigEngine() {
    }

    static synchronized EngineBoot engine() {
        if (mqttPort == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                mqttPort = s.getLocalPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            redis("SELECT", System.getProperty("redis.db", "0"), "HSET", "iiot:system_configuration:map", "mqtt_server.port", String.valueOf(mqttPort));
            ThingEngine.engine();
            try {
                ThingEngine.await(() -> {
                    RecordSet st = ThingEngine.model("iiot_access_startup").browse("access");
                    return st.any() && st.getStr("mqtt_server_session_id") != null && !st.getStr("mqtt_server_session_id").isEmpty();
                }, 30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // the server runs: the setting goes back to its row or default for whoever boots next on this Redis
            redis("SELECT", System.getProperty("redis.db", "0"), "HDEL", "iiot:system_configuration:map", "mqtt_server.port");
        }
        return ThingEngine.engine();
    }

    static RecordSet model(String name) {
        engine();
        return ThingEngine.model(name);
    }

    /** SELECT db, then one command, over a plain RESP connection. */
    private static void redis(String select, String db, String... command) {
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            OutputStream out = socket.getOutputStream();
            out.write(resp(select, db));
            out.write(resp(command));
            out.flush();
            InputStream in = socket.getInputStream();
            int lines = 0;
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
        StringBuilder sb = new StringBuilder("*").append(parts.length).append("\r\n");
        for (String p : parts) {
            sb.append('$').append(p.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(p).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
