package com.lanrilor.iiot.apps.datafabric;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.datafabric.DataFabricTest.businessModel;
import static com.lanrilor.iiot.apps.datafabric.DataFabricTest.list;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1's Excel side: the field template (through the JSON-RPC endpoint) and the field import from an uploaded workbook. */
class FieldExcelTest {
    /**
     * The file-store keys. Each test deletes them from the Redis configuration map before and
     * after it runs, and meanwhile sets them as system properties that point at the in-JVM S3
     * server.
     */
    private static final List<String> FILE_STORE = Arrays.asList("minio.endpoint", "minio.accessKey", "minio.secretKey");

    /** base's file import reads the uploaded file from an S3 server. */
    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    @BeforeEach
    void fileStore() {
        // Boots the engine first, because the Redis call below goes through one of its models.
        ThingEngine.engine();
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
    }

    @AfterEach
    void forgetFileStore() {
        // Clears both places again so later tests don't keep pointing at this class's S3 server.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    private static byte[] template(String type) throws Exception {
        // startHttp gives the port the JSON-RPC endpoint listens on.
        int port = ThingEngine.engine().startHttp();
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_data_fabric\",\"model\":\"iiot_data_field\","
                + "\"service\":\"downLoadTemplate\",\"args\":{\"type\":\"" + type + "\"},\"context\":{},\"tag\":\"master\"}}";
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // A template download carries a Content-disposition header. The body is used as the
        // failure message because without the header it is not the workbook.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return answer.body();
    }

    /** The template with one row per {name, identify} filled in (string length 32). */
    private static String upload(byte[] template, String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(template))) {
            Sheet sheet = book.getSheetAt(0);
            assertTrue(sheet.getSheetName().contains("字符串"), sheet.getSheetName());
            Row head = sheet.getRow(0);
            Map<String, Integer> col = new LinkedHashMap<>();
            // Maps each header text to its column index, so filling rows doesn't depend on column
            // order. getLastCellNum is one past the last cell index.
            for (int i = 0; i < head.getLastCellNum(); i++) {
                col.put(head.getCell(i).getStringCellValue(), i);
            }
            assertTrue(col.keySet().containsAll(list("字段名称", "字段标识", "字符长度")), col.toString());
            for (int r = 0; r < rows.length; r++) {
                // The template's existing rows are reused, and rows past its end are created.
                Row row = sheet.getRow(r + 1) == null ? sheet.createRow(r + 1) : sheet.getRow(r + 1);
                for (int i = 0; i < head.getLastCellNum(); i++) {
                    // Creates every missing cell across the header width, so the getCell calls
                    // below never return null.
                    if (row.getCell(i) == null) {
                        row.createCell(i);
                    }
                }
                row.getCell(col.get("字段名称")).setCellValue(rows[r][0]);
                row.getCell(col.get("字段标识")).setCellValue(rows[r][1]);
                row.getCell(col.get("字符长度")).setCellValue("32");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            book.write(out);
            // The filled workbook is stored as an attachment, and excelImport is given the
            // returned key.
            Map<String, Object> file = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), "fields.xlsx", null);
            return (String) file.get("key");
        }
    }

    @Test
    void templateAndImport() throws Exception {
        String modelId = businessModel(unique("xl"), "Mysql");
        // Type "String" should yield the string sheet that upload checks by name.
        byte[] template = template("String");

        List<Map<String, Object>> rows = model("iiot_data_field").call("excelImport", upload(template, new String[]{"批次", "batch"}), null, modelId);
        assertEquals(1, rows.size());
        assertEquals("batch", rows.get(0).get("identify"));
        assertEquals("String", rows.get(0).get("file_type"));

        // a row without an identify: the import is refused, counted, and its error kept for download
        String fileKey = upload(template, new String[]{"批次", "batch"}, new String[]{"无标识", ""});
        // This file repeats the "batch" row and adds one with an empty identify. The whole call
        // throws, and its message counts one success and one failure.
        RuntimeException partly = assertThrows(RuntimeException.class, () -> model("iiot_data_field").call("excelImport", fileKey, null, modelId));
        assertTrue(partly.getMessage().contains("成功1条，失败1条"), partly.getMessage());
        // Only the newest import error for this source is read (create_date desc, limit 1).
        assertTrue(String.valueOf(model("iiot_import_error").search(Filter.equal("source", "iiot_data_field"), list("error_data"), 1, 0, "create_date desc"))
                .contains("字段标识为空"));
    }
}
