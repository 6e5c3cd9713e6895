package com.lanrilor.iiot.apps.edgedrive;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.edgedrive.common.CRC16;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 6 and 7: the driver catalogue and its upgrade jobs, the gateway played by an MQTT client. */
class DriveTest {

    static String drive(String name, String category, String manufactor) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("category", category);
        values.put("manufactor", manufactor);
        values.put("allow_uninstall", true);
        values.put("config_file_id", "cfg1");
        values.put("running_dll_file_id", "run1");
        values.put("running_dll_file_sign", "abc123");
        values.put("running_dll_version", "2.0.1");
        RecordSet created = EdgeEngine.model("iiot_edge_drive").call("create", new ArrayList<>(List.of(values)));
        return created.getId();
    }

    static String job(String driveId, List<String> entityIds) {
        Map<String, Object> values = new HashMap<>();
        values.put("drive_info", driveId);
        values.put("wait_upgrade_version", new ArrayList<>(List.of("default")));
        values.put("use_all_entity", false);
        values.put("entitiy_ids", new ArrayList<>(entityIds));
        values.put("upgrade_mode", "silent_upgrade");
        values.put("upgrade_timeout", 15);
        RecordSet created = EdgeEngine.model("iiot_edge_drive_job").call("create", new ArrayList<>(List.of(values)));
        return created.getId();
    }

    static Map<String, Object> detail(String jobId) {
        List<Map<String, Object>> details = EdgeEngine.model("iiot_edge_drive_job_detail").search(Filter.equal("job_id", jobId), List.of("*"), 10, 0, null);
        assertEquals(1, details.size(), details.toString());
        return details.get(0);
    }

    @Test
    void aDriveAddsItsDeviceTypesAndReadsItsConfigFile() throws Exception {
        String category = ThingEngine.unique("cat");
        String manu = ThingEngine.unique("manu");
        String name = ThingEngine.unique("drv");
        String driveId = drive(name, category, manu);
        RecordSet types = EdgeEngine.model("iiot_config_device_type");
        assertNotNull(ThingEngine.await(() -> types.count(Filter.equal("device_type", name)) == 1, 10000));
        assertEquals(manu, types.find(Filter.equal("device_type", name), 1, 0, null).getStr("parent_id"));
        assertEquals(category, types.find(Filter.equal("device_type", manu), 1, 0, null).getStr("parent_id"));
        assertEquals(1, types.count(Filter.equal("device_type", category)));

        Map<String, Object> stored = EdgeEngine.model("meta_attachment").call("putObject",
                new ByteArrayInputStream("{\"Version\":\"3.1.4\"}".getBytes(StandardCharsets.UTF_8)), "modbus.dcfg", "apps");
        Map<String, String> info = EdgeEngine.model("iiot_edge_drive").call("getConfigInfo", "Modbus.dll", stored.get("key"));
        assertEquals("3.1.4", info.get("version"));
        assertEquals("Drives\\Modbus.dll", info.get("path"));

        Map<String, Object> statistics = EdgeEngine.model("iiot_edge_drive").browse(driveId).call("getStatistics");
        assertEquals(0L, statistics.get("upgrade_entity_count"));
    }

    @Test
    void anUpgradeJobReachesTheOnlineGatewayAndItsAckEndsTheJob() throws Exception {
        String gw = EdgeEngine.gateway();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
            String jobId = job(driveId, List.of(gw));
            byte[] sent = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(sent, "DriveUpgrade on SIIOT/Edge/" + gw);
            JSONObject message = JSON.parseObject(new String(sent, StandardCharsets.UTF_8));
            assertEquals("DriveUpgrade", message.getString("type"));
            JSONObject params = message.getJSONObject("data").getJSONObject("params");
            assertEquals("/api/file/download?id=run1", params.getString("running_dll_url"));
            assertEquals("2.0.1", params.getString("version"));
            assertEquals("silent_upgrade", params.getString("upgrade_mode"));
            String detailId = (String) detail(jobId).get("id");
            assertTrue(message.getString("requestId").endsWith("-" + driveId + "-" + detailId), message.getString("requestId"));
            ThingEngine.await(() -> "pushed".equals(detail(jobId).get("status")), 5000);

            EdgeEngine.publish(gateway, "DriveUpgradeAck", message.getString("requestId"), Map.of("code", "201"));
            assertNotNull(ThingEngine.await(() -> "success".equals(detail(jobId).get("status")), 10000), detail(jobId).toString());
            assertEquals("4", EdgeEngine.model("iiot_edge_drive_job").browse(jobId).getStr("status"));
            // the gateway's version is kept and offered as a version to upgrade from
            List<String> versions = EdgeEngine.model("iiot_edge_drive").browse(driveId).call("getWaitUpgradeVersions");
            assertEquals(List.of("default", "2.0.1"), versions);
            List<Map<String, Object>> entities = EdgeEngine.model("iiot_edge_drive").browse(driveId).call("getEntitiesByVersion", new ArrayList<>(List.of("2.0.1")));
            assertTrue(entities.stream().anyMatch(e -> gw.equals(e.get("id"))), entities.toString());
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aPendingUpgradeIsPushedOnTheGatewaysPing() throws Exception {
        String offline = EdgeEngine.gateway();
        ThingEngine.sql("UPDATE iiot_thing_entity SET sie_online = '0' WHERE id = ?", offline);
        String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
        String jobId = job(driveId, List.of(offline));
        assertEquals("to_be_pushed", detail(jobId).get("status"));

        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(offline, received);
        try {
            EdgeEngine.model("mqtt_server_handler").call("onPing", offline);
            byte[] sent = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(sent, "DriveUpgrade on ping");
            assertEquals("DriveUpgrade", JSON.parseObject(new String(sent, StandardCharsets.UTF_8)).getString("type"));
            assertEquals("pushed", detail(jobId).get("status"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aBinaryGatewayGetsAFrameAndItsBinaryAckIsMatchedBySequence() throws Exception {
        String gw = EdgeEngine.gateway();
        ThingEngine.sql("UPDATE iiot_thing_entity SET data_format = 'Binary' WHERE id = ?", gw);
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
            String jobId = job(driveId, List.of(gw));
            byte[] frame = received.poll(20, TimeUnit.SECONDS);
            assertNotNull(frame, "binary DriveUpgrade on SIIOT/Edge/" + gw);
            ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals('G', in.get(0));
            assertEquals('S', in.get(1));
            assertEquals(frame.length, in.getInt(2));
            assertEquals(0x43, in.get(6));
            assertTrue(CRC16.checkCRC16(frame));
            short seq = in.getShort(7);
            String detailId = (String) detail(jobId).get("id");
            String mapping = EdgeEngine.model("redis_utils").call("getString", "iiot:queue:data:binary_mapping:drive:" + seq);
            assertTrue(mapping.endsWith("-" + driveId + "-" + detailId), mapping);

            // the gateway's ack over MQTT: GS, length, type 0x44, its own sequence, timestamp, the frame's sequence, result 2 (success), reserved, message, CRC16
            byte[] text = "ok".getBytes(StandardCharsets.UTF_8);
            ByteBuffer ack = ByteBuffer.allocate(2 + 4 + 3 + 8 + 2 + 1 + 1 + 2 + text.length + 2).order(ByteOrder.LITTLE_ENDIAN);
            ack.put((byte) 'G').put((byte) 'S').putInt(ack.capacity()).put((byte) 0x44).putShort((short) 1)
                    .putLong(System.currentTimeMillis()).putShort(seq).put((byte) 2).put((byte) 0).putShort((short) text.length).put(text);
            ack.order(ByteOrder.BIG_ENDIAN).putShort((short) CRC16.getCRC16(ack.array(), ack.capacity() - 2));
            gateway.publish("data", ack.array(), 1, false);
            assertEquals(true, ThingEngine.await(() -> "4".equals(EdgeEngine.model("iiot_edge_drive_job").browse(jobId).getStr("status")), 10000), detail(jobId).toString());
            assertEquals("success", detail(jobId).get("status"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aJobListFailingAtItsLastJobPublishesNoUpgrade() throws Exception {
        String gw = EdgeEngine.gateway();
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
            List<Map<String, Object>> jobs = new ArrayList<>();
            for (List<String> entityIds : List.of(List.of(gw), List.<String>of())) {
                Map<String, Object> values = new HashMap<>();
                values.put("drive_info", driveId);
                values.put("wait_upgrade_version", new ArrayList<>(List.of("default")));
                values.put("use_all_entity", false);
                values.put("entitiy_ids", new ArrayList<>(entityIds));
                values.put("upgrade_mode", "silent_upgrade");
                values.put("upgrade_timeout", 15);
                jobs.add(values);
            }
            // the second job names no entity: the create fails after the first job's details are written
            assertThrows(Exception.class, () -> EdgeEngine.model("iiot_edge_drive_job").call("create", jobs));
            assertEquals(0, EdgeEngine.model("iiot_edge_drive_job").count(Filter.equal("drive_id", driveId)));
            assertNull(received.poll(5, TimeUnit.SECONDS), "an upgrade was published for a job that was not created");
            List<Map<String, Object>> details = EdgeEngine.model("iiot_edge_drive_job_detail").search(Filter.equal("drive_id", driveId), List.of("status"), 10, 0, null);
            assertTrue(details.stream().noneMatch(d -> "pushed".equals(d.get("status"))), details.toString());
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void anUpgradeRunningPastItsTimeoutFails() {
        String gw = EdgeEngine.gateway();
        ThingEngine.sql("UPDATE iiot_thing_entity SET sie_online = '0' WHERE id = ?", gw);
        String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
        String jobId = job(driveId, List.of(gw));
        String detailId = (String) detail(jobId).get("id");
        ThingEngine.sql("UPDATE iiot_edge_drive_job_detail SET status = 'upgrading', timeout = '2000-01-01 00:00:00' WHERE id = ?", detailId);
        EdgeEngine.model("iiot_edge_drive_startup").call("handle_timeout");
        assertEquals("failed", detail(jobId).get("status"));
        assertEquals("4", EdgeEngine.model("iiot_edge_drive_job").browse(jobId).getStr("status"));
        assertNull(EdgeEngine.model("iiot_edge_drive").browse(driveId).call("getEntitiesByVersion", new ArrayList<>(List.of("9.9"))));
    }

    @Test
    void aJobWithoutTheAllEntitiesFlagTakesItsListedEntities() {
        String gw = EdgeEngine.gateway();
        String driveId = drive(ThingEngine.unique("drv"), ThingEngine.unique("cat"), ThingEngine.unique("manu"));
        Map<String, Object> values = new HashMap<>();
        values.put("drive_info", driveId);
        values.put("wait_upgrade_version", new ArrayList<>(List.of("default")));
        values.put("entitiy_ids", new ArrayList<>(List.of(gw)));
        values.put("upgrade_mode", "silent_upgrade");
        values.put("upgrade_timeout", 15);
        RecordSet created = EdgeEngine.model("iiot_edge_drive_job").call("create", new ArrayList<>(List.of(values)));
        assertEquals(gw, detail(created.getId()).get("thing_entity"));
    }
}
