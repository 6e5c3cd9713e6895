package com.lanrilor.iiot.apps.aggregation;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine booted once for the module's tests the way the start boots it (thing's test engine),
 * InfluxDB as the default time-series store, and the inputs the tests make: a device model with
 * tags "temp" (Double) and "note" (String), its entities and their reports.
 */
final class AggEngine {
    static final String INFLUX = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    private static String modelId;

    private AggEngine() {
    }

    static synchronized void boot() throws Exception {
        ThingEngine.engine();
        if (modelId != null) {
            return;
        }
        // the module's own history database starts empty, so a backfill walks back only over this run's points
        influx("DROP DATABASE iiot_aggregation");
        model("iiot_influxdb").call("init", map("connect_type", "http", "url", INFLUX + "/iiot_aggregation", "username", "", "password", ""));
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ag_"));
    }

    static String modelId() {
        return modelId;
    }

    /** An enabled entity of the model, online (the aggregation runs skip offline entities). */
    static String entity() {
        String id = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        ThingEngine.sql("UPDATE iiot_thing_entity SET sie_online = '1' WHERE id = ?", id);
        return id;
    }

    /**
     * A point of the entity's Double tag in the time-series history, in the form thing's history
     * writer stores it (measurement device_tag_value_double, tag custom_property_id = entity_tag).
     */
    static void history(String entityId, String tag, long ts, double value) throws Exception {
        String line = "device_tag_value_double,custom_property_id=" + entityId + "_" + tag + " current_value=" + value
                + ",qs=1i,ts=" + ts + "i,cloud_ts=" + ts + "i " + ts;
        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(INFLUX + "/write?db=iiot_aggregation&precision=ms"))
                .POST(java.net.http.HttpRequest.BodyPublishers.ofString(line)).build();
        int code = java.net.http.HttpClient.newHttpClient().send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).statusCode();
        if (code != 204) {
            throw new IllegalStateException("influx write " + code);
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A sequence rule of the model: avg of "temp" every minute into the given store. */
    static Map<String, Object> sequenceRule(String name, Map<String, Object> destStore) {
        Map<String, Object> r = map("name", name, "model_id", modelId, "agg_mode", "sequence", "agg_status", false,
                "agg_data_type", "Double", "agg_dest_table", name.toLowerCase(), "is_enable", "1", "auto_exec", true,
                "history_database_exec", false);
        r.put("agg_strategy_sequence", new ArrayList<>(Collections.singletonList(
                map("type", "property", "property", "temp", "function", "avg", "agg_property_name", "temp_avg"))));
        r.put("exec_strategy", map("exec_time_rule", "frequency", "exec_time_frequency", "1m"));
        r.put("dest_store", destStore);
        return r;
    }

    /** A MySQL destination ("other"): the database the engine's tables are in. */
    static Map<String, Object> mysqlStore() throws Exception {
        String url;
        try (java.sql.Connection c = ThingEngine.connection()) {
            url = c.getMetaData().getURL();
        }
        return map("dest_source", "other", "dest_data_type", "mysql", "dest_mysql_connect_type", "jdbc",
                "dest_mysql_url", url, "dest_mysql_username", "iiot", "dest_mysql_password", "iiot");
    }

    static String create(Map<String, Object> rule) {
        rule = new HashMap<>(rule);
        RecordSet created = model("iiot_aggregation_rule").call("create", new ArrayList<>(Arrays.asList(rule)));
        return created.getId();
    }

    /** The operator's data-source row of a store type (dbmanagement's iiot_db_config), the only one of its type. */
    static void dbConfig(String type, Map<String, Object> values) {
        ThingEngine.sql("DELETE FROM iiot_db_config WHERE type = ?", type);
        ThingEngine.sql("INSERT INTO iiot_db_config (id, name, type, connect_type, url, `database`, username, password, is_sys_db, is_delete, create_date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, 0, NOW(3))", ThingEngine.unique("db"), ThingEngine.unique(type), type,
                values.getOrDefault("connect_type", "http"), values.get("url"), values.get("database"), values.get("username"), values.get("password"));
    }

    /** Sets a system configuration value the way an administrator does. */
    static void setConfig(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        List<Map<String, Object>> rows = config.search(com.lanrilor.snest.engine.rule.Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "");
        if (rows.isEmpty()) {
            config.create(map("category", "tdstore", "key", key, "value", value, "description", key));
        } else {
            config.browse((String) rows.get(0).get("id")).call("update", map("value", value));
        }
        config.call("setByKey", key, value);
    }

    /** An InfluxQL query on the module's InfluxDB database; the answer's text. */
    static String influx(String query) throws Exception {
        String q = java.net.URLEncoder.encode(query, "UTF-8");
        java.net.http.HttpRequest req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(INFLUX + "/query?db=iiot_aggregation&q=" + q)).build();
        return java.net.http.HttpClient.newHttpClient().send(req, java.net.http.HttpResponse.BodyHandlers.ofString()).body();
    }

    static boolean delete(String id) {
        return model("iiot_aggregation_rule").browse(id).call("delete");
    }

    /** Waits until the table is in the engine's database. */
    static Object awaitTable(String table) throws InterruptedException {
        return ThingEngine.await(() -> ThingEngine.query("SELECT COUNT(*) n FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = ?",
                table).get(0).get("n").toString().equals("1") ? true : null, 10000);
    }
}
