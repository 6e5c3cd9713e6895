/*
 * Exercises the node app through the EdgeEngine and ThingEngine test helpers. It covers the node
 * list joined with live values from Redis, the password check against rbac_user, and the remote
 * log switch sent as OrderIssued messages to a gateway connected over MQTT. It also covers orders
 * held in Redis for an offline gateway and the log query and Excel export against a LokiStub. Each
 * log-switch test connects a gateway with EdgeEngine.connect, whose messages land in a queue that
 * order reads, and disconnects it in finally. The Loki test points iiot_loki_url at the stub and
 * restores or deletes the row afterwards.
 */
package com.lanrilor.iiot.apps.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.loki.LokiStub;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 9: the node list, the password check, the remote log switch with its stored orders, and the log query. */
class NodeTest {

    static JSONObject order(BlockingQueue<byte[]> received) throws InterruptedException {
        // Waits up to 10 seconds for the next message the gateway received; null fails with the
        // given text before any parsing.
        byte[] sent = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(sent, "OrderIssued on SIIOT/ORDER");
        return JSON.parseObject(new String(sent, StandardCharsets.UTF_8));
    }

    @Test
    void theNodeListCarriesLiveValuesAndTheGatewayIpFromRedis() {
        String gw = EdgeEngine.gateway();
        RecordSet redis = EdgeEngine.model("redis_utils");
        // The key suffix is gw.hashCode() % 1000 made non-negative, e.g. a hash of -12345 gives
        // -345 and then 345; the field is the gateway id followed by _sie_CPULoad.
        redis.call("hset", "iiot:data:tag_value:" + Math.abs(gw.hashCode() % 1000), gw + "_sie_CPULoad", "{\"value\":\"12.5\"}");
        java.util.Random random = new java.util.Random();
        // A random 10.x.y.z address keeps this test's row apart from other rows, since search and
        // count both filter on it.
        String ip = "10." + random.nextInt(250) + "." + random.nextInt(250) + "." + (1 + random.nextInt(250));
        RecordSet nodes = EdgeEngine.model("iiot_edge_node_manage");
        nodes.call("addNodeRemoteIp", ip, gw);

        // Only id, name and sie_CPULoad are requested, yet remote_ip is asserted below, so search
        // returns it along with the requested fields.
        List<Map<String, Object>> found = nodes.call("search", Filter.equal("remote_ip", ip), new ArrayList<>(List.of("id", "name", "sie_CPULoad")), 10, 0, null);
        assertEquals(1, found.size(), found.toString());
        assertEquals(gw, found.get(0).get("id"));
        assertEquals("12.5", found.get(0).get("sie_CPULoad"));
        assertEquals(ip, found.get(0).get("remote_ip"));
        // count returns a long, hence the 1L expectation.
        assertEquals(1L, (long) nodes.call("count", Filter.equal("remote_ip", ip)));

        // the gateway seen on another address leaves the old one
        nodes.call("removeOtherNodeRemoteIp", "10.200.0.1", new ArrayList<>(List.of(gw)));
        assertEquals(0L, (long) nodes.call("count", Filter.equal("remote_ip", ip)));
    }

    @Test
    void thePasswordIsCheckedAgainstTheUser() {
        // unique gives a fresh login, so creating the user cannot clash with an earlier run.
        String login = ThingEngine.unique("op");
        RecordSet user = EdgeEngine.model("rbac_user").create(new HashMap<>(Map.of("login", login, "name", login, "password", "pw-1")));
        RecordSet nodes = EdgeEngine.model("iiot_edge_node_manage");
        assertTrue((Boolean) nodes.call("checkPassword", user.getId(), "pw-1"));
        // A wrong password for an existing user throws with the expected message text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> nodes.call("checkPassword", user.getId(), "wrong"));
        assertTrue(e.getMessage().contains("密码校验失败"), e.getMessage());
        // An unknown user id only yields false and does not throw.
        assertFalse((Boolean) nodes.call("checkPassword", "no-such-user", "pw-1"));
    }

    @Test
    void theLogSwitchReachesTheConnectedGatewayAndStoppingItClosesTheLog() throws Exception {
        String gw = EdgeEngine.gateway();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // The client subscribes as the gateway, and every message it receives is put into
        // received.
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            assertTrue((Boolean) EdgeEngine.model("iiot_edge_node_log").call("setLogStatus", gw, true, new String[]{"Info", "Error"}));
            JSONObject open = order(received);
            assertEquals("OrderIssued", open.getString("type"));
            JSONObject params = open.getJSONObject("data").getJSONObject("params");
            assertEquals("edgeLog", params.getString("ordertype"));
            assertEquals("open", params.getString("order"));
            // The levels come back as the parameter list in the order they were given.
            assertEquals(List.of("Info", "Error"), params.getJSONArray("parameter").toJavaList(String.class));

            // thing's hook: disabling the gateway closes its log first
            EdgeEngine.model("iiot_thing_entity").browse(gw).call("stopUsing");
            // The close is the next message in the queue after the open read above.
            JSONObject close = order(received);
            assertEquals("close", close.getJSONObject("data").getJSONObject("params").getString("order"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void closingTheLogWithoutLevelsReachesTheConnectedGateway() throws Exception {
        String gw = EdgeEngine.gateway();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            EdgeEngine.model("iiot_edge_node_log").call("setLogStatus", gw, true, new String[]{"Info"});
            assertEquals("open", order(received).getJSONObject("data").getJSONObject("params").getString("order"));
            // Closing with null levels must still produce a close order.
            EdgeEngine.model("iiot_edge_node_log").call("setLogStatus", gw, false, null);
            assertEquals("close", order(received).getJSONObject("data").getJSONObject("params").getString("order"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void anOrderForAnOfflineGatewayIsKeptAndSentOnItsFirstPing() throws Exception {
        String gw = EdgeEngine.gateway();
        // Marking the gateway offline in SQL makes setLogStatus store the order in the
        // iiot:order:edgelog hash instead of sending it.
        ThingEngine.sql("UPDATE iiot_thing_entity SET sie_online = '0' WHERE id = ?", gw);
        EdgeEngine.model("iiot_edge_node_log").call("setLogStatus", gw, true, new String[]{"Warn"});
        RecordSet redis = EdgeEngine.model("redis_utils");
        String kept = redis.call("hget", "iiot:order:edgelog", gw);
        assertNotNull(kept, "order kept in iiot:order:edgelog");

        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        // The gateway connects only after the order has been stored, so the order can reach it
        // only through onPing.
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            // onPing is called directly, as if the gateway had pinged.
            EdgeEngine.model("mqtt_server_handler").call("onPing", gw);
            JSONObject open = order(received);
            assertEquals("open", open.getJSONObject("data").getJSONObject("params").getString("order"));
            // Sending consumes the stored order, so its hash field is gone afterwards.
            assertNull(redis.call("hget", "iiot:order:edgelog", gw));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aLogUpdateOnTheRedisQueueSendsTheStoredSwitchToTheConnectedGateway() throws Exception {
        String gw = EdgeEngine.gateway();
        // The stored switch is written in SQL with the levels as a JSON array string; the queue
        // message names only the gateway.
        ThingEngine.sql("UPDATE iiot_thing_entity SET log_status = 1, log_level = '[\"Debug\"]' WHERE id = ?", gw);
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            // The message has the form update|<gateway id> on iiot:queue:edge:log.
            EdgeEngine.model("redis_utils").call("publish", "iiot:queue:edge:log", "update|" + gw);
            JSONObject params = order(received).getJSONObject("data").getJSONObject("params");
            assertEquals("open", params.getString("order"));
            assertEquals(List.of("Debug"), params.getJSONArray("parameter").toJavaList(String.class));
            // the start subscribed the queue and ran to its end
            assertEquals("执行成功", EdgeEngine.model("iiot_edge_node_monitor").search(Filter.equal("id", "iiot_edge_node_monitor"), List.of("startup_status"), 1, 0, null).get(0).get("startup_status"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aBinaryGatewayGetsTheLogSwitchAsAFrame() throws Exception {
        String gw = EdgeEngine.gateway();
        // data_format Binary makes the gateway receive a binary frame instead of JSON.
        ThingEngine.sql("UPDATE iiot_thing_entity SET data_format = 'Binary', log_status = 1, log_level = '[\"Warn\",\"Error\"]' WHERE id = ?", gw);
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            EdgeEngine.model("redis_utils").call("publish", "iiot:queue:edge:log", "update|" + gw);
            byte[] frame = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "binary log order on SIIOT/ORDER/" + gw);
            // The frame is read little-endian by absolute index, so getInt(2) reads bytes 2 to 5.
            java.nio.ByteBuffer in = java.nio.ByteBuffer.wrap(frame).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            assertEquals('G', in.get(0));
            assertEquals(21, in.getInt(2));
            assertEquals('=', in.get(6));
            // after the message id and the timestamp: switch on, one bit a level (Warn 0x10, Error 0x08)
            assertEquals(1, in.get(17));
            assertEquals(0x18, in.get(18));
            assertTrue(com.lanrilor.iiot.apps.node.common.CRC16.checkCRC16(frame));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void theGatewaysLogsAreQueriedCountedAndExportedThroughLoki() throws Exception {
        // Port 0 lets the stub choose its own port.
        LokiStub loki = LokiStub.start(0);
        String url = "http://127.0.0.1:" + loki.port();
        RecordSet config = EdgeEngine.model("iiot_system_configuration");
        RecordSet row = config.find(Filter.equal("key", "iiot_loki_url"), 1, 0, null);
        // old keeps the previous value, or null when no row existed, so finally knows whether to
        // restore the row or delete it.
        String old = row.any() ? row.getStr("value") : null;
        if (!row.any()) {
            row = config.create(new HashMap<>(Map.of("category", "loki", "key", "iiot_loki_url", "value", "http://127.0.0.1:1")));
        }
        String rowId = row.getId();
        // the change reaches base, which starts its Loki client again on the new address
        config.browse(rowId).call("update", new HashMap<>(Map.of("value", url)));
        // Polls up to 10 seconds until the search URL follows the new address; a null result from
        // await fails the assertion.
        assertNotNull(ThingEngine.await(() -> (url + "/loki/api/v1/query_range").equals(LokiConstant.IIOT_LOKI_SEARCH_URL), 10000));
        try {
            String gw = ThingEngine.unique("gw");
            // Loki timestamps are nanoseconds: milliseconds times 1,000,000.
            long ns = System.currentTimeMillis() * 1_000_000L;
            // the gateway pushes its own lines: time|level|host|system|content
            String push = JSON.toJSONString(Map.of("streams", List.of(Map.of("stream", Map.of("smdc", gw),
                    "values", List.of(List.of(String.valueOf(ns), "2026-01-02 10:00:00|Info|host1|SMDC|started"),
                            List.of(String.valueOf(ns + 1), "2026-01-02 10:00:05|Error|host1|SMDC|driver lost"))))));
            HttpClient http = HttpClient.newHttpClient();
            http.send(HttpRequest.newBuilder(URI.create(url + "/loki/api/v1/push")).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(push)).build(), HttpResponse.BodyHandlers.ofString());

            RecordSet log = EdgeEngine.model("iiot_edge_node_log");
            Map<String, String> labels = Map.of("smdc", gw);
            // The query starts 1000 ns before the first line, so both pushed lines fall in range
            // and the count must reach 2.
            assertNotNull(ThingEngine.await(() -> (long) log.call("queryCount", labels, ns - 1000, null, "backward") == 2L, 10000));
            // Error is passed as the level to highlight and comes back as highLightLevels.
            Map<String, Object> range = log.call("queryRange", labels, ns - 1000, null, 100L, "forward", new ArrayList<>(List.of("Error")));
            assertEquals(List.of("Error"), range.get("highLightLevels"));
            assertTrue(range.get("logs").toString().contains("driver lost"), range.toString());

            // the export, through the JSON-RPC endpoint (the workbook is written as the answer)
            int port = EdgeEngine.engine().startHttp();
            // JSON-RPC 2.0 body naming the app, the model, the service excelExport and its args; a
            // success answer is the workbook bytes rather than JSON.
            String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                    Map.of("app", "iiot_node", "model", "iiot_edge_node_log", "service", "excelExport",
                            "args", Map.of("labels", labels, "start", ns - 1000, "limit", 100, "direction", "backward"), "context", Map.of(), "tag", "master")));
            HttpResponse<byte[]> answer = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                    .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
            // Without a Content-disposition header the body is not a workbook, so it is shown as
            // the failure message.
            assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body(), StandardCharsets.UTF_8));
            try (org.apache.poi.xssf.usermodel.XSSFWorkbook book = new org.apache.poi.xssf.usermodel.XSSFWorkbook(new java.io.ByteArrayInputStream(answer.body()))) {
                // newest first
                assertEquals("driver lost", book.getSheet("日志").getRow(1).getCell(4).getStringCellValue());
            }
        } finally {
            // The setting is restored so the Loki address stays as before, and a row this test
            // created is deleted.
            if (old == null) {
                config.browse(rowId).call("delete");
            } else {
                config.browse(rowId).call("update", new HashMap<>(Map.of("value", old)));
            }
            // The stub is stopped only after the setting no longer points at it.
            loki.stop();
        }
    }
}
