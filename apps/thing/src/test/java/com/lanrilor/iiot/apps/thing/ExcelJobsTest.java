/*
 * Exercises the Excel jobs of the thing model, property, entity and order models. Exports and
 * templates are called through the JSON-RPC HTTP endpoint, because the workbook comes back as the
 * response body with a Content-disposition header. Imports read workbooks stored through
 * meta_attachment in an in-process S3 server (S3Proxy), and the file store is pointed at that
 * server before each test and unset after it. Failed rows are checked through the
 * iiot_import_error record found by the uploaded file name, so every file name is unique. Sheet
 * and head names are the labels the services read and write.
 */
package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Job 12: Excel export, import and template of thing models, properties, entities and orders (files through meta_attachment). */
class ExcelJobsTest {
    /**
     * Configuration keys that are both cached fields in Redis and system properties; both places
     * are cleared before and after each test.
     */
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    /**
     * One S3 server for the class, started by the JUnit extension with these credentials.
     */
    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    @BeforeEach
    void fileStore() {
        // Drops the cached values first, so the new system properties are read instead of settings
        // left from an earlier test.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // Creates the apps bucket that putObject stores into.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterEach
    void forgetFileStore() {
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        // Unset so the endpoint of this class's S3 server does not leak into later test classes.
        FILE_STORE.forEach(System::clearProperty);
    }

    @Test
    void modelAndPropertyExportAndTemplate() throws Exception {
        String name = unique("xls_m_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        // The filter is a list of [field, operator, value] triples, here selecting only the new
        // model.
        XSSFWorkbook book = rpcWorkbook("iiot_thing_model", "excelExport", Map.of("filter", List.of(List.of("id", "=", modelId))));
        assertEquals(List.of(name), column(book.getSheet("模型信息"), "模型名称"));
        assertEquals(List.of(modelId), column(book.getSheet("模型信息"), "模型ID"));
        // The tests expect deviceModelWithTag to give the model properties temp and note.
        assertTrue(column(book.getSheet("属性"), "属性ID").containsAll(List.of("temp", "note")));

        book = rpcWorkbook("iiot_thing_property", "excelExport", Map.of("filter", List.of(List.of("model_id", "=", modelId))));
        assertTrue(column(book.getSheetAt(0), "属性ID").containsAll(List.of("temp", "note")));

        book = rpcWorkbook("iiot_thing_model", "downLoadTemplate", Map.of());
        // The model template must have its three sheets in this order.
        assertEquals(Arrays.asList("模型信息", "属性", "指令"), Arrays.asList(book.getSheetName(0), book.getSheetName(1), book.getSheetName(2)));
        book = rpcWorkbook("iiot_thing_property", "downLoadTemplate", Map.of());
        assertNotNull(book.getSheetAt(0).getRow(0));
    }

    @Test
    void propertyExportOfSelectedRowsHoldsOnlyThem() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("xls_sel_"));
        String temp = model("iiot_thing_property").find(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "temp")), 1, 0, "").getId();
        // The ids list narrows the export to the chosen rows, even though the filter matches every
        // property of the model.
        XSSFWorkbook book = rpcWorkbook("iiot_thing_property", "excelExport", Map.of("filter", List.of(List.of("model_id", "=", modelId)), "ids", List.of(temp)));
        assertEquals(List.of("temp"), column(book.getSheetAt(0), "属性ID"));
    }

    @Test
    void modelTemplateHasTheTriggerWindowHeadImportReads() throws Exception {
        XSSFWorkbook book = rpcWorkbook("iiot_thing_model", "downLoadTemplate", Map.of());
        List<String> heads = new ArrayList<>();
        book.getSheet("属性").getRow(0).forEach(c -> heads.add(c.getStringCellValue()));
        // The template's property head must contain the display name of trigger_second, the head
        // that import looks for.
        assertTrue(heads.contains(model("iiot_thing_property").getModel().getProperty("trigger_second").getDisplayName()), heads::toString);
    }

    @Test
    void modelImportCreatesRecordsAndReportsBadRow() throws Exception {
        String category = unique("xc");
        // The category is created first because the model rows refer to it by name.
        model("iiot_category").create(Map.of("name", category));
        String name = unique("xls_in_");
        String file = unique("models_") + ".xlsx";
        // The first model row and the property row are valid. The second model row has a model
        // type the import rejects, which gives the expected tally of two succeeded and one failed.
        String fileId = upload(file, Map.of(
                "模型信息", List.of(List.of("模型类型", "模型名称", "继承于", "分类", "工况基准时间设置", "工况生产时间最小单位（秒/毫秒）", "离线监测周期（秒）"),
                        List.of("设备", name, "device_model", category, "默认为入云时间", "毫秒", "300"),
                        List.of("某类型", unique("xls_bad_"), "device_model", category, "默认为入云时间", "毫秒", "300")),
                "属性", List.of(List.of("所属模型名称", "属性名称", "属性ID", "数据类型", "读写操作设置", "属性值来源", "历史数据保存方式"),
                        List.of(name, "压力", "press", "Double", "只读", "直接变量", "上报保存"))));
        String answer = model("iiot_thing_model").call("excelImport", fileId);
        assertTrue(answer.contains("成功2条，失败1条"), answer);
        String modelId = model("iiot_thing_model").find(Filter.equal("name", name), 1, 0, "").getId();
        // The base time option chosen in the row is expected to be stored as report_time_config
        // "2".
        assertEquals("2", model("iiot_thing_model").browse(modelId).getStr("report_time_config"));
        assertEquals(1L, model("iiot_thing_property").count(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "press"))));
        assertTrue(importError(file).contains("模型类型不正确"));
    }

    @Test
    void modelWorkbookExportedImportsAgain() throws Exception {
        String category = model("iiot_category").create(Map.of("name", unique("xc"))).getId();
        String modelId = ThingEngine.deviceModelWithTag(unique("xls_rt_"));
        // The category is given as a list of lists, so the export has a category to write and the
        // import has one to read back.
        model("iiot_thing_model").browse(modelId).update(Map.of("category", List.of(List.of(category))));
        XSSFWorkbook book = rpcWorkbook("iiot_thing_model", "excelExport", Map.of("filter", List.of(List.of("id", "=", modelId))));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        book.write(xlsx);
        String file = unique("again_") + ".xlsx";
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx.toByteArray()), file, "apps");
        // An empty answer means nothing failed; on failure, the message supplier reads the
        // recorded import error.
        String answer = model("iiot_thing_model").call("excelImport", (String) stored.get("key"));
        assertEquals("", answer, () -> importError(file));
    }

    @Test
    void propertyImportCreatesRecordsAndReportsBadRow() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("xls_p_"));
        String file = unique("props_") + ".xlsx";
        String fileId = upload(file, Map.of("属性", List.of(
                List.of("属性名称", "属性ID", "数据类型", "读写操作设置", "属性值来源", "线性关系", "历史数据保存方式"),
                List.of("流量", "flow", "Double", "只读", "直接变量", "无", "上报保存"),
                List.of("无类型", "notype", "", "只读", "直接变量", "无", "上报保存"))));
        // The property import takes the target model id as a second argument. The second row has
        // an empty data type and is expected to be the one failure.
        String answer = model("iiot_thing_property").call("excelImport", fileId, modelId);
        assertTrue(answer.contains("成功1条，失败1条"), answer);
        assertEquals(1L, model("iiot_thing_property").count(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "flow"))));
        assertTrue(importError(file).contains("【数据类型】不能为空"));
    }

    @Test
    void entityImportRefusedWithoutKeyAndExportOfPlacedRows() throws Exception {
        String modelName = unique("xls_e_");
        String modelId = ThingEngine.deviceModelWithTag(modelName);
        String project = unique("xp");
        model("iiot_project").create(Map.of("name", project));
        String file = unique("ents_") + ".xlsx";
        // The entity sheet has no secret key column, and the recorded error is expected to name
        // thing.tag_secret_key.
        String fileId = upload(file, Map.of("物实体", List.of(
                List.of("实体名称", "实体类型", "物模型", "物标识", "所属项目", "连接方式"),
                List.of(unique("dev_"), "设备", modelName, unique("mk"), project, "直接连接"))));
        model("iiot_thing_entity").call("excelImport", fileId);
        assertTrue(importError(file).contains("thing.tag_secret_key"));

        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        XSSFWorkbook book = rpcWorkbook("iiot_thing_entity", "excelExport", Map.of("filter", List.of(List.of("id", "=", entityId))));
        assertEquals(List.of(entityId), column(book.getSheet("物实体"), "实体ID"));
        assertEquals(List.of(modelName), column(book.getSheet("物实体"), "物模型"));
    }

    @Test
    void orderImportCreatesOrdersWithTheirProgramsAndExport() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("xls_o_"));
        String orderId = unique("o");
        String file = unique("orders_") + ".xlsx";
        // The first row writes temp with 20.5. The second row has an empty name and is expected to
        // fail.
        String fileId = upload(file, Map.of("指令", List.of(
                List.of("指令名称", "指令ID", "命令超时时间（秒）", "指令类型", "受控属性"),
                List.of("写温度", orderId, "15", "属性点写值", "temp:20.5"),
                List.of("", unique("o"), "15", "标准指令", ""))));
        String answer = model("iiot_thing_order").call("excelImport", fileId, modelId);
        assertTrue(answer.contains("成功1条，失败1条"), answer);
        assertTrue(importError(file).contains("【指令名称】内容不能为空"));
        RecordSet order = model("iiot_thing_order").find(Filter.equal("model_id", modelId).and(Filter.equal("order_id", orderId)), 1, 0, "");
        assertTrue(String.valueOf(order.get("property_map")).contains("20.5"));
        // Each imported order is expected to get a program record, referenced by program_id.
        assertTrue(model("iiot_program_user_program").browse(order.getStr("program_id")).exists(), "the order's program");

        XSSFWorkbook book = rpcWorkbook("iiot_thing_order", "excelExport", Map.of("filter", List.of(List.of("model_id", "=", modelId))));
        assertEquals(List.of("属性点写值"), column(book.getSheet("指令"), "指令类型"));
    }

    /** Writes a workbook (sheet name: head row, then rows) and stores it as the front end's upload does. */
    private static String upload(String file, Map<String, List<List<String>>> sheets) {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // The writer must be closed before the bytes are read, because closing finishes the
        // workbook; try-with-resources does this.
        try (ExcelWriter writer = EasyExcel.write(xlsx).build()) {
            int i = 0;
            for (Map.Entry<String, List<List<String>>> s : sheets.entrySet()) {
                List<List<String>> head = new ArrayList<>();
                // EasyExcel takes the head as one list per column, each holding that column's head
                // rows, so each title is wrapped in a single-element list.
                s.getValue().get(0).forEach(h -> head.add(Collections.singletonList(h)));
                writer.write(s.getValue().subList(1, s.getValue().size()), EasyExcel.writerSheet(i++, s.getKey()).head(head).build());
            }
        }
        // putObject returns a map whose key entry is the file id the import services take.
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx.toByteArray()), file, "apps");
        return (String) stored.get("key");
    }

    private static String importError(String file) {
        // Reads the error text of the first import error recorded for this file name.
        return model("iiot_import_error").find(Filter.equal("import_file_name", file), 1, 0, "").getStr("error_data");
    }

    /** The text cells under a head, row by row. */
    private static List<String> column(Sheet sheet, String head) {
        Row h = sheet.getRow(0);
        // getLastCellNum is one past the last cell index, so the loop reaches every head cell.
        for (int i = 0; i < h.getLastCellNum(); i++) {
            if (head.equals(h.getCell(i).getStringCellValue())) {
                List<String> cells = new ArrayList<>();
                // getLastRowNum is the last row index, so the loop runs inclusive. A blank row or
                // cell throws NullPointerException, and a non-text cell fails getStringCellValue.
                for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                    cells.add(sheet.getRow(r).getCell(i).getStringCellValue());
                }
                return cells;
            }
        }
        throw new AssertionError("no column " + head);
    }

    /** Calls the service through the JSON-RPC endpoint; the export writes the workbook as its answer. */
    private static XSSFWorkbook rpcWorkbook(String model, String service, Map<String, Object> args) throws Exception {
        // startHttp returns the port, and this helper calls it on every request.
        int port = ThingEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_thing", "model", model, "service", service, "args", args, "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // A file answer carries Content-disposition, and an error answer does not. The body text
        // becomes the failure message, so a service error is visible.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
    }
}
