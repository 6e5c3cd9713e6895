/*
 * Creates firmware records and upgrade jobs through the engine and checks each job through its
 * detail rows. Targets can come from the gateways' current version, from listed entity ids, or
 * from an uploaded workbook. The tests follow the scheduler's push to a connected gateway as JSON
 * or as a binary frame, the acks that move detail and job status, and the timeout sweep. Details
 * start as to_be_pushed even for an online gateway, and every push test calls handle_firmware_job
 * itself, so the client must be subscribed before that call. Gateways get their firmware_version
 * by SQL, and targeting by version reads that column.
 */
package com.lanrilor.iiot.apps.edgefirmware;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.edgefirmware.common.CRC16;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: the firmware catalogue, upgrade jobs and their targets, the periodic push, acks and timeouts. */
class FirmwareTest {

    /**
     * Builds a firmware for thing model device_model with file id fw1, whole-package type and disk
     * size 100; the pushed message and frame later show these values. The file name must contain
     * the version, as the first test shows.
     */
    static String firmware(String version, String fileName) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", "SMDC firmware");
        values.put("version", version);
        values.put("thing_model", "device_model");
        values.put("type", "wholepackage");
        values.put("sign_algorithm", "MD5");
        values.put("sign", "d41d8cd9");
        values.put("firmware_file_id", "fw1");
        values.put("firmware_file_key", "fw1.bin");
        values.put("firmware_file_name", fileName);
        values.put("disk_size", 100);
        RecordSet created = EdgeEngine.model("iiot_edge_firmware").call("create", new ArrayList<>(List.of(values)));
        return created.getId();
    }

    static String job(String firmwareId, Map<String, Object> targets) {
        // The target map is copied first because maps from Map.of are immutable and the common job
        // fields must be added to them.
        Map<String, Object> values = new HashMap<>(targets);
        values.put("firmware_id", firmwareId);
        values.put("type", "upgrade");
        values.put("upgrade_mode", "silent_upgrade");
        values.put("upgrade_timeout", 15);
        RecordSet created = EdgeEngine.model("iiot_edge_firmware_job").call("create", new ArrayList<>(List.of(values)));
        return created.getId();
    }

    /**
     * Up to 10 detail rows with all fields; callers check the count themselves.
     */
    static List<Map<String, Object>> details(String jobId) {
        return EdgeEngine.model("iiot_edge_firmware_job_detail").search(Filter.equal("job_id", jobId), List.of("*"), 10, 0, null);
    }

    /** A gateway of device_model with the given firmware version. */
    static String gateway(String version) {
        String gw = EdgeEngine.gateway();
        // Sets firmware_version after the gateway is created; detail rows record this value as the
        // version being upgraded from.
        ThingEngine.sql("UPDATE iiot_thing_entity SET firmware_version = ? WHERE id = ?", version, gw);
        return gw;
    }

    @Test
    void aFirmwareVersionMustStandInItsFileName() {
        // V2.0 does not occur in smdc_V3.0.bin, so create throws a RuntimeException whose message
        // must hold the mismatch text.
        RuntimeException e = assertThrows(RuntimeException.class, () -> firmware("V2.0", "smdc_V3.0.bin"));
        assertTrue(e.getMessage().contains("不匹配"), e.getMessage());
    }

    @Test
    void theUpgradeIsPushedToTheOnlineGatewayAndItsAckEndsTheJob() throws Exception {
        // A version unique to this run keeps gateways left by other tests out of the all-entities,
        // by-version selection, so only gw matches; the gateway on V0.9 is left out.
        String oldVersion = "V1." + System.nanoTime() % 100000;
        String gw = gateway(oldVersion);
        String other = gateway("V0.9");
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            String firmwareId = firmware("V2.0", "smdc_V2.0.bin");
            // targets by version: every entity of the firmware's thing model on one of the versions
            String jobId = job(firmwareId, Map.of("upgrade_type", "version", "wait_upgrade_version", new ArrayList<>(List.of(oldVersion)), "use_all_entity", true));
            List<Map<String, Object>> details = details(jobId);
            assertEquals(1, details.size(), details.toString());
            assertEquals(gw, details.get(0).get("thing_entity"));
            assertEquals("to_be_pushed", details.get(0).get("status"));

            // The scheduler sends the to_be_pushed details and marks them pushed; it is called
            // directly rather than on its timer.
            EdgeEngine.model("iiot_edge_firmware_scheduler").call("handle_firmware_job");
            byte[] sent = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(sent, "FirmwareUpgrade on SIIOT/Edge/" + gw);
            JSONObject message = JSON.parseObject(new String(sent, StandardCharsets.UTF_8));
            assertEquals("FirmwareUpgrade", message.getString("type"));
            assertEquals("IOTService/AppUpgrade", message.getJSONObject("data").getString("dataType"));
            assertEquals("/api/file/download?id=fw1", message.getJSONObject("data").getJSONObject("params").getString("url"));
            // the version to upgrade to: the firmware's, not the gateway's current one
            assertEquals("V2.0", message.getJSONObject("data").getJSONObject("params").getString("version"));
            String detailId = (String) details.get(0).get("id");
            // Here requestId is the bare detail id, which the acks below send back.
            assertEquals(detailId, message.getString("requestId"));
            assertEquals("pushed", details(jobId).get(0).get("status"));

            // Code 100 first brings the job to status 3; code 201 then ends the detail as success
            // and the job as 4.
            EdgeEngine.publish(gateway, "EdgeFirmwareAck", detailId, Map.of("code", "100"));
            assertNotNull(ThingEngine.await(() -> "3".equals(EdgeEngine.model("iiot_edge_firmware_job").browse(jobId).getStr("status")), 10000));
            EdgeEngine.publish(gateway, "EdgeFirmwareAck", detailId, Map.of("code", "201"));
            assertNotNull(ThingEngine.await(() -> "success".equals(details(jobId).get(0).get("status")), 10000), details(jobId).toString());
            assertEquals("4", EdgeEngine.model("iiot_edge_firmware_job").browse(jobId).getStr("status"));
            // One successful detail gives the firmware an upgrade success count of 1.
            assertEquals(1L, (long) EdgeEngine.model("iiot_edge_firmware").browse(firmwareId).call("get_upgrade_success_count", "upgrade_success_count"));
            // the start ran to its end on its own monitor record
            assertEquals("执行成功", EdgeEngine.model("iiot_edge_firmware_monitor").search(Filter.equal("id", "iiot_edge_firmware_monitor"), List.of("startup_status"), 1, 0, null).get(0).get("startup_status"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void aBinaryGatewayGetsAnUpgradeFrame() throws Exception {
        // V1.0 is shared with other tests, so the job below also lists this gateway by id rather
        // than taking every entity on that version.
        String gw = gateway("V1.0");
        ThingEngine.sql("UPDATE iiot_thing_entity SET data_format = 'Binary' WHERE id = ?", gw);
        BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
        MqttClient gateway = EdgeEngine.connect(gw, received);
        try {
            String firmwareId = firmware("V5.0", "smdc_V5.0.bin");
            String jobId = job(firmwareId, Map.of("upgrade_type", "version", "wait_upgrade_version", new ArrayList<>(List.of("V1.0")), "entitiy_ids", new ArrayList<>(List.of(gw))));
            EdgeEngine.model("iiot_edge_firmware_scheduler").call("handle_firmware_job");
            byte[] frame = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "binary FirmwareUpgrade on SIIOT/Edge/" + gw);
            // Same little-endian header as the drive frame, with 0x41 as the type byte at offset
            // 6.
            ByteBuffer in = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals('G', in.get(0));
            assertEquals('S', in.get(1));
            assertEquals(frame.length, in.getInt(2));
            assertEquals(0x41, in.get(6));
            assertTrue(CRC16.checkCRC16(frame));
            // after the sequence and the timestamp: package type 0 (whole package), disk size 100, then the URL
            assertEquals(0, in.get(17));
            assertEquals(100, in.getShort(18));
            String url = "/api/file/download?id=fw1";
            assertEquals(url.length(), in.get(20));
            assertEquals(url, new String(frame, 21, url.length(), StandardCharsets.UTF_8));
            // The binary push marks the detail pushed just as the JSON one does.
            assertEquals("pushed", details(jobId).get(0).get("status"));
        } finally {
            gateway.disconnect();
        }
    }

    @Test
    void targetsComeFromAnUploadedExcelFile() throws Exception {
        String gw = gateway("V1.0");
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The sheet has a header row and one data row, holding the gateway id in column 0 and
        // again as the name in column 1.
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet("实体信息");
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue("实体ID");
            head.createCell(1).setCellValue("实体名称");
            Row row = sheet.createRow(1);
            row.createCell(0).setCellValue(gw);
            row.createCell(1).setCellValue(gw);
            book.write(xlsx);
        }
        Map<String, Object> stored = EdgeEngine.model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx.toByteArray()), "targets.xlsx", "apps");
        String firmwareId = firmware("V3.0", "smdc_V3.0.bin");
        // upgrade_type entity_name takes the targets from the stored workbook by its key instead
        // of from versions or an id list.
        String jobId = job(firmwareId, Map.of("upgrade_type", "entity_name", "upgrade_file_key", stored.get("key")));
        List<Map<String, Object>> details = details(jobId);
        assertEquals(1, details.size(), details.toString());
        assertEquals(gw, details.get(0).get("thing_entity"));
        // The detail records the gateway's current firmware version V1.0 as its starting version.
        assertEquals("V1.0", details.get(0).get("version"));
    }

    @Test
    void anUpgradeRunningPastItsTimeoutFails() {
        String gw = gateway("V1.0");
        String firmwareId = firmware("V4.0", "smdc_V4.0.bin");
        String jobId = job(firmwareId, Map.of("upgrade_type", "version", "wait_upgrade_version", new ArrayList<>(List.of("V1.0")), "entitiy_ids", new ArrayList<>(List.of(gw))));
        String detailId = (String) details(jobId).get(0).get("id");
        // The detail is forced to upgrading with a timeout long past, so handle_timeout treats it
        // as expired.
        ThingEngine.sql("UPDATE iiot_edge_firmware_job_detail SET status = 'upgrading', timeout = '2000-01-01 00:00:00' WHERE id = ?", detailId);
        EdgeEngine.model("iiot_edge_firmware_scheduler").call("handle_timeout");
        assertEquals("failed", details(jobId).get(0).get("status"));
        // Failing its only detail closes the job with status 4.
        assertEquals("4", EdgeEngine.model("iiot_edge_firmware_job").browse(jobId).getStr("status"));
    }

    @Test
    void aFirmwareOfAHigherTwoDigitMajorUpgradesAOneDigitOne() {
        // Only the gateway's version V9.0 matters; against firmware V10.0 the majors must compare
        // as numbers, 10 above 9, since as text V10.0 sorts before V9.0.
        gateway("V9.0");
        String firmwareId = firmware("V10.0", "smdc_V10.0.bin");
        Map<String, String> versions = EdgeEngine.model("iiot_edge_firmware").browse(firmwareId).call("get_upgrade_versions");
        // get_upgrade_versions maps known versions to labels, and V9.0 must carry the expected
        // one.
        assertEquals("升级", versions.get("V9.0"), versions.toString());
    }
}
