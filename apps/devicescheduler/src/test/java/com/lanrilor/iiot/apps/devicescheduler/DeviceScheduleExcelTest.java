package com.lanrilor.iiot.apps.devicescheduler;

import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.RUN;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.meta;
import static com.lanrilor.iiot.apps.devicescheduler.DeviceScheduleTest.row;
import static com.lanrilor.iiot.apps.devicescheduler.DeviceScheduleTest.runsOn;
import static com.lanrilor.iiot.apps.devicescheduler.DeviceScheduleTest.schedule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.clustermanager.ClusterHosts;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Job 6: the service schedule exported to Excel and imported back (files through the S3 store). */
class DeviceScheduleExcelTest {
    /**
     * File store settings; the test sets them as system properties pointing at the S3 proxy.
     */
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    private static String dev3;

    @BeforeAll
    static void devices() {
        DeviceScheduleTest.boot();
        dev3 = DeviceScheduleTest.entity("x3", "1", "directConn", null);
    }

    @AfterAll
    static void forgetFileStore() {
        // Removed from the cached configuration hash and from system properties so later tests do
        // not reach the stopped proxy.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    private static RecordSet model(String name) {
        return meta().get(name);
    }

    @Test
    void theScheduleIsExportedAndImportedAsExcel() throws Exception {
        // Cleared before the system properties are set below.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // The bucket "apps" must exist before the import file is put there.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");

        // JSON-RPC 2.0 call of excelExport. The filter [["id","in",[dev3]]] limits the export to
        // the one device.
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_device_scheduler", "model", "iiot_device_schedule", "service", "excelExport",
                        "args", Map.of("filter", List.of(List.of("id", "in", List.of(dev3)))), "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ClusterHosts.port() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // A file answer carries Content-disposition; otherwise the body is shown as the failure
        // message.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
        Sheet sheet = book.getSheet("结果");
        Map<String, Integer> col = new HashMap<>();
        // Header titles map to column indexes, so the test does not depend on column order.
        for (int i = 0; i < sheet.getRow(0).getLastCellNum(); i++) {
            col.put(sheet.getRow(0).getCell(i).getStringCellValue(), i);
        }
        Row exported = null;
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            // If dev3 appears twice, the last matching row wins.
            if (dev3.equals(sheet.getRow(r).getCell(col.get("实体ID")).getStringCellValue())) {
                exported = sheet.getRow(r);
            }
        }
        assertTrue(exported != null, "dev3 exported");
        // dev3 starts out not scheduled.
        assertEquals("否", exported.getCell(col.get("是否调度")).getStringCellValue());

        // the same sheet, with a service filled in, imported: the device goes to that service
        exported.createCell(col.get("服务名称")).setCellValue("iiot-svc-b");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        // RUN in the file name keeps runs from colliding in the bucket.
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), "schedule_" + RUN + ".xlsx", "apps");
        String result = schedule().call("excelImport", stored.get("key"));
        // A null result, or one without "失败", counts as success.
        assertTrue(result == null || !result.contains("失败"), result);
        // The move to the service happens asynchronously; waits up to 20 s.
        assertTrue(ClusterHosts.waitFor(20000, () -> runsOn(dev3, "iiot-svc-b")), row(dev3).toString());
    }

}
