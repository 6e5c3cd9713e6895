package com.lanrilor.iiot.apps.tdstore;

import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The TDengine jobs (iiot_tdengine, iiot_tdengine_store) through the engine, against the TDengine
 * stand-in (stubs/tdengine) started in this JVM: its REST SQL endpoint and its write proxy.
 */
class TdEngineStoreTest {
    /**
     * Eight characters of a random UUID, so each run gets a fresh database name and rows from
     * earlier runs cannot change counts or orderings.
     */
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);
    private static final String DB = "iiot_td_" + RUN;
    private static final String DOUBLES = "device_tag_value_double";
    /**
     * The %s is the value column type. boot and the tests fill it with DOUBLE, BIGINT, BINARY(64)
     * or BOOL to make one super table per value type. Each of these tables is tagged by
     * custom_property_id.
     */
    private static final String SCHEMA = " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value %s) TAGS (custom_property_id BINARY(128))";
    /**
     * Base epoch in milliseconds; every timestamp in the tests is an offset from it, so expected
     * values read as T0 plus a delta.
     */
    private static final long T0 = 1_700_000_000_000L;
    private static TDengineStandIn td;
    private static EngineBoot engine;
    private static String jdbcUrl;

    @BeforeAll
    static void boot() throws Exception {
        td = TDengineStandIn.start(0);
        engine = EngineBoot.start();
        jdbcUrl = "jdbc:TAOS-RS://127.0.0.1:" + td.port();
        setConfig("tdstore_proxy_url_is_enable", "true");
        setConfig("tdstore_proxy_url", proxyUrl());
        // initCreatesTheDatabaseAndConnects asserts existsDB right after this, so init is expected
        // to create the database named at the end of the URL.
        store().call("init", map("connect_type", "jdbc", "url", jdbcUrl + "/" + DB, "username", "root", "password", "taosdata"));
        store().call("createTable", DB, DOUBLES, String.format(SCHEMA, "DOUBLE"));
        store().call("createTable", DB, "device_tag_value_int", String.format(SCHEMA, "BIGINT"));
        // The empty third argument is passed through as is. The tag map decides the sub-table, and
        // the timestamp and its unit are given apart from the fields.
        store().call("insert", DB, DOUBLES, "", Collections.singletonMap("custom_property_id", "e1_p1"),
                map("current_value", 1.5, "qs", "good"), T0, TimeUnit.MILLISECONDS);
        // Tags and fields are paired by list position, and here the time sits inside each field
        // map. After boot, e1_p1 holds 1.5 at T0, 2.5 at T0+1000 and 5.0 at T0+2000, which the
        // read and statistics tests rely on.
        store().call("batchInsert", DB, DOUBLES, "",
                Arrays.asList(Collections.singletonMap("custom_property_id", "e1_p1"), Collections.singletonMap("custom_property_id", "e1_p1")),
                Arrays.asList(map("time", T0 + 1000, "current_value", 2.5, "qs", "good"), map("time", T0 + 2000, "current_value", 5.0, "qs", "good")));
    }

    @AfterAll
    static void stop() throws Exception {
        td.close();
    }

    private static String proxyUrl() {
        return "http://127.0.0.1:" + td.port();
    }

    /**
     * The meta is set on every lookup, so calls made through the returned RecordSet, including
     * those inside waitFor lambdas, have the engine's meta in context.
     */
    private static RecordSet model(String name) {
        Meta meta = engine.meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    private static RecordSet store() {
        return model("iiot_tdengine");
    }

    /** Sets a system configuration value the way an administrator does (update publishes the change). */
    private static void setConfig(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        // Looks up at most one record with this key, fetching only its id, to decide between
        // create and update.
        List<Map<String, Object>> rows = config.search(Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "");
        if (rows.isEmpty()) {
            config.create(map("category", "tdstore", "key", key, "value", value, "description", key));
        } else {
            config.browse((String) rows.get(0).get("id")).call("update", map("value", value));
        }
        // setByKey is called in both branches, so the value takes effect now whether the record
        // was just created or updated. setConfigPublished skips this and must therefore be
        // followed by waitFor.
        config.call("setByKey", key, value);
    }

    /**
     * Builds a map from alternating key, value arguments and keeps their order; a later duplicate
     * key wins. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String
     * throws ClassCastException.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /**
     * Widens any Number (Long, Integer, Double) to double, so assertions do not depend on the
     * boxed type the query returns; a missing key throws NullPointerException.
     */
    private static double number(Map<String, Object> row, String key) {
        return ((Number) row.get(key)).doubleValue();
    }

    /**
     * Polls every 100 ms until the deadline (about 50 tries for 5000 ms). After the deadline it
     * checks once more, so a condition that turns true at the very end still counts.
     */
    private static boolean waitFor(long ms, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    @Test
    void initCreatesTheDatabaseAndConnects() {
        assertTrue((Boolean) store().call("ping"));
        assertTrue((Boolean) store().call("existsDB", DB));
        // testConnection answers with a Tuple of success and message. The message is used as the
        // assertion text so a failure shows why.
        Tuple<Boolean, String> ok = store().call("testConnection", map("connect_type", "jdbc", "url", jdbcUrl + "/" + DB,
                "username", "root", "password", "taosdata"));
        assertTrue(ok.getItem1(), ok.getItem2());
        Tuple<Boolean, String> badPassword = store().call("testConnection", map("connect_type", "jdbc", "url", jdbcUrl + "/" + DB,
                "username", "root", "password", "wrong"));
        assertFalse(badPassword.getItem1());
    }

    @Test
    void superTablesSubTablesAndColumns() {
        assertTrue((Boolean) store().call("existsTable", DB, DOUBLES));
        assertFalse((Boolean) store().call("existsTable", DB, "no_such_table"));
        // The sub-table for tag e1_p1 in the double table is expected to be named Double_e1_p1.
        assertTrue((Boolean) store().call("existsSubTable", DB, "Double_e1_p1"));
        store().call("insert", DB, DOUBLES, "", Collections.singletonMap("custom_property_id", "e9_p9"),
                map("current_value", 1.0, "qs", "good"), T0, TimeUnit.MILLISECONDS);
        assertTrue((Boolean) store().call("existsSubTable", DB, "Double_e9_p9"));
        store().call("dropSubTable", DB, "Double_e9_p9");
        assertFalse((Boolean) store().call("existsSubTable", DB, "Double_e9_p9"));

        assertFalse((Boolean) store().call("existsColumn", DB, DOUBLES, "unit"));
        // The clause is added to the shared double table. Tests that name their columns are
        // unaffected by the extra unit column.
        store().call("alterTable", DB, DOUBLES, "ADD COLUMN unit BINARY(16)");
        assertTrue((Boolean) store().call("existsColumn", DB, DOUBLES, "unit"));

        store().call("createNormalTable", DB, "plain_t", "(time TIMESTAMP, v DOUBLE)");
        assertTrue((Boolean) store().call("existsNormalTable", DB, "plain_t"));
    }

    @Test
    void retentionIsTheDatabaseKeep() {
        // The keep period is passed as text and read back as whole days.
        store().call("updateRetentionPolicyForDatabase", DB, "", "30");
        assertEquals(30, (int) store().call("getRetentionPolicyDayForDatabase", DB, ""));
    }

    @Test
    void tagValuesInsertedAndBatchInsertedAreReadBack() {
        // The arguments are filter, database, an empty string, table, columns, limit 10 and offset
        // 0. Rows come back newest first, so index 2 is the reading written at T0 by insert.
        List<Map<String, Object>> rows = store().call("queryByFilter", Filter.equal("custom_property_id", "e1_p1"), DB, "",
                DOUBLES, "current_value,qs", 10, 0);
        assertEquals(Arrays.asList(5.0, 2.5, 1.5), rows.stream().map(r -> number(r, "current_value")).collect(Collectors.toList()));
        assertEquals("good", rows.get(2).get("qs"));
        assertEquals(3L, ((Number) store().call("queryCountByFilter", Filter.equal("custom_property_id", "e1_p1"), "current_value", DB, "", DOUBLES)).longValue());
    }

    /** A tag's earlier report written after a later one is its first time. */
    @Test
    void firstTimeIsTheEarliestRowsTime() {
        // Creates the string and boolean tables so that all four per-type super tables exist
        // before getFirstTime runs.
        store().call("createTable", DB, "device_tag_value_string", String.format(SCHEMA, "BINARY(64)"));
        store().call("createTable", DB, "device_tag_value_boolean", String.format(SCHEMA, "BOOL"));
        // The later time T0-1000 is written first. The expected answer T0-59880 is also earlier
        // than the seeded doubles at T0, so the result must be the minimum over all tables, not
        // the first row written.
        for (long t : new long[] {T0 - 1_000, T0 - 59_880}) {
            store().call("insert", DB, "device_tag_value_int", "", Collections.singletonMap("custom_property_id", "e1_p2"),
                    map("current_value", 7L, "qs", "good"), t, TimeUnit.MILLISECONDS);
        }
        assertEquals(T0 - 59_880, (long) store().call("getFirstTime"));
    }

    /** The time text that query gives drops trailing zeros of the milliseconds: a page of history reads them right. */
    @Test
    void historyPageTimesKeepTheirMilliseconds() {
        // The offsets 500 and 820 have trailing zeros in their millisecond digits, and 1000 falls
        // on a whole second. These are the cases where the time text is shortest.
        for (long t : new long[] {T0 + 500, T0 + 820, T0 + 1000}) {
            store().call("insert", DB, DOUBLES, "", Collections.singletonMap("custom_property_id", "e4_p4"),
                    map("current_value", 1.0, "qs", "good"), t, TimeUnit.MILLISECONDS);
        }
        // The entity list e4 and property list p4 together select tag e4_p4. The window T0 to
        // T0+2000 covers all three rows, and they come back oldest first as epoch milliseconds.
        List<Map<String, Object>> rows = store().call("searchDataPage", DOUBLES, Collections.singletonList("e4"), Collections.singletonList("p4"), T0, T0 + 2000, 10, 0);
        assertEquals(Arrays.asList(T0 + 500, T0 + 820, T0 + 1000), rows.stream().map(r -> r.get("time")).collect(Collectors.toList()));
    }

    @Test
    void statisticsOverAWindowPerTag() {
        List<String> e = Collections.singletonList("e1");
        List<String> p = Collections.singletonList("p1");
        // e1 and p1 select the seeded tag e1_p1, and the window covers all three readings.
        List<Map<String, Object>> max = store().call("max", e, p, T0, T0 + 10_000);
        List<Map<String, Object>> min = store().call("min", e, p, T0, T0 + 10_000);
        List<Map<String, Object>> avg = store().call("avg", e, p, T0, T0 + 10_000);
        assertEquals(5.0, number(max.get(0), "value"));
        assertEquals("p1", max.get(0).get("custom_property_id"));
        assertEquals(1.5, number(min.get(0), "value"));
        // The average is (1.5 + 2.5 + 5.0) / 3 = 3.0, compared within 1e-9 to allow for floating
        // point.
        assertEquals(3.0, number(avg.get(0), "value"), 1e-9);
        // The window ends at T0, yet the reading at T0 is not counted. The empty result needs the
        // end bound to exclude T0.
        assertTrue(((List<?>) store().call("max", e, p, T0 - 10_000, T0)).isEmpty());
    }

    @Test
    void proxyWritesFollowALiveChangeOfTheProxyUrl() throws Exception {
        // batchInsert2 writes through the proxy and answers "success" when the write is accepted.
        String ok = store().call("batchInsert2", DOUBLES, Collections.singletonList(item("e2_p1", T0, 9.5)));
        assertEquals("success", ok);
        Filter e2 = Filter.equal("custom_property_id", "e2_p1");
        List<Map<String, Object>> rows = store().call("queryByFilter", e2, DB, "", DOUBLES, "current_value", 10, 0);
        assertEquals(9.5, number(rows.get(0), "current_value"));

        // an administrator points the proxy elsewhere: the running store follows without a restart
        setConfigPublished("tdstore_proxy_url", "http://127.0.0.1:1");
        // Retries until one write fails, because the change arrives asynchronously. The probe uses
        // tag e3_probe so it cannot add rows to e2_p1.
        assertTrue(waitFor(5000, () -> !"success".equals(store().call("batchInsert2", DOUBLES,
                Collections.singletonList(item("e3_probe", T0, 1.0))))));
        setConfigPublished("tdstore_proxy_url", proxyUrl());
        // After the URL is restored, retries until a write succeeds. Only that successful write
        // adds 2.0 at T0+2000.
        assertTrue(waitFor(5000, () -> "success".equals(store().call("batchInsert2", DOUBLES,
                Collections.singletonList(item("e2_p1", T0 + 2000, 2.0))))));
        rows = store().call("queryByFilter", e2, DB, "", DOUBLES, "current_value", 10, 0);
        // Newest first: 2.0 at T0+2000, then 9.5 at T0.
        assertEquals(Arrays.asList(2.0, 9.5), rows.stream().map(r -> number(r, "current_value")).collect(Collectors.toList()));
    }

    /**
     * Assumes the key already exists, which boot ensures; with no record, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static void setConfigPublished(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        String id = (String) config.search(Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "").get(0).get("id");
        config.browse(id).call("update", map("value", value));
    }

    /**
     * Builds one batchInsert2 item: a tags map with the tag value and a fields map where time, ts
     * and cloud_ts all carry the same time.
     */
    private static Map<String, Object> item(String customPropertyId, long time, double value) {
        Map<String, Object> item = new HashMap<>();
        item.put("tags", map("custom_property_id", customPropertyId));
        item.put("fields", map("time", time, "ts", time, "cloud_ts", time, "qs", "good", "current_value", value));
        return item;
    }

    @Test
    void aggregationResultsAreWrittenAndSearchedInTheirOwnTable() {
        // Sets up an aggregation table agg_t in sequence mode, with a Double value field and a
        // String entity_id tag. The store's record is then looked up by its table name.
        model("iiot_tdengine_store").call("init", map("url", jdbcUrl, "username", "root", "password", "taosdata",
                "db_name", DB, "table_name", "agg_t", "agg_mode", "sequence",
                "table_fields", map("value", "Double"), "table_tags", map("entity_id", "String")));
        RecordSet aggStore = model("iiot_tdengine_store").find(Filter.equal("table_name", "agg_t"), 1, 0, "");
        assertTrue(aggStore.any());
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(map("time", T0, "entity_id", "e1", "value", 7.0));
        data.add(map("time", T0 + 60_000, "entity_id", "e2", "value", 8.5));
        assertTrue((Boolean) aggStore.call("createData", data));
        // Filtering on the entity_id tag returns only the e2 row, written at T0+60000 with 8.5.
        List<Map<String, Object>> found = aggStore.call("searchData", Filter.equal("entity_id", "e2"), 10, 0);
        assertEquals(1, found.size());
        assertEquals(8.5, number(found.get(0), "value"));
    }
    /** Rows written by super table into another database than the store's own land in that database. */
    @Test
    void rowsBySuperTableGoIntoTheGivenDatabase() {
        String other = DB + "_b";
        store().call("createDB", other);
        store().call("createTable", other, DOUBLES, String.format(SCHEMA, "DOUBLE"));
        // The rows are keyed by sub-table name, and each row carries its own tag value
        // custom_property_id next to the fields.
        Map<String, List<Map<String, Object>>> rows = Collections.singletonMap("Double_e7_p7", Collections.singletonList(
                map("time", T0, "ts", T0, "cloud_ts", T0, "qs", "good", "current_value", 4.5, "custom_property_id", "e7_p7")));
        assertEquals("success", store().call("batchInsertBySTable", other, DOUBLES, rows));
        // Reads from the other database, not DB; the single reading 4.5 shows the write went
        // there.
        List<Map<String, Object>> found = store().call("queryByFilter", Filter.equal("custom_property_id", "e7_p7"), other, "",
                DOUBLES, "current_value", 10, 0);
        assertEquals(Collections.singletonList(4.5), found.stream().map(r -> number(r, "current_value")).collect(Collectors.toList()));
    }

    /**
     * Initialises an aggregation store with the given table, mode and fields (tag entity_id), then
     * finds its record by both database and table name.
     */
    private static RecordSet aggStore(String table, String mode, Map<String, Object> fields) {
        model("iiot_tdengine_store").call("init", map("url", jdbcUrl, "username", "root", "password", "taosdata",
                "db_name", DB, "table_name", table, "agg_mode", mode, "table_fields", fields, "table_tags", map("entity_id", "String")));
        return model("iiot_tdengine_store").find(Filter.equal("db_name", DB).and(Filter.equal("table_name", table)), 1, 0, "");
    }

    /** A result row without one of the rule's values is written, that value empty. */
    @Test
    void aggregationRowWithoutAValueIsWrittenWithNull() {
        RecordSet aggStore = aggStore("agg_n", "sequence", map("value", "Double", "spare", "Double"));
        List<Map<String, Object>> data = new ArrayList<>();
        data.add(map("time", T0, "entity_id", "e1", "value", 1.0, "spare", 2.0));
        // The second row has no spare value. It must still be written, and spare reads back as
        // null.
        data.add(map("time", T0 + 60_000, "entity_id", "e2", "value", 3.0));
        assertTrue((Boolean) aggStore.call("createData", data));
        List<Map<String, Object>> found = aggStore.call("searchData", Filter.equal("entity_id", "e2"), 10, 0);
        assertEquals(3.0, number(found.get(0), "value"));
        assertEquals(null, found.get(0).get("spare"));
    }

    /** In struct mode each property's distinct values are counted per entity. */
    @Test
    void structDiscountCountsEachPropertysDistinctValues() {
        RecordSet aggStore = aggStore("agg_s", "struct", map("p1", "Double", "p2", "Double"));
        List<Map<String, Object>> data = new ArrayList<>();
        // For e1, p1 takes the values 1, 1, 2 (two distinct) and p2 takes 5, 6, 7 (three
        // distinct).
        data.add(map("time", T0, "entity_id", "e1", "p1", 1.0, "p2", 5.0));
        data.add(map("time", T0 + 1000, "entity_id", "e1", "p1", 1.0, "p2", 6.0));
        data.add(map("time", T0 + 2000, "entity_id", "e1", "p1", 2.0, "p2", 7.0));
        assertTrue((Boolean) aggStore.call("createData", data));
        List<Map<String, Object>> counted = aggStore.call("discount", Collections.singletonList("e1"), Arrays.asList("p1", "p2"), T0, T0 + 10_000);
        // toMap throws on a repeated property, so this also asserts there is one result row per
        // property. Map equality ignores the LinkedHashMap order of the expected map.
        Map<Object, Double> byProperty = counted.stream().collect(Collectors.toMap(r -> r.get("custom_property_id"), r -> number(r, "value")));
        assertEquals(map("p1", 2.0, "p2", 3.0), byProperty);
    }
}
