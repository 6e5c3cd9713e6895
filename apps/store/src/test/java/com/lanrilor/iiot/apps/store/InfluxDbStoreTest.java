package com.lanrilor.iiot.apps.store;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The InfluxDB jobs (iiot_influxdb, iiot_influxdb_store) through the engine, on the InfluxDB 1.x
 * server at influxdb.url (default http://127.0.0.1:8086), each run in a database of its own.
 */
class InfluxDbStoreTest {
    private static final String URL = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String DB = "iiot_t_" + RUN;
    private static final String MEASUREMENT = "device_tag_value_double";
    private static final long T0 = 1_700_000_000_000L;
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
        store().call("init", map("connect_type", "http", "url", URL + "/" + DB, "username", "", "password", ""));
        store().call("insert", DB, MEASUREMENT, "", Collections.singletonMap("custom_property_id", "e1_p1"),
                map("current_value", 1.5, "qs", "good", "ts", T0), T0, TimeUnit.MILLISECONDS);
        store().call("batchInsert", DB, MEASUREMENT, "",
                Arrays.asList(Collections.singletonMap("custom_property_id", "e1_p1"), Collections.singletonMap("custom_property_id", "e1_p1")),
                Arrays.asList(map("current_value", 2.5, "qs", "good", "ts", T0 + 1000, "time", T0 + 1000),
                        map("current_value", 5.0, "qs", "good", "ts", T0 + 2000, "time", T0 + 2000)));
    }

    @AfterAll
    static void dropDatabase() {
        store().call("deleteDB", DB);
    }

    private static RecordSet model(String name) {
        Meta meta = engine.meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    private static RecordSet store() {
        return model("iiot_influxdb");
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static double number(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).doubleValue();
    }

    @Test
    void initCreatesTheDatabaseAndTheConnectionAnswers() {
        assertTrue((Boolean) store().call("existsDB", DB));
        assertTrue((Boolean) store().call("ping"));
        Tuple<Boolean, String> ok = store().call("testConnection", map("connect_type", "ip", "ip", "127.0.0.1",
                "port", Integer.parseInt(URL.replaceAll(".*:(\\d+).*", "$1")), "database", DB));
        assertTrue(ok.getItem1(), ok.getItem2());
        Tuple<Boolean, String> refused = store().call("testConnection", map("connect_type", "ip", "ip", "127.0.0.1", "port", 1, "database", DB));
        assertFalse(refused.getItem1());
    }

    @Test
    void retentionPolicyIsCreatedAndItsDurationChanged() {
        store().call("createRetentionPolicyForDatabase", DB, "rp_t", "2d", false);
        assertTrue((Boolean) store().call("existsRetentionPolicyForDatabase", DB, "rp_t"));
        store().call("updateRetentionPolicyForDatabase", DB, "rp_t", "3d");
        assertEquals(3, (int) store().call("getRetentionPolicyDayForDatabase", DB, "rp_t"));
        assertFalse((Boolean) store().call("existsRetentionPolicyForDatabase", DB, "rp_none"));
    }

    @Test
    void tagValuesWrittenSinglyAndInBatchesAreReadBack() {
        List<Map<String, Object>> rows = store().call("queryByFilter", Filter.equal("custom_property_id", "e1_p1"), DB, "",
                MEASUREMENT, "current_value,qs", 10, 0, "desc");
        List<Double> values = rows.stream().map(r -> number(r, "current_value")).collect(Collectors.toList());
        assertEquals(Arrays.asList(5.0, 2.5, 1.5), values);

        List<Map<String, Object>> last = store().call("queryLast", DB, "", MEASUREMENT, Collections.singletonList("e1"),
                Collections.singletonList("p1"), T0, T0 + 10_000);
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> lastValues = (List<Map<String, Object>>) last.get(0).get("values");
        assertEquals(5.0, number(lastValues.get(0), "value"));
    }

    @Test
    void statisticsOverAWindowPerTag() {
        List<String> e = Collections.singletonList("e1");
        List<String> p = Collections.singletonList("p1");
        List<Map<String, Object>> max = store().call("max", e, p, T0, T0 + 10_000);
        List<Map<String, Object>> min = store().call("min", e, p, T0, T0 + 10_000);
        List<Map<String, Object>> avg = store().call("avg", e, p, T0, T0 + 10_000);
        List<Map<String, Object>> count = store().call("count", e, p, T0, T0 + 10_000);
        assertEquals(5.0, number(max.get(0), "value"));
        assertEquals("e1", max.get(0).get("entity_id"));
        assertEquals("p1", max.get(0).get("custom_property_id"));
        assertEquals(1.5, number(min.get(0), "value"));
        assertEquals(3.0, number(avg.get(0), "value"), 1e-9);
        assertEquals(3.0, number(count.get(0), "value"));
        // a window before the first value holds nothing
        List<Map<String, Object>> empty = store().call("max", e, p, T0 - 10_000, T0);
        assertTrue(empty.isEmpty());
    }

    /** updateByTag replaces only the point at the given time; the tag's points at other times stay. */
    @Test
    void updateByTagReplacesOnlyThePointAtItsTime() {
        Map<String, String> tag = Collections.singletonMap("custom_property_id", "u1");
        store().call("batchInsert", DB, "upd_t", "", Arrays.asList(tag, tag),
                Arrays.asList(map("current_value", "1", "time", T0), map("current_value", "2", "time", T0 + 1000)));
        store().call("updateByTag", Collections.singletonList(tag), Collections.singletonList(T0), Collections.singletonList(tag),
                Collections.singletonList(map("current_value", "3", "time", T0)), DB, "", "upd_t");
        List<Map<String, Object>> rows = store().call("queryByFilter", Filter.equal("custom_property_id", "u1"), DB, "",
                "upd_t", "current_value", 10, 0, "desc");
        assertEquals(Arrays.asList("2", "3"), rows.stream().map(r -> r.get("current_value")).collect(Collectors.toList()));
    }

    @Test
    void databaseBrowsingThroughAConfiguredConnection() {
        RecordSet config = model("iiot_db_config").create(Collections.singletonList(map("name", "t_influx_" + RUN,
                "type", "iiot_influxdb", "connect_type", "http", "url", URL + "/" + DB, "username", "", "password", "")));
        try {
            List<Object> dbs = store().call("getDatabaseNames", config.getId(), "iiot_t_" + RUN);
            assertTrue(dbs.contains(DB), String.valueOf(dbs));
            List<Object> tables = store().call("searchTables", config.getId(), DB, "", 10, 0);
            assertTrue(tables.toString().contains(MEASUREMENT), String.valueOf(tables));
            List<Map<String, Object>> rows = store().call("customQuery", config.getId(), DB,
                    "select current_value from " + MEASUREMENT, 10, 0);
            assertEquals(3, rows.size());
        } finally {
            model("iiot_db_config").browse(config.getId()).call("delete");
        }
    }

    @Test
    void aggregationResultsAreWrittenAndSearchedInTheirOwnTable() {
        Map<String, Object> connect = map("url", URL, "username", "u_" + RUN, "password", "pw", "db_name", DB,
                "table_name", "agg_t", "agg_mode", "sequence",
                "table_fields", map("value", "Double"), "table_tags", map("entity_id", "String"));
        model("iiot_influxdb_store").call("init", connect);
        RecordSet aggStore = model("iiot_influxdb_store").find(Filter.equal("username", "u_" + RUN), 1, 0, "");
        assertTrue(aggStore.any());
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(map("time", T0, "entity_id", "e1", "value", 7));
        data.add(map("time", T0 + 60_000, "entity_id", "e2", "value", 8.5));
        assertTrue((Boolean) aggStore.call("createData", data));
        List<Map<String, Object>> found = aggStore.call("searchData", Filter.equal("entity_id", "e2"),
                Collections.singletonList("*"), 10, 0, "time desc");
        assertEquals(1, found.size());
        assertEquals(8.5, number(found.get(0), "value"));
    }
    private static RecordSet aggStore(String table, String username, String password, Map<String, Object> tags) {
        model("iiot_influxdb_store").call("init", map("url", URL, "username", username, "password", password, "db_name", DB,
                "table_name", table, "agg_mode", "sequence", "table_fields", map("value", "Double"), "table_tags", tags));
        return model("iiot_influxdb_store").find(Filter.equal("db_name", DB).and(Filter.equal("table_name", table)), 1, 0, "");
    }

    /** An aggregation store on an InfluxDB without authentication (no username, no password) writes and reads its rows. */
    @Test
    void aggregationStoreWithoutCredentialsWritesAndReads() {
        RecordSet aggStore = aggStore("agg_open", "", "", map("entity_id", "String"));
        assertTrue((Boolean) aggStore.call("createData", Collections.singletonList(map("time", T0, "entity_id", "e1", "value", 4.0))));
        List<Map<String, Object>> found = aggStore.call("searchData", Filter.equal("entity_id", "e1"),
                Collections.singletonList("*"), 10, 0, "time desc");
        assertEquals(4.0, number(found.get(0), "value"));
    }

    /** Adjacent differences of a rule's results are taken per entity and property, each from its own previous value. */
    @Test
    void adjacentDifferencesFollowEachEntity() {
        RecordSet aggStore = aggStore("agg_adj", "a_" + RUN, "pw", map("entity_id", "String", "custom_property_id", "String"));
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(map("time", T0, "entity_id", "e1", "custom_property_id", "p1", "value", 1.0));
        data.add(map("time", T0 + 1000, "entity_id", "e2", "custom_property_id", "p1", "value", 10.0));
        data.add(map("time", T0 + 2000, "entity_id", "e1", "custom_property_id", "p1", "value", 3.0));
        data.add(map("time", T0 + 3000, "entity_id", "e2", "custom_property_id", "p1", "value", 30.0));
        assertTrue((Boolean) aggStore.call("createData", data));
        List<Map<String, Object>> diffs = aggStore.call("adjacentDiff", Arrays.asList("e1", "e2"), Collections.singletonList("p1"), T0, T0 + 10_000);
        assertEquals(Arrays.asList(1.0, 10.0, 2.0, 20.0), diffs.stream().map(r -> number(r, "value")).collect(Collectors.toList()));
    }
}
