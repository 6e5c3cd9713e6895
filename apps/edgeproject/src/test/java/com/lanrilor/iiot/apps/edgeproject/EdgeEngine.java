package com.lanrilor.iiot.apps.edgeproject;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.MinioTemplate;
import com.lanrilor.snest.engine.utils.OssProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;

/**
 * The engine booted once for this module's tests, as the start boots it, with access's MQTT server on
 * a free port and the file store (MinIO client settings) pointed at an in-process S3 server.
 */
final class EdgeEngine {
    static int mqttPort;
    private static S3ProxyExtension s3;
    private static boolean timeSeries;

    private EdgeEngine() {
    }

    /**
     * Synchronized, and a nonzero mqttPort marks that the one-time setup has run.
     */
    static synchronized EngineBoot engine() {
        if (mqttPort == 0) {
            // Port 0 asks the system for a free port. The socket is closed at once so the MQTT
            // server can bind it.
            try (ServerSocket s = new ServerSocket(0)) {
                mqttPort = s.getLocalPort();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // The file store starts first so its MinIO system properties exist before the engine
            // boots.
            fileStore();
            String db = System.getProperty("redis.db", "0");
            // Cached MinIO settings are removed before boot so values from an earlier run are not
            // read.
            redis(db, "HDEL", "iiot:system_configuration:map", "minio.endpoint", "minio.accessKey", "minio.secretKey");
            // The port is written to the shared cache before boot so access starts its MQTT server
            // there.
            redis(db, "HSET", "iiot:system_configuration:map", "mqtt_server.port", String.valueOf(mqttPort));
            ThingEngine.engine();
            if (!mqttUp(20000)) {
                // the cached setting was gone when access started (the cache is shared): keep it as a row, start the server again
                setting("mqtt_server.port", String.valueOf(mqttPort));
                ThingEngine.model("iiot_task_scheduler").call("realTimeTask", "iiot_access_startup", "initMqtt", null);
                mqttUp(20000);
                // The row is removed once the server runs so later boots do not inherit this port.
                ThingEngine.sql("DELETE FROM iiot_system_configuration WHERE `key` = 'mqtt_server.port'");
            }
            // the server runs: the setting goes back to its default for whoever boots next on this Redis
            redis(db, "HDEL", "iiot:system_configuration:map", "mqtt_server.port");
            // the address the gateway downloads its files from (single node: server.api)
            setting("server.api", "http://127.0.0.1:18080");
        }
        return ThingEngine.engine();
    }

    static RecordSet model(String name) {
        engine();
        return ThingEngine.model(name);
    }

    /**
     * InfluxDB as the default time-series store and the system time-series database of the
     * database management; the edge project's DB and table made by iiot_store_config.init.
     */
    static synchronized void timeSeries() {
        // Runs once per JVM. The flag is set last, so a failure makes the next call try again.
        if (!timeSeries) {
            Map<String, Object> connect = Fixture.map("connect_type", "http", "url",
                    System.getProperty("influxdb.url", "http://127.0.0.1:8086") + "/iiot_edge_project", "username", "", "password", "");
            model("iiot_influxdb").call("init", connect);
            model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
            RecordSet dbConfig = model("iiot_db_config");
            // The system database row is created only when none exists, so repeated runs on one
            // database add no duplicate.
            if (dbConfig.count(Filter.AND(Filter.equal("type", "iiot_influxdb"), Filter.equal("is_sys_db", true))) == 0) {
                connect.putAll(Fixture.map("name", "sys_iiot_influxdb", "type", "iiot_influxdb", "is_sys_db", true, "is_delete", false, "is_time_series_db", true));
                dbConfig.create(connect);
            }
            model("iiot_store_config").call("init");
            timeSeries = true;
        }
    }

    /** Whether access's MQTT server takes connections on the port. */
    private static boolean mqttUp(long ms) {
        try {
            return Boolean.TRUE.equals(ThingEngine.await(() -> {
                try (Socket socket = new Socket("127.0.0.1", mqttPort)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }, ms));
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was swallowed by catching InterruptedException.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** A system configuration row, made when missing. */
    static void setting(String key, String value) {
        RecordSet config = ThingEngine.model("iiot_system_configuration");
        // When setByKey answers false, no row with the key exists and one is created.
        if (!(Boolean) config.call("setByKey", key, value)) {
            config.create(new java.util.HashMap<>(java.util.Map.of("category", "iiot_edgeproject", "level", "20", "key", key, "value", value, "description", key)));
        }
    }

    private static void fileStore() {
        // started once for the whole run (no afterEach: the store lives as long as the engine)
        s3 = S3ProxyExtension.builder().withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();
        try {
            // Starts the S3 server outside JUnit's own lifecycle.
            s3.beforeEach(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String endpoint = s3.getUri().toString();
        System.setProperty("minio.endpoint", endpoint);
        System.setProperty("minio.accessKey", "iiot-access");
        System.setProperty("minio.secretKey", "iiot-secret");
        // The "apps" bucket is made up front, since the tests store their files there.
        MinioTemplate.getInstance(new OssProperties(endpoint, "iiot-access", "iiot-secret", "apps")).makeBucket("apps");
    }

    /** SELECT db, then one command, over a plain RESP connection. */
    private static void redis(String db, String... command) {
        try (Socket socket = new Socket("127.0.0.1", 6379)) {
            OutputStream out = socket.getOutputStream();
            out.write(resp("SELECT", db));
            out.write(resp(command));
            out.flush();
            InputStream in = socket.getInputStream();
            // Reads two reply lines, one for SELECT and one for the command. The replies
            // themselves are not checked.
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
            // Lengths are counted in UTF-8 bytes as RESP requires. For example, "SELECT", "0"
            // becomes *2\r\n$6\r\nSELECT\r\n$1\r\n0\r\n.
            sb.append('$').append(p.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(p).append("\r\n");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
