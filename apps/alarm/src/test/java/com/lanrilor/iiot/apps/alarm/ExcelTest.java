package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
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

/** Job 6: Excel export and import of alarm rules, alone and as a sheet of the thing-model workbook. */
class ExcelTest {
    /**
     * Keys of the file-store settings, kept both as system properties and in the Redis
     * configuration hash.
     */
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    /**
     * In-process S3 server with fixed credentials. Its URI and keys feed the file-store settings.
     */
    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
    }

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    private static void fileStore() {
        // The Redis hash entries are dropped first. Otherwise values cached there by earlier runs
        // would win over the properties set below.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // The "apps" bucket must exist before putObject stores the workbooks in it.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterAll
    static void forgetFileStore() {
        // The settings are removed again so that no other test class reaches this server after it
        // stops.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    /**
     * Columns are found by their header in row 0, so the tests do not depend on column order. A
     * missing header fails the test.
     */
    private static int column(Sheet sheet, String head) {
        Row h = sheet.getRow(0);
        for (int i = 0; i < h.getLastCellNum(); i++) {
            if (head.equals(h.getCell(i).getStringCellValue())) {
                return i;
            }
        }
        throw new AssertionError("no column " + head);
    }

    /** Calls the service through the JSON-RPC endpoint; the export writes the workbook as its answer. */
    private static XSSFWorkbook rpcWorkbook(String model, String service, Map<String, Object> args) throws Exception {
        // startHttp returns the port the engine listens on for this call.
        int port = ThingEngine.engine().startHttp();
        // A JSON-RPC 2.0 envelope calling one service of the iiot_alarm app with the given args.
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_alarm", "model", model, "service", service, "args", args, "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // Only a file answer carries Content-disposition. Without it, the body is shown as the
        // failure message.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
    }

    @Test
    void exportedRulesImportAsNewRulesOfAnotherEntity() throws Exception {
        fileStore();
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_reason", "too hot");
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String name = ThingEngine.unique("xr");
        String id = createRule(rule(name, f));

        // Filtering on the one id exports just this rule, so row 1 holds it under the header row
        // 0.
        XSSFWorkbook book = rpcWorkbook("iiot_alarm_rules", "excelExport", Map.of("filter", List.of(List.of("id", "=", id))));
        Sheet sheet = book.getSheet("报警规则");
        assertEquals(name, sheet.getRow(1).getCell(column(sheet, "报警名称")).getStringCellValue());
        assertEquals("too hot", sheet.getRow(1).getCell(column(sheet, "报警原因")).getStringCellValue());

        // the exported row, without its id and under a new name, imported for another entity
        String copyName = name + "c";
        Row row = sheet.getRow(1);
        int nameColumn = column(sheet, "报警名称");
        // The cell is removed and recreated so the new value replaces the old one whatever its
        // cell type.
        row.removeCell(row.getCell(nameColumn));
        row.createCell(nameColumn).setCellValue(copyName);
        // Without the id the import creates a new rule instead of matching the exported one.
        row.removeCell(row.getCell(column(sheet, "报警ID")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), name + ".xlsx", "apps");
        String other = AlarmEngine.entity();
        String answer = model("iiot_alarm_rules").call("excelImport", stored.get("key"), AlarmEngine.modelId(), other);
        // A null answer also counts as success. Otherwise the answer must not report a failed row.
        assertTrue(answer == null || !answer.contains("失败1"), answer);
        List<Map<String, Object>> imported = model("iiot_alarm_rules").search(Filter.equal("name", copyName), Arrays.asList("entity_id", "alarm_reason", "alarm_easy_rules"), 10, 0, null);
        assertEquals(1, imported.size());
        // entity_id may come back as a related RecordSet or as a plain id, so both are compared as
        // the id.
        assertEquals(other, String.valueOf(imported.get(0).get("entity_id") instanceof com.lanrilor.snest.engine.data.RecordSet
                ? ((com.lanrilor.snest.engine.data.RecordSet) imported.get(0).get("entity_id")).getId() : imported.get(0).get("entity_id")));
        assertEquals("too hot", imported.get(0).get("alarm_reason"));
        assertEquals(1L, model("iiot_alarm_rules").count(Filter.equal("name", name)), "the exported rule stays as it was");
    }

    @Test
    void aRowWithAnUnknownIntervalUnitIsReportedAndNotImported() throws Exception {
        fileStore();
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String name = ThingEngine.unique("xe");
        String id = createRule(rule(name, f));
        XSSFWorkbook book = rpcWorkbook("iiot_alarm_rules", "excelExport", Map.of("filter", List.of(List.of("id", "=", id))));
        Sheet sheet = book.getSheet("报警规则");
        Row row = sheet.getRow(1);
        // Each pair is a header and a new value. The last pair sets an interval unit the import
        // does not accept.
        for (String[] cell : new String[][]{{"报警名称", name + "e"}, {"报警方式", "持续报警"}, {"报警间隔时间-时长", "5"}, {"报警间隔时间-单位", "年"}}) {
            int c = column(sheet, cell[0]);
            // An empty value may leave no cell in the export, so a cell is removed only when
            // present.
            if (row.getCell(c) != null) {
                row.removeCell(row.getCell(c));
            }
            row.createCell(c).setCellValue(cell[1]);
        }
        row.removeCell(row.getCell(column(sheet, "报警ID")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), name + ".xlsx", "apps");
        String answer = model("iiot_alarm_rules").call("excelImport", stored.get("key"), AlarmEngine.modelId(), entity);
        // The answer reports one failed row, and no rule of that name was created.
        assertTrue(answer.contains("失败1"), answer);
        assertEquals(0L, model("iiot_alarm_rules").count(Filter.equal("name", name + "e")));
        // Import errors are stored under the uploaded file name, and error_data names the rejected
        // unit.
        String errors = model("iiot_import_error").find(Filter.equal("import_file_name", name + ".xlsx"), 1, 0, "").getStr("error_data");
        assertTrue(errors.contains("年"), errors);
    }

    @Test
    void theThingModelWorkbookCarriesTheModelsRulesBothWays() throws Exception {
        fileStore();
        // No entity_id is set; the rule is then looked for in the workbook of the model exported
        // below.
        Map<String, Object> f = new HashMap<>();
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String name = ThingEngine.unique("xm");
        createRule(rule(name, f));

        XSSFWorkbook book = rpcWorkbook("iiot_thing_model", "excelExport", Map.of("filter", List.of(List.of("id", "=", AlarmEngine.modelId()))));
        Sheet sheet = book.getSheet("报警规则");
        int nameColumn = column(sheet, "报警名称");
        Row row = null;
        // The sheet holds all of the model's rules, so every data row is scanned for the name.
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            if (name.equals(sheet.getRow(i).getCell(nameColumn).getStringCellValue())) {
                row = sheet.getRow(i);
            }
        }
        assertTrue(row != null, "the model's rule is in the workbook's rule sheet");

        // the rule's row under a new id and name (the workbook's rules keep their ids), imported with the workbook
        for (int c : new int[]{nameColumn, column(sheet, "报警ID")}) {
            row.removeCell(row.getCell(c));
            row.createCell(c).setCellValue(name + "m");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), name + ".xlsx", "apps");
        String answer = model("iiot_thing_model").call("excelImport", stored.get("key"));
        // The answer is shown if the new rule is not found under the model.
        assertEquals(1L, model("iiot_alarm_rules").count(Filter.AND(Filter.equal("name", name + "m"), Filter.equal("model_id", AlarmEngine.modelId()))), answer);
    }
}
