package com.lanrilor.iiot.apps.aggregation;

import static com.lanrilor.iiot.apps.aggregation.AggEngine.map;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Destination stores: the rule's tables are made in the chosen store and a run's results are written
 * there (through the rule engine's store, as a run does). PostgreSQL, InfluxDB and the TDengine
 * stand-in run here; Oracle and GaussDB have no server, so only what runs without one is tried.
 */
class AggregationTargetsTest {
    static final String PG = System.getProperty("postgresql.url", "jdbc:postgresql://127.0.0.1:5432/iiot") + "?currentSchema=iiot_aggregation";
    private static TDengineStandIn td;

    @BeforeAll
    static void boot() throws Exception {
        AggEngine.boot();
        td = TDengineStandIn.start(0);
    }

    @AfterAll
    static void stop() throws Exception {
        td.close();
    }

    /** Writes one result row, of the current minute's window, the way a run does. */
    static void store(RecordSet rule, String entityId, double value) {
        store(rule, entityId, value, (System.currentTimeMillis() / 60000) * 60000);
    }

    /** Writes the result row of the window ending at t the way a run does. */
    static void store(RecordSet rule, String entityId, double value, long t) {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(map("entity_id", entityId, "custom_property_id", "temp_avg", "value", value, "time", t,
                "start_time", t - 60000, "end_time", t));
        assertTrue((Boolean) model("iiot_ruleengine").call("store", rule.getStr("rule_engine_id"), rows));
    }

    @Test
    void aPostgresqlTargetGetsItsTableAndResults() throws Exception {
        Map<String, Object> dest = map("dest_source", "other", "dest_data_type", "postgresql", "dest_postgresql_connect_type", "jdbc",
                "dest_postgresql_url", PG, "dest_postgresql_username", "iiot", "dest_postgresql_password", "iiot");
        Map<String, Object> tried = model("iiot_aggregation_rule").call("testConnection", dest);
        assertEquals(Boolean.TRUE, tried.get("result"), String.valueOf(tried));

        String name = ThingEngine.unique("pg");
        String id = AggEngine.create(AggEngine.sequenceRule(name, dest));
        String table = "iiot_" + name.toLowerCase();
        String entityId = AggEngine.entity();
        Object made = ThingEngine.await(() -> count(table) >= 0 ? true : null, 10000);
        assertNotNull(made, "the table is made in PostgreSQL");
        store(model("iiot_aggregation_rule").browse(id), entityId, 7.5);
        assertEquals(1, count(table));
        // a row the target refuses is answered as not stored
        assertFalse((Boolean) model("iiot_ruleengine").call("store", model("iiot_aggregation_rule").browse(id).getStr("rule_engine_id"),
                new ArrayList<>(List.of(map("entity_id", entityId, "custom_property_id", "temp_avg", "no_such_column", 1, "time", System.currentTimeMillis())))));
        AggEngine.delete(id);
    }

    private static int count(String table) {
        try (Connection c = DriverManager.getConnection(PG, "iiot", "iiot"); ResultSet r = c.createStatement().executeQuery("SELECT COUNT(*) FROM iiot_aggregation." + table)) {
            r.next();
            return r.getInt(1);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void anInfluxdbTargetGetsItsResults() throws Exception {
        // the data source as dbmanagement keeps it: the database in the URL's path too
        AggEngine.dbConfig("iiot_influxdb", map("url", AggEngine.INFLUX + "/iiot_aggregation", "database", "iiot_aggregation", "username", "iiot", "password", "iiot"));
        assertTrue(model("iiot_aggregation_rule").<List<String>>call("searchDestDataSource").containsAll(Arrays.asList("mysql", "influxdb", "other")));
        String name = ThingEngine.unique("ix");
        String id = AggEngine.create(AggEngine.sequenceRule(name, map("dest_source", "influxdb")));
        String entityId = AggEngine.entity();
        Thread.sleep(1000);
        store(model("iiot_aggregation_rule").browse(id), entityId, 3.25);
        String body = AggEngine.influx("SELECT * FROM iiot_" + name.toLowerCase());
        assertTrue(body.contains(entityId) && body.contains("3.25"), body);

        // three earlier windows (temp_avg 10, 20, 30) read back by a script's agg_* functions
        RecordSet rule = model("iiot_aggregation_rule").browse(id);
        long t0 = (System.currentTimeMillis() / 60000 - 10) * 60000;
        for (int i = 0; i < 3; i++) {
            store(rule, entityId, 10.0 * (i + 1), t0 + i * 60000);
        }
        assertStatistics(rule.getStr("aggregation_rule_id"), entityId, t0);
        AggEngine.delete(id);
    }

    @Test
    void aSearchOfAggregatedDataByEntityIdsGivesOnlyTheirRows() throws Exception {
        AggEngine.dbConfig("iiot_influxdb", map("url", AggEngine.INFLUX + "/iiot_aggregation", "database", "iiot_aggregation", "username", "iiot", "password", "iiot"));
        String id = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("ie"), map("dest_source", "influxdb")));
        RecordSet rule = model("iiot_aggregation_rule").browse(id);
        List<String> entityIds = Arrays.asList(AggEngine.entity(), AggEngine.entity(), AggEngine.entity());
        Thread.sleep(1000);
        for (int i = 0; i < 3; i++) {
            store(rule, entityIds.get(i), i + 1.0);
        }
        Filter filter = Filter.equal("aggregation_rule_id", rule.getStr("aggregation_rule_id")).and(Filter.equal("model_id", AggEngine.modelId()))
                .and(Filter.in("entityId", new ArrayList<>(entityIds.subList(0, 2))));
        List<Map<String, Object>> rows = model("iiot_aggregation_history").call("searchAggData", filter, new ArrayList<>(Collections.singletonList("*")), 100, 0, null);
        assertEquals(entityIds.subList(0, 2), rows.stream().map(r -> (String) r.get("entity_id")).sorted(java.util.Comparator.comparing(entityIds::indexOf)).collect(Collectors.toList()));
        AggEngine.delete(id);
    }

    /**
     * A script's statistics of a rule's results 10, 20, 30 from t0: spread, median, variance and standard
     * deviation (population, as the stores' own raw-data functions give them).
     */
    private static void assertStatistics(String ruleId, String entityId, long t0) {
        String args = String.format("('%s_%s', ['%s'], ['temp_avg'], %dL, %dL)[0].value", AggEngine.modelId(), ruleId, entityId, t0, t0 + 180000);
        List<Number> stats = model("iiot_program_script_processor").call("testScript", "[iiot.sys.agg_spread" + args + ", iiot.sys.agg_middle" + args
                + ", iiot.sys.agg_variance" + args + ", iiot.sys.agg_standard" + args + "]", new HashMap<>());
        double[] expected = {20.0, 20.0, 200.0 / 3, Math.sqrt(200.0 / 3)};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], stats.get(i).doubleValue(), 1e-9, String.valueOf(stats));
        }
    }

    /** The TDengine stand-in, with a database of its own, as the system TDengine store (the destination "tdengine"). */
    private static String tdengineTarget() throws Exception {
        String db = "iiot_agg_" + ThingEngine.unique("").toLowerCase();
        AggEngine.setConfig("tdstore_proxy_url_is_enable", "true");
        AggEngine.setConfig("tdstore_proxy_url", "http://127.0.0.1:" + td.port());
        AggEngine.dbConfig("iiot_tdengine", map("connect_type", "jdbc", "url", "jdbc:TAOS-RS://127.0.0.1:" + td.port(), "database", db,
                "username", "root", "password", "taosdata", "is_sys_db", true));
        model("iiot_tdengine").call("init", map("connect_type", "jdbc", "url", "jdbc:TAOS-RS://127.0.0.1:" + td.port() + "/" + db,
                "username", "root", "password", "taosdata"));
        return db;
    }

    @Test
    void aTdengineTargetGetsItsSuperTableAndResults() throws Exception {
        String db = tdengineTarget();
        String name = ThingEngine.unique("td");
        String id = AggEngine.create(AggEngine.sequenceRule(name, map("dest_source", "tdengine")));
        String entityId = AggEngine.entity();
        Thread.sleep(1000);
        store(model("iiot_aggregation_rule").browse(id), entityId, 4.5);
        List<Map<String, Object>> rows = model("iiot_tdengine").call("query", "SELECT * FROM " + db + ".iiot_" + name.toLowerCase());
        assertEquals(1, rows.size(), String.valueOf(rows));

        AggEngine.delete(id);
        assertFalse((Boolean) model("iiot_tdengine").call("existsTable", db, "iiot_" + name.toLowerCase()), "the rule's table left with it");
    }

    @Test
    void aTdengineTargetsResultsAreListedNewestFirstCountedAndTheirStatisticsTaken() throws Exception {
        tdengineTarget();
        String id = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("tq"), map("dest_source", "tdengine")));
        RecordSet rule = model("iiot_aggregation_rule").browse(id);
        String ruleId = rule.getStr("aggregation_rule_id");
        String entityId = AggEngine.entity();
        Thread.sleep(1000);
        long t0 = (System.currentTimeMillis() / 60000 - 10) * 60000;
        for (int i = 0; i < 3; i++) {
            store(rule, entityId, 10.0 * (i + 1), t0 + i * 60000);
        }
        RecordSet history = model("iiot_aggregation_history");
        List<Map<String, Object>> rows = history.call("searchAggregationHistory", entityId, ruleId, "2020-01-01 00:00:00", "2099-01-01 00:00:00", 10, 0);
        assertEquals(Arrays.asList(30.0, 20.0, 10.0), rows.stream().map(r -> ((Number) r.get("value")).doubleValue()).collect(Collectors.toList()));
        assertEquals(3L, (long) history.<Long>call("countHistory", Filter.equal("entity_ids", entityId).and(Filter.equal("id", id))));

        assertStatistics(ruleId, entityId, t0);
        AggEngine.delete(id);
    }

    @Test
    void testSelectTimeListGivesTheSpansWhereTheRuleConditionHoldsInTdengine() throws Exception {
        String db = tdengineTarget();
        RecordSet tdStore = model("iiot_tdengine");
        for (String[] m : new String[][]{{"double", "DOUBLE"}, {"string", "BINARY(1024)"}, {"int", "BIGINT"}, {"boolean", "BOOL"}}) {
            tdStore.call("createTable", db, "device_tag_value_" + m[0], " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value "
                    + m[1] + ") TAGS (custom_property_id BINARY(128))");
        }
        String entityId = AggEngine.entity();
        long t = (System.currentTimeMillis() / 60000 - 3) * 60000;
        List<Map<String, Object>> tags = new ArrayList<>();
        List<Map<String, Object>> fields = new ArrayList<>();
        double[] temps = {10, 20, 30, 12};
        for (int i = 0; i < temps.length; i++) {
            tags.add(map("custom_property_id", entityId + "_temp"));
            fields.add(map("time", t + 1000 * (i + 1), "current_value", temps[i], "qs", "1"));
        }
        tdStore.call("batchInsert", db, "device_tag_value_double", "", tags, fields);
        Map<String, Object> rule = AggEngine.sequenceRule(ThingEngine.unique("ts"), AggEngine.mysqlStore());
        rule.put("condition_easy", new ArrayList<>(Collections.singletonList(new ArrayList<>(Arrays.asList("temp", "=",
                map("property_id", "temp", "left_symbol", ">", "lvalue", "15"))))));
        String id = AggEngine.create(rule);
        // temp > 15 from the second point (20) until the fourth (12)
        List<Map<String, Object>> spans = model("iiot_aggregation_rule").call("testSelectTimeList",
                new ArrayList<>(Collections.singletonList(entityId)), id, t, t + 60000);
        assertEquals(1, spans.size(), String.valueOf(spans));
        assertEquals(t + 2000, ((Number) spans.get(0).get("start_time")).longValue());
        assertEquals(t + 4000, ((Number) spans.get(0).get("end_time")).longValue());
        AggEngine.delete(id);
    }

    @Test
    void oracleAndGaussdbTargetsNameTheirDataModelsAndReportAnUnreachableServer() {
        RecordSet rules = model("iiot_aggregation_rule");
        assertEquals("iiot_oracle_data_model", rules.call("getDataModelName", map("dest_source", "other", "dest_data_type", "oracle")));
        assertEquals("iiot_gaussdb_data_model", rules.call("getDataModelName", "{\"dest_source\":\"gaussdb\"}"));
        Map<String, Object> oracle = rules.call("testConnection", map("dest_source", "other", "dest_data_type", "oracle",
                "dest_oracle_connect_type", "ip", "dest_oracle_ip_port", "127.0.0.1:1", "dest_oracle_sid", "XE",
                "dest_oracle_username", "u", "dest_oracle_password", "p"));
        assertEquals(Boolean.FALSE, oracle.get("result"));
        Map<String, Object> bad = Collections.emptyMap();
        assertEquals(Boolean.FALSE, rules.<Map<String, Object>>call("testConnection", bad).get("result"));
        AggregationRuleTest.assertThrowsMessage(() -> rules.call("testConnection", map("dest_source", "other", "dest_data_type", "mysql",
                "dest_mysql_connect_type", "ip", "dest_mysql_ip_port", "127.0.0.1")));
    }
}
