package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Excel and JSON import from the file store (MinIO client against an S3 server, here S3Proxy in
 * process) and export written straight to the HTTP response of the JSON-RPC call.
 */
class ImportExportTest {
    /**
     * The Redis hash that caches configuration values. KEYS are its fields for the file store,
     * removed before and after each test so a cached endpoint of another run is never used.
     */
    private static final String CACHE = "iiot:system_configuration:map";
    private static final List<String> KEYS = Arrays.asList("minio.endpoint", "minio.accessKey", "minio.secretKey", "minio.bucketName");

    /**
     * A static extension runs one S3Proxy server for the whole class. The access and secret key
     * given here are read back in pointFileStoreAtS3.
     */
    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    @BeforeEach
    void pointFileStoreAtS3() {
        // the settings are read from the configuration file (system properties win) and then
        // cached in Redis, so the cache entries of earlier runs go first
        Meta meta = TestEngine.meta();
        meta.get("redis_utils").call("hdel", CACHE, KEYS);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // "apps" is also the last argument of putObject in upload.
        System.setProperty("minio.bucketName", "apps");
    }

    @AfterEach
    void forgetFileStore() {
        TestEngine.meta().get("redis_utils").call("hdel", CACHE, KEYS);
        // The properties are cleared so that later tests read the file-store settings from the
        // configuration file again.
        KEYS.forEach(System::clearProperty);
    }

    @Test
    void excelImportAndExport() throws Exception {
        // a workbook of two sheets
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The bytes are complete only once the writer is closed, so toByteArray must come after
        // this block.
        try (ExcelWriter writer = EasyExcel.write(xlsx).build()) {
            // The cells are written as text, and the import must give them back as the same
            // strings, e.g. "12.5" and "7".
            writer.write(Arrays.asList(Arrays.asList("pump-1", "12.5"), Arrays.asList("pump-2", "7")),
                    EasyExcel.writerSheet(0, "devices").head(head("name", "value")).build());
            writer.write(Collections.singletonList(Collections.singletonList("line-a")),
                    EasyExcel.writerSheet(1, "lines").head(head("line")).build());
        }
        String fileId = upload(xlsx.toByteArray(), "devices.xlsx");

        RecordSet excel = TestEngine.meta().get("iiot_importexportexcel");
        // The map is keyed by sheet name. The next line also checks that the sheets keep their
        // workbook order.
        Map<String, List<Map<String, Object>>> sheets = excel.call("fileImport", fileId);
        assertEquals(Arrays.asList("devices", "lines"), Arrays.asList(sheets.keySet().toArray()));
        // The first row of each sheet is taken as the header, and each later row becomes a map
        // from header to cell.
        assertEquals(Arrays.asList(row("name", "pump-1", "value", "12.5"), row("name", "pump-2", "value", "7")), sheets.get("devices"));
        assertEquals(Collections.singletonList(row("line", "line-a")), sheets.get("lines"));

        // fileExport writes the workbook as the answer of the call
        Map<String, Object> datas = new LinkedHashMap<>();
        // Unlike the import input, these values are numbers, so the export is expected to write
        // numeric cells (7 is read back as 7.0).
        datas.put("devices", Arrays.asList(row("name", "pump-1", "value", 12.5), row("name", "pump-2", "value", 7)));
        HttpResponse<byte[]> answer = TestEngine.rpcRaw("iiot_importexportexcel", "fileExport",
                Map.of("datas", datas, "fileName", "devices.xlsx"));
        // HttpHeaders lookups are case-insensitive, so the spelling of the header name does not
        // matter. Only the end is checked, so any prefix or quoting before the file name passes.
        assertTrue(answer.headers().firstValue("Content-disposition").orElse("").endsWith("devices.xlsx"));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(answer.body()))) {
            Sheet sheet = book.getSheet("devices");
            assertEquals("name", sheet.getRow(0).getCell(0).getStringCellValue());
            // Row 0 holds the header, so row 2 is the second data row.
            assertEquals("pump-2", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(7.0, sheet.getRow(2).getCell(1).getNumericCellValue());
        }

        // exportWithStyle adds head comments and a drop-down list
        Map<String, Object> args = new HashMap<>();
        args.put("fileName", "styled.xlsx");
        args.put("datasMap", Map.of("devices", Collections.singletonList(row("name", "pump-1", "kind", "a"))));
        args.put("commentMaps", Map.of("devices", Map.of("name", "the device name")));
        args.put("validationMaps", Map.of("devices", Map.of("kind", Arrays.asList(3, Arrays.asList("a", "b")))));
        answer = TestEngine.rpcRaw("iiot_importexportexcel", "exportWithStyle", args);
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(answer.body()))) {
            Sheet sheet = book.getSheet("devices");
            // The column order of the styled export is not pinned down here, so "name" may be in
            // column 0 or 1.
            int nameColumn = "name".equals(sheet.getRow(0).getCell(0).getStringCellValue()) ? 0 : 1;
            assertEquals("name", sheet.getRow(0).getCell(nameColumn).getStringCellValue());
            assertEquals("the device name", sheet.getRow(0).getCell(nameColumn).getCellComment().getString().getString());
            // Exactly one validation is expected, from the single entry in validationMaps.
            assertEquals(1, sheet.getDataValidations().size());
        }
    }

    @Test
    void jsonImportAndExport() {
        // The rows contain nested arrays, a nested object and a null field. The import must keep
        // the nesting as lists and maps.
        String json = "[{\"name\":\"rule-1\",\"nodes\":[{\"id\":\"n1\",\"next\":[\"n2\"]}],\"group_id\":null},"
                + "{\"name\":\"rule-2\",\"condition_script\":{\"lang\":\"groovy\"}}]";
        String fileId = upload(json.getBytes(StandardCharsets.UTF_8), "rules.json");

        RecordSet jsonModel = TestEngine.meta().get("iiot_importexportjson");
        List<Map<String, Object>> rows = jsonModel.call("fileImport", fileId);
        assertEquals(2, rows.size());
        assertEquals("rule-1", rows.get(0).get("name"));
        List<?> nodes = (List<?>) rows.get(0).get("nodes");
        assertEquals(Arrays.asList("n2"), ((Map<?, ?>) nodes.get(0)).get("next"));
        assertEquals("groovy", ((Map<?, ?>) rows.get(1).get("condition_script")).get("lang"));

        HttpResponse<byte[]> answer = TestEngine.rpcRaw("iiot_importexportjson", "fileExport",
                Map.of("dataMapList", Arrays.asList(row("name", "rule-1"), row("name", "rule-2")), "fileName", "rules.json"));
        // The body is the JSON array as UTF-8 text, in the order of dataMapList.
        JSONArray exported = JSON.parseArray(new String(answer.body(), StandardCharsets.UTF_8));
        assertEquals(2, exported.size());
        assertEquals("rule-2", exported.getJSONObject(1).getString("name"));
    }

    /** Stores the file as the front end's upload does (host model meta_attachment); returns its key. */
    private static String upload(byte[] content, String name) {
        Map<String, Object> stored = TestEngine.meta().get("meta_attachment").call("putObject", new ByteArrayInputStream(content), name, "apps");
        return (String) stored.get("key");
    }

    /**
     * In EasyExcel each inner list holds the header cells of one column. With one name per column,
     * the header is a single row.
     */
    private static List<List<String>> head(String... names) {
        List<List<String>> head = new java.util.ArrayList<>();
        for (String n : names) {
            head.add(Collections.singletonList(n));
        }
        return head;
    }

    /**
     * Arguments alternate key and value, e.g. row("name", "pump-2", "value", 7) gives
     * {name=pump-2, value=7}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String
     * key throws ClassCastException. LinkedHashMap keeps the column order.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            row.put((String) kv[i], kv[i + 1]);
        }
        return row;
    }
}
