package com.lanrilor.iiot.apps.factory;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Job 5: Excel export, template and import of factory entity properties (files through
 * meta_attachment on an in-process S3 server), and the programming metadata of factory entities.
 */
class FactoryExcelAndProgramTest {
    /**
     * The three settings the file store reads, both as system properties and as keys of the cached
     * configuration hash in Redis; each test clears them from both.
     */
    private static final List<String> FILE_STORE = List.of("minio.endpoint", "minio.accessKey", "minio.secretKey");

    /**
     * The credentials are the ones the MinIO client below signs with; AWS_V2_OR_V4 accepts either
     * signature version.
     */
    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    static String lineModelId;
    static String lineId;
    static String cellId;

    /** A production line with one cell under it; the line model has a logical variable. */
    @BeforeAll
    static void lineWithCell() throws Exception {
        FactoryJobsTest.boot();
        lineModelId = FactoryJobsTest.factoryModel(unique("f_line_"), "factory_model");
        FactoryJobsTest.virtualTag(lineModelId, "ready", "就绪", "Integer", "2", null, null);
        ThingEngine.saveModel(lineModelId);
        lineId = FactoryJobsTest.factoryEntity(lineModelId, unique("line_"), null);
        String cellModelId = FactoryJobsTest.factoryModel(unique("f_cell_"), "factory_model");
        cellId = FactoryJobsTest.factoryEntity(cellModelId, unique("cell_"), lineId);
    }

    /** The file store (MinIO client) pointed at the in-process S3 server; base caches the settings in Redis. */
    @BeforeEach
    void fileStore() {
        // Drops any cached file-store settings, so the next read takes the system properties set
        // below instead of an endpoint cached by an earlier run.
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        System.setProperty("minio.endpoint", S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // The "apps" bucket must exist before any putObject call, because every upload in this
        // class stores into it.
        com.lanrilor.snest.engine.utils.MinioTemplate.getInstance(new com.lanrilor.snest.engine.utils.OssProperties(
                S3.getUri().toString(), S3.getAccessKey(), S3.getSecretKey(), "apps")).makeBucket("apps");
    }

    @AfterEach
    void forgetFileStore() {
        model("redis_utils").call("hdel", "iiot:system_configuration:map", FILE_STORE);
        FILE_STORE.forEach(System::clearProperty);
    }

    @Test
    void propertyExportAndTemplate() throws Exception {
        // The filter is a list of [field, operator, value] triples, so the export holds only the
        // line model's properties: just "ready" from the setup, whose source is shown as "逻辑变量"
        // because it was created with source "2".
        XSSFWorkbook book = rpcWorkbook("excelExportExt", Map.of("filter", List.of(List.of("model_id", "=", lineModelId))));
        assertEquals(List.of("ready"), column(book.getSheet("属性"), "属性ID"));
        assertEquals(List.of("逻辑变量"), column(book.getSheet("属性"), "属性值来源"));

        // Only the presence of these heads is checked, not their order or any other columns.
        book = rpcWorkbook("downLoadTemplateExt", Map.of());
        Row head = book.getSheet("属性").getRow(0);
        List<String> heads = new ArrayList<>();
        head.forEach(c -> heads.add(c.getStringCellValue()));
        assertTrue(heads.containsAll(List.of("属性名称", "属性ID", "透传实体节点ID", "透传属性ID", "周期间隔（秒）")), heads.toString());
    }

    @Test
    void propertyImportStaysBehindTheLicenceCheckAndReportsEachRow() throws Exception {
        // The name is unique because the error record is looked up by import_file_name.
        String file = unique("fprops_") + ".xlsx";
        String fileId = upload(file, List.of(
                List.of("属性名称", "属性ID", "数据类型", "读写操作设置", "属性值来源", "历史数据保存方式"),
                List.of("节拍", "takt", "Integer", "只读", "逻辑变量", "上报保存"),
                List.of("无类型", "notype", "", "只读", "逻辑变量", "上报保存")));
        // Both rows fail: "失败2条" counts failed rows, and no property is created.
        String answer = model("iiot_thing_property").call("excelImportExt", fileId, lineModelId);
        assertTrue(answer.contains("失败2条"), answer);
        // A failed licence check writes nothing, so "takt" does not exist afterwards.
        assertEquals(0L, model("iiot_thing_property").count(Filter.equal("model_id", lineModelId).and(Filter.equal("custom_property_id", "takt"))));
        // One error record holds the messages of both rows: the licence failure and the missing
        // data type.
        RecordSet error = model("iiot_import_error").find(Filter.equal("import_file_name", file), 1, 0, "");
        assertEquals("iiot_factory_thing_property", error.getStr("source"));
        assertTrue(error.getStr("error_data").contains("thing.tag_secret_key"), error.getStr("error_data"));
        assertTrue(error.getStr("error_data").contains("数据类型"), error.getStr("error_data"));

        // the error file: the rows with the comments and drop-downs of the factory property sheet
        XSSFWorkbook book = rpc("iiot_import_error", "download", Map.of("ids", List.of(error.getId())));
        // getLastRowNum is zero-based, so 2 means the head row plus the two rows in error.
        assertEquals(2, book.getSheet("属性").getLastRowNum());
    }

    @Test
    void theExportedPassThroughRowIsImportedAgain() throws Exception {
        // The device model made here has a "temp" property, which the shop property passes
        // through.
        String deviceModelId = ThingEngine.deviceModelWithTag(unique("f_dev_"));
        String deviceId = FactoryJobsTest.deviceEntity(deviceModelId, unique("dev_"));
        String tempId = model("iiot_thing_property").find(Filter.equal("model_id", deviceModelId).and(Filter.equal("custom_property_id", "temp")), 1, 0, "").getId();
        String shopModelId = FactoryJobsTest.factoryModel(unique("f_shop_"), "factory_model");
        FactoryJobsTest.virtualTag(shopModelId, "shop_temp", "车间温度", "Double", "1", deviceId, tempId);
        ThingEngine.saveModel(shopModelId);
        FactoryJobsTest.deploy(FactoryJobsTest.factoryEntity(shopModelId, unique("shop_"), null), deviceId);

        XSSFWorkbook book = rpcWorkbook("excelExportExt", Map.of("filter", List.of(List.of("model_id", "=", shopModelId))));
        // The export shows the source property's custom id ("temp"), not the record id stored in
        // passthrough_property_id.
        assertEquals(List.of("temp"), column(book.getSheet("属性"), "透传属性ID"));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        book.write(xlsx);
        // The exported bytes are stored unchanged, so the import has to map "temp" back to its
        // record id.
        String fileId = (String) model("meta_attachment").<Map<String, Object>>call("putObject", new ByteArrayInputStream(xlsx.toByteArray()), unique("fexport_") + ".xlsx", "apps").get("key");
        String answer = model("iiot_thing_property").call("excelImportExt", fileId, shopModelId);
        assertEquals("", answer, "the row of the export updates the property");
        // Reading back tempId proves the import resolved "temp" through the device to the record
        // id.
        assertEquals(tempId, model("iiot_thing_property").find(Filter.equal("model_id", shopModelId).and(Filter.equal("custom_property_id", "shop_temp")), 1, 0, "")
                .getStr("passthrough_property_id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void programmingMetadataOfAFactoryEntity() {
        // A child's id is "parentId_childId", not the bare entity id.
        List<Map<String, Object>> children = (List<Map<String, Object>>) model("iiot_thing_model").call("getFactoryChild", lineId);
        assertEquals(1, children.size(), children.toString());
        assertEquals(lineId + "_" + cellId, children.get(0).get("id"));

        // The cast picks the overload that takes a Filter. The JSON round trip turns whatever
        // object comes back into plain maps and lists.
        Object config = model("iiot_thing_model").call("getProgramConfig", lineModelId, lineId, (Filter) null);
        Map<String, Object> json = JSON.parseObject(JSON.toJSONString(config));
        assertNotNull(json.get("models"), json.toString());
        List<Map<String, Object>> factoryChild = (List<Map<String, Object>>) json.get("factoryChild");
        assertEquals(lineId + "_" + cellId, factoryChild.get(0).get("id"));
    }

    /** Writes a one-sheet workbook ("属性": head row, then rows) and stores it as the front end's upload does. */
    private static String upload(String file, List<List<String>> rows) {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        // Closing the writer finishes the workbook; the bytes in xlsx are complete only after the
        // try block ends.
        try (ExcelWriter writer = EasyExcel.write(xlsx).build()) {
            List<List<String>> head = new ArrayList<>();
            // EasyExcel takes each head as a list of levels, so each head cell becomes a
            // one-element list.
            rows.get(0).forEach(h -> head.add(Collections.singletonList(h)));
            // rows.get(0) is the head row, so rows must hold at least one list; the remaining
            // lists become data rows.
            writer.write(rows.subList(1, rows.size()), EasyExcel.writerSheet(0, "属性").head(head).build());
        }
        Map<String, Object> stored = model("meta_attachment").call("putObject", new ByteArrayInputStream(xlsx.toByteArray()), file, "apps");
        return (String) stored.get("key");
    }

    /** The text cells under a head, row by row. */
    private static List<String> column(Sheet sheet, String head) {
        Row h = sheet.getRow(0);
        // getLastCellNum is one past the last cell index, hence "<".
        for (int i = 0; i < h.getLastCellNum(); i++) {
            if (head.equals(h.getCell(i).getStringCellValue())) {
                List<String> cells = new ArrayList<>();
                // getLastRowNum is the last index itself, hence "<=". A missing row or cell throws
                // NullPointerException, and a non-text cell throws IllegalStateException.
                for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                    cells.add(sheet.getRow(r).getCell(i).getStringCellValue());
                }
                return cells;
            }
        }
        throw new AssertionError("no column " + head);
    }

    private static XSSFWorkbook rpcWorkbook(String service, Map<String, Object> args) throws Exception {
        return rpc("iiot_thing_property", service, args);
    }

    /** Calls the service through the JSON-RPC endpoint; the export writes the workbook as its answer. */
    private static XSSFWorkbook rpc(String model, String service, Map<String, Object> args) throws Exception {
        int port = ThingEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params",
                Map.of("app", "iiot_factory", "model", model, "service", service, "args", args, "context", Map.of(), "tag", "master")));
        // The request goes through HTTP because the service writes the file to the response rather
        // than returning it.
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // A file answer carries Content-disposition (header names are case-insensitive). Without
        // it, the body is an error text and becomes the failure message.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
    }
}
