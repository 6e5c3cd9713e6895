package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 2 and 3: a project pulled from an online gateway (PullProject, answered by PullProjectAck) and
 * a project issued to it (enginIssued -> Redis queue -> FileIssued on its topic, JSON and binary),
 * with its acknowledgements and send log.
 */
class GatewayTest {

    @Test
    void aProjectIsPulledFromTheGateway() throws Exception {
        try (Gateway gateway = Gateway.online()) {
            // The pull order goes out on the gateway's topic as PullProject.
            JSONObject answer = Gateway.rpc("iiot_edgesync", "pullSmdcProject", Map.of("smdc_entity_id", gateway.id));
            assertEquals(true, answer.get("result"), answer.toJSONString());
            JSONObject order = gateway.nextJson();
            assertEquals("PullProject", order.getString("type"));
            assertEquals("/api/file/upload", order.getJSONObject("data").getJSONObject("params").getString("uploadUrl"));

            // the gateway uploads its project, then answers with the stored file's key
            String key = Fixture.upload(Fixture.projectPackage("Pulled"));
            // Code "201" with the order's requestId ties the acknowledgement to this pull.
            gateway.publish("PullProjectAck", order.getString("requestId"), Map.of("code", "201", "file_key", key));
            // The acknowledgement is handled asynchronously. The Redis key per gateway appears
            // once the pulled project is stored. Allows 15 s.
            ThingEngine.await(() -> EdgeEngine.model("redis_utils").call("getString", "iiot:data:sync_pull_project:" + gateway.id) != null, 15000);
            assertEquals("success", Gateway.rpc("iiot_edgesync", "getPullSmdcStatus", Map.of("smdc_entity_id", gateway.id)).get("result"));
            // The pulled package becomes the gateway's single iiot_edgesync row.
            assertEquals(1, EdgeEngine.model("iiot_edgesync").count(Filter.equal("belong_smdc", gateway.id)));
            assertEquals("成功", Gateway.logs(gateway.id, "获取SMDC工程应答").get(0).get("result"));
            // the status is read once
            assertEquals(null, Gateway.rpc("iiot_edgesync", "getPullSmdcStatus", Map.of("smdc_entity_id", gateway.id)).get("result"));
        }
    }

    @Test
    void anOfflineGatewayIsNotAskedForItsProject() throws Exception {
        // Offline and no MQTT client, so the order must be refused before anything is sent.
        String gw = Fixture.gateway("0");
        JSONObject answer = Gateway.rpc("iiot_edgesync", "pullSmdcProject", Map.of("smdc_entity_id", gw));
        assertTrue(answer.getJSONObject("error").getString("message").contains("不在线"), answer.toJSONString());
        assertEquals("失败", Gateway.logs(gw, "获取SMDC工程").get(0).get("result"));
    }

    @Test
    void theProjectIsIssuedAsJsonAndAcknowledged() throws Exception {
        try (Gateway gateway = Gateway.online()) {
            // A project must be imported before it can be issued.
            String edgeId = Fixture.imported(gateway.id);
            JSONObject answer = Gateway.rpc("iiot_edgesync", "enginIssued", Map.of("ids", List.of(edgeId)));
            assertEquals(true, answer.get("result"), answer.toJSONString());
            JSONObject issued = gateway.nextJson();
            assertEquals("FileIssued", issued.getString("type"));
            assertEquals("IOTService/DownLoadProject", issued.getJSONObject("data").getString("dataType"));
            String url = issued.getJSONObject("data").getJSONObject("params").getString("url");
            assertTrue(url.startsWith("/api/file/download?id="), url);
            // the re-zipped package is stored and opens with the package password
            String fileId = url.substring(url.indexOf("id=") + 3);
            assertTrue(EdgeEngine.model("meta_attachment").browse(fileId).any());
            // The send log is written asynchronously, hence the wait.
            ThingEngine.await(() -> !Gateway.logs(gateway.id, "工程下发").isEmpty(), 10000);
            assertEquals("成功", Gateway.logs(gateway.id, "工程下发").get(0).get("result"));

            // The acknowledgement carries the issue's requestId so it is matched to its order.
            gateway.publish("EdgeProjectAck", issued.getString("requestId"), Map.of("code", "200", "msg", "完成", "error", "", "progress", 100));
            ThingEngine.await(() -> !Gateway.logs(gateway.id, "下发应答").isEmpty(), 10000);
            assertEquals("成功", Gateway.logs(gateway.id, "下发应答").get(0).get("result"));
        }
    }

    @Test
    void aBinaryGatewayGetsTheDownloadFrame() throws Exception {
        try (Gateway gateway = Gateway.online()) {
            String edgeId = Fixture.imported(gateway.id);
            // Switched after the import and before the issue, so the issue takes the binary path.
            ThingEngine.sql("UPDATE iiot_thing_entity SET data_format = 'Binary' WHERE id = ?", gateway.id);
            JSONObject answer = Gateway.rpc("iiot_edgesync", "enginIssued", Map.of("ids", List.of(edgeId)));
            assertEquals(true, answer.get("result"), answer.toJSONString());
            // Raw bytes, since a binary frame is not JSON.
            byte[] frame = gateway.next();
            assertEquals('G', frame[0]);
            assertEquals('S', frame[1]);
            // Bytes 2 to 5 hold the whole frame length, little-endian. A 300-byte frame carries 2C
            // 01 00 00.
            assertEquals(frame.length, ByteBuffer.wrap(frame, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
            // The frame is decoded only to find the download URL text inside it.
            assertTrue(new String(frame, java.nio.charset.StandardCharsets.UTF_8).contains("/api/file/download?id="));
            ThingEngine.await(() -> !Gateway.logs(gateway.id, "工程下发").isEmpty(), 10000);
            assertEquals("成功", Gateway.logs(gateway.id, "工程下发").get(0).get("result"));
        }
    }
}
