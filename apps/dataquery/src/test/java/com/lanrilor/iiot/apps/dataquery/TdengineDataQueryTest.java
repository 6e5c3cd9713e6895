package com.lanrilor.iiot.apps.dataquery;

import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The query console on a TDengine data source (the TDengine stand-in, started in this JVM): the
 * operator's db config of type iiot_tdengine, a database holding a device's reports.
 */
class TdengineDataQueryTest {
    private static final String TD = "iiot_tdengine_data_model";
    /**
     * The random suffix keeps the database and the config name "td <db>" distinct on every run,
     * since configs stay in the engine's database.
     */
    private static final String DB = "iiot_td_" + UUID.randomUUID().toString().substring(0, 8);
    private static final String TABLE = "device_tag_value_double";
    private static TDengineStandIn td;
    private static EngineBoot engine;
    private static String configId;

    @BeforeAll
    static void boot() throws Exception {
        td = TDengineStandIn.start(0);
        engine = EngineBoot.start();
        String url = "jdbc:TAOS-RS://127.0.0.1:" + td.port();
        Properties login = new Properties();
        login.setProperty("user", "root");
        login.setProperty("password", "taosdata");
        try (Connection c = DriverManager.getConnection(url, login); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE DATABASE " + DB);
            // A super table with one tag column. The schema check below expects that column marked
            // TAG.
            st.executeUpdate("CREATE STABLE " + DB + "." + TABLE + " (time TIMESTAMP, qs BINARY(64), current_value DOUBLE) TAGS (custom_property_id BINARY(128))");
            // Three rows for tag e1_temp, one second apart, with values 10, 20 and 30.
            // previewCount is 3, "> 10" keeps 20 and 30 (count 2), and page size 1 at offset 1
            // gives 30.0.
            st.executeUpdate("INSERT INTO " + DB + ".d1 USING " + DB + "." + TABLE + " TAGS ('e1_temp') VALUES (1700000000000, '1', 10) (1700000001000, '1', 20) (1700000002000, '1', 30)");
        }
        Map<String, Object> config = new HashMap<>();
        config.put("name", "td " + DB);
        config.put("type", "iiot_tdengine");
        config.put("connect_type", "jdbc");
        // The config's URL names the database; the query services still get the database as an
        // argument.
        config.put("url", url + "/" + DB);
        config.put("username", "root");
        config.put("password", "taosdata");
        configId = model("iiot_db_config").create(config).getId();
    }

    @AfterAll
    static void stop() throws Exception {
        td.close();
    }

    private static RecordSet model(String name) {
        Meta meta = engine.meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    @Test
    void browsePreviewQueryAndExport() throws Exception {
        RecordSet query = model("iiot_data_query");
        // Database names are listed with an empty database argument.
        assertTrue(query.<List<Object>>call("getDatabaseNames", TD, configId, "").contains(DB));
        // The pattern "device" matches only the super table; the subtable d1 is not listed.
        assertEquals(List.of(TABLE), query.call("searchTables", TD, configId, DB, null, "device", 50, 0));

        Map<String, Object> schema = query.call("getSchema", TD, configId, DB, null, TABLE);
        List<Map<String, Object>> columns = (List<Map<String, Object>>) schema.get("data");
        // Columns come sorted by name. COLUMN_KEY is "TAG" for the tag column and empty otherwise,
        // hence the trailing spaces.
        assertEquals("[current_value DOUBLE , custom_property_id VARCHAR TAG, qs VARCHAR , time TIMESTAMP ]", columns.stream()
                .map(c -> c.get("COLUMN_NAME") + " " + c.get("DATA_TYPE") + " " + c.get("COLUMN_KEY")).toList().toString());

        Map<String, Object> preview = query.call("preview", TD, configId, DB, null, TABLE, 2, 0);
        assertEquals(2, ((List<?>) preview.get("data")).size());
        assertEquals(3L, (long) query.<Long>call("previewCount", TD, configId, DB, null, TABLE));
        String sql = "select current_value from " + TABLE + " where current_value > 10";
        Map<String, Object> result = query.call("customQuery", TD, configId, DB, null, sql, 1, 1);
        assertEquals(List.of(Map.of("current_value", 30.0)), result.get("data"));
        assertEquals(2L, (long) query.<Long>call("customQueryCount", TD, DB, null, configId, sql));

        Map<String, Object> args = new HashMap<>();
        args.put("dbModelName", TD);
        args.put("dbConfigId", configId);
        args.put("database", DB);
        args.put("sql", sql);
        args.put("requestId", "td1");
        String body = "{\"id\":1,\"jsonrpc\":\"2.0\",\"method\":\"service\",\"params\":{\"app\":\"iiot_dataquery\",\"model\":\"iiot_data_query\","
                + "\"service\":\"exportToExcel\",\"args\":" + com.alibaba.fastjson.JSON.toJSONString(args) + ",\"context\":{},\"tag\":\"master\"}}";
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + engine.startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // On failure the message shows the body as text, which holds the error answer instead of a
        // workbook.
        assertEquals("PK", new String(answer.body(), 0, 2), new String(answer.body()));
    }
}
