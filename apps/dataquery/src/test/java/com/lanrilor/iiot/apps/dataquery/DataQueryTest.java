package com.lanrilor.iiot.apps.dataquery;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The query console through the engine, delegating to the MySQL store on the engine's own database
 * (the built-in store configuration that mysqlstore's start keeps).
 */
class DataQueryTest {
    /**
     * Name of the MySQL store model, passed as the first argument of every query service.
     */
    private static final String MYSQL = "iiot_mysql_data_model";
    private static EngineBoot engine;
    private static String configId;
    private static String database;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
        // The built-in store config: type iiot_mysql with is_sys_db set. get(0) below fails the
        // setup when there is none.
        List<Map<String, Object>> configs = model("iiot_db_config").search(Filter.AND(Filter.equal("type", "iiot_mysql"), Filter.equal("is_sys_db", true)),
                Arrays.asList("id", "database"), 1, 0, null);
        configId = (String) configs.get(0).get("id");
        // the engine's own database (the one -Durl names, when given), browsed through the built-in store's connection
        String url = System.getProperty("url");
        database = url == null ? (String) configs.get(0).get("database") : url.replaceAll("^.*/([^/?]+).*$", "$1");
    }

    private static RecordSet model(String name) {
        Meta meta = engine.meta();
        // The meta is put on the context before each lookup, so calls on the returned model run
        // against this engine.
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    @Test
    void browsePreviewAndQuery() {
        RecordSet query = model("iiot_data_query");
        // Argument order for the query services: store model, config id, database, schema (null
        // for MySQL), then the table or SQL and paging.
        List<Object> names = query.call("getDatabaseNames", MYSQL, configId, database);
        assertTrue(names.toString().contains(database), names.toString());
        List<Map<String, Object>> tables = query.call("searchTables", MYSQL, configId, database, null, "iiot_system_configuration", 10, 0);
        assertFalse(tables.isEmpty());

        Map<String, Object> schema = query.call("getSchema", MYSQL, configId, database, null, "iiot_system_configuration");
        List<Map<String, Object>> columns = (List<Map<String, Object>>) schema.get("data");
        assertTrue(columns.stream().anyMatch(c -> "key".equals(c.get("column_name"))), columns.toString());

        Map<String, Object> preview = query.call("preview", MYSQL, configId, database, null, "iiot_system_configuration", 5, 0);
        assertTrue(((Map<String, Object>) preview.get("fields")).containsKey("key"));
        long total = query.call("previewCount", MYSQL, configId, database, null, "iiot_system_configuration");
        assertTrue(total > 0);

        String sql = "select `key`, `value` from iiot_system_configuration";
        Map<String, Object> result = query.call("customQuery", MYSQL, configId, database, null, sql, 2, 0);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.get("data");
        // The page size is 2, so a table with fewer rows gives fewer rows back.
        assertEquals(Math.min(2, total), rows.size());
        // The field names are sorted before comparing, so the order of the fields map does not
        // matter.
        assertEquals(Arrays.asList("key", "value"), Arrays.asList(((Map<String, Object>) result.get("fields")).keySet().stream().sorted().toArray()));
        // customQueryCount takes the database before the config id, unlike the other services.
        assertEquals(total, (long) (Long) query.call("customQueryCount", MYSQL, database, null, configId, sql));
    }

    @Test
    void exportToExcelThroughTheEndpoint() throws Exception {
        int port = engine.startHttp();
        Map<String, Object> args = new HashMap<>();
        args.put("dbModelName", MYSQL);
        args.put("dbConfigId", configId);
        args.put("database", database);
        // An explicit null. WriteMapNullValue below keeps the key in the JSON, where fastjson
        // would otherwise drop it.
        args.put("databaseSchemaName", null);
        args.put("sql", "select `key` from iiot_system_configuration");
        args.put("requestId", "r1");
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_dataquery\",\"model\":\"iiot_data_query\","
                + "\"service\":\"exportToExcel\",\"args\":" + com.alibaba.fastjson.JSON.toJSONString(args, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue)
                + ",\"context\":{},\"tag\":\"master\"}}";
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        // An xlsx file is a zip archive, so a workbook body starts with the zip signature "PK".
        assertEquals("PK", new String(answer.body(), 0, 2));
        // no row limit was passed, so no message is left for the request
        assertNull(model("iiot_data_query").call("getExportToExcelMsg", "r1"));
    }
}
