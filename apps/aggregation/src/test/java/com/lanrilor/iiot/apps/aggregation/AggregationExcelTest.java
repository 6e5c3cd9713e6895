package com.lanrilor.iiot.apps.aggregation;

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

/** Excel export and import of rules, through the JSON-RPC endpoint and the file store (MinIO client on an in-process S3 server). */
class AggregationExcelTest {
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    @BeforeAll
    static void boot() throws Exception {
        AggEngine.boot();
    }

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    private static void fileStore() {
        // The base keeps these settings cached in Redis, so the cached entries are removed for the
        // system properties set below to be read.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // The "apps" bucket has to exist before putObject stores the edited workbook into it.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterAll
    static void forgetFileStore() {
        // Clears the cache and properties again so later test classes do not pick up this
        // in-process server's endpoint.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    private static int column(Sheet sheet, String head) {
        Row h = sheet.getRow(0);
        for (int i = 0; i < h.getLastCellNum(); i++) {
            if (head.equals(h.getCell(i).getStringCellValue())) {
                return i;
            }
        }
        // Fails the test, naming the heading that row 0 lacks.
        throw new AssertionError("no column " + head);
    }

    private static void set(Row row, int c, String value) {
        // The old cell is removed first; a null value leaves the cell absent rather than holding
        // an empty string.
        if (row.getCell(c) != null) {
            row.removeCell(row.getCell(c));
        }
        if (value != null) {
            row.createCell(c).setCellValue(value);
        }
    }

    @Test
    void exportedRulesImportAsNewRulesOfAnotherEntity() throws Exception {
        fileStore();
        String name = ThingEngine.unique("x");
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        int port = ThingEngine.engine().startHttp();
        // The filter selects only the rule made above, so the sheet holds exactly one data row
        // under the header.
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params", Map.of("app", "iiot_aggregation",
                "model", "iiot_aggregation_rule", "service", "excelExport", "args", Map.of("filter", List.of(List.of("id", "=", id))),
                "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The header marks a file answer; when it is absent, the body is shown as text in the
        // failure message.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
        Sheet sheet = book.getSheet("聚合规则");
        // Row 0 is the header row that column() reads.
        Row row = sheet.getRow(1);
        assertEquals(name, row.getCell(column(sheet, "聚合规则名称")).getStringCellValue());

        // the exported row, without its rule id and under a new name and table, imported for an entity
        String copy = name + "c";
        set(row, column(sheet, "聚合规则名称"), copy);
        set(row, column(sheet, "目标数据表"), copy.toLowerCase());
        set(row, column(sheet, "规则ID"), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(out.toByteArray()), name + ".xlsx", "apps");
        String entity = AggEngine.entity();
        String result = model("iiot_aggregation_rule").call("excelImport", stored.get("key"), AggEngine.modelId(), entity);
        // An empty result is the answer of an import without errors.
        assertEquals("", result);
        List<Map<String, Object>> imported = model("iiot_aggregation_rule").call("searchOrigin", Filter.equal("name", copy),
                Arrays.asList("entity_id", "agg_strategy_sequence", "program_id"), 10, 0, null);
        assertEquals(1, imported.size());
        assertEquals(entity, String.valueOf(imported.get(0).get("entity_id")));
        // The copy keeps the exported strategy, whose output property is temp_avg.
        assertTrue(String.valueOf(imported.get(0).get("agg_strategy_sequence")).contains("temp_avg"));
        AggEngine.delete(id);
    }
}
