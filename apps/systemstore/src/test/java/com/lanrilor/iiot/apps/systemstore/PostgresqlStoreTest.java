/*
 * Tests the PostgreSQL store model against a scratch schema in the iiot database. Setup drops the
 * schema, calls init to create it with a sequence-mode table, seeds five rows, and registers a db
 * config record. The browsing and export tests pass that record's id. The tests share the store
 * record, the seeded rows and dbConfigId, and any rows a test adds are removed again. The calls
 * mirror the MySQL store tests but take an extra schema argument. Teardown drops the table, then
 * the schema, then the db config record.
 */
package com.lanrilor.iiot.apps.systemstore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.millis;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.rpc;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** iiot_postgresql_store on PostgreSQL (database iiot, schema t_store made by init). */
class PostgresqlStoreTest {
    /**
     * Scratch schema; init creates it, and setup and teardown drop it with CASCADE.
     */
    private static final String SCHEMA = "t_store";
    /**
     * currentSchema points the connection at the scratch schema inside the iiot database.
     */
    private static final String URL = "jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=" + SCHEMA;
    private static final String ID = "t_agg_pg";
    private static final String TABLE = "t_agg_seq";
    private static EngineBoot engine;
    /**
     * Id of the db config record created in setup; the schema search, browseDatabases and the
     * export use it, and teardown deletes it.
     */
    private static String dbConfigId;

    @BeforeAll
    static void initStore() {
        engine = EngineBoot.start();
        // Dropping first means init always creates the schema, which initCreatedSchemaAndTable
        // then checks.
        dropSchema();
        store().call("init", values("id", ID, "connect_type", "jdbc", "url", URL, "username", "iiot", "password", "iiot",
                "table_name", TABLE, "agg_mode", "sequence",
                "table_tags", values("entity_id", "String", "time", "DateTime", "custom_property_id", "String"),
                "table_fields", values("value", "Double")));
        // Same seed as the MySQL test: e1 holds 1, 4, 2 and 3, one second apart, and e2 a single
        // 10.
        agg().call("createData", Arrays.asList(
                row("r1", "e1", "2024-01-01 00:00:01.000", 1.0), row("r2", "e1", "2024-01-01 00:00:02.000", 4.0),
                row("r3", "e1", "2024-01-01 00:00:03.000", 2.0), row("r4", "e1", "2024-01-01 00:00:04.000", 3.0),
                row("r5", "e2", "2024-01-01 00:00:01.000", 10.0)));
        // The config uses the same URL and account as the store, so browsing through it reaches
        // the scratch schema.
        dbConfigId = engine.meta().get("iiot_db_config").create(Arrays.asList(values("name", "t_pg_store", "type", "iiot_postgresql",
                "connect_type", "jdbc", "url", URL, "username", "iiot", "password", "iiot"))).getId();
    }

    @AfterAll
    static void cleanUp() {
        // The table goes before the schema, while the store record can still reach it, and the
        // config record is deleted last.
        agg().call("dropTable");
        dropSchema();
        engine.meta().get("iiot_db_config").browse(dbConfigId).call("delete");
    }

    private static void dropSchema() {
        // Connects without currentSchema, since the scratch schema may not exist.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/iiot", "iiot", "iiot");
             Statement s = c.createStatement()) {
            // CASCADE drops anything left in the schema, and IF EXISTS makes a missing schema a
            // no-op.
            s.executeUpdate("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
        } catch (Exception e) {
            // Wrapped so the static hooks need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static RecordSet store() {
        return engine.meta().get("iiot_postgresql_store");
    }

    private static RecordSet agg() {
        // The record init created under ID.
        return store().browse(ID);
    }

    private static Map<String, Object> row(String id, String entity, String time, double value) {
        // All rows use property p1, which the statistics ask for.
        return values("id", id, "entity_id", entity, "custom_property_id", "p1", "time", time, "value", value);
    }

    @Test
    void testConnectionByHostAndByUrl() {
        // The host form also needs a database name here; if it fails, the message in the second
        // item becomes the assertion message.
        Tuple<Boolean, String> ok = store().call("testConnection", values("connect_type", "ip", "ip", "127.0.0.1", "port", 5432,
                "database", "iiot", "username", "iiot", "password", "iiot"));
        assertTrue(ok.getItem1(), ok.getItem2());
        // A wrong password must give false, not an exception.
        Tuple<Boolean, String> bad = store().call("testConnection", values("connect_type", "jdbc", "url", URL,
                "username", "iiot", "password", "wrong"));
        assertFalse(bad.getItem1());
    }

    @Test
    void initCreatedSchemaAndTable() {
        // existsTable takes database, schema and table, one argument more than the MySQL store.
        assertEquals(Boolean.TRUE, agg().call("existsTable", "iiot", SCHEMA, TABLE));
        // The partial name t_stor must give only the scratch schema.
        assertEquals(Collections.singletonList(SCHEMA), store().call("getpgsqlSchemas", dbConfigId, "iiot", "t_stor"));
    }

    @Test
    void createSearchCountUpdateDeleteData() {
        // Entity e9 keeps the e1 statistics unchanged, and the row is deleted at the end so the
        // custom query in browseDatabases still finds two values above 3.
        agg().call("createData", Arrays.asList(row("r9", "e9", "2024-01-01 00:00:09.000", 9.0)));
        List<Map<String, Object>> found = agg().call("searchData", Filter.equal("entity_id", "e9"), null, 10, 0, "time");
        assertEquals(1, found.size());
        assertEquals(9.0, ((Number) found.get(0).get("value")).doubleValue());
        assertEquals(1L, (Long) agg().call("countData", Filter.equal("entity_id", "e9")));

        // The id travels inside the value map; only value changes.
        agg().call("updateData", values("id", "r9", "value", 99.0));
        // Passes a null field list, unlike the MySQL test's single column.
        found = agg().call("searchData", Filter.equal("id", "r9"), null, 10, 0, null);
        assertEquals(99.0, ((Number) found.get(0).get("value")).doubleValue());

        // Deleting by a list of ids brings the table back to its five seed rows.
        agg().call("deleteData", Arrays.asList("r9"));
        assertEquals(0L, (Long) agg().call("countData", Filter.equal("entity_id", "e9")));
    }

    @Test
    void windowedStatistics() {
        long start = millis("2024-01-01 00:00:00.000");
        long end = millis("2024-01-01 00:01:00.000");
        // From e1's values 1, 4, 2, 3 with mean 2.5: spread is 3; middle of the sorted values is
        // (2+3)/2=2.5; variance is 5/4=1.25 from the squared deviations 2.25, 2.25, 0.25 and 0.25,
        // so the divisor is the count.
        assertEquals(4.0, stat("max", start, end));
        assertEquals(1.0, stat("min", start, end));
        assertEquals(10.0, stat("sum", start, end));
        assertEquals(2.5, stat("avg", start, end));
        assertEquals(4.0, stat("count", start, end));
        assertEquals(3.0, stat("spread", start, end));
        assertEquals(1.0, stat("first", start, end));
        assertEquals(3.0, stat("last", start, end));
        assertEquals(2.5, stat("middle", start, end));
        assertEquals(1.25, stat("variance", start, end), 1e-9);
        assertEquals(Math.sqrt(1.25), stat("stddev", start, end), 1e-9);
    }

    private static double stat(String function, long start, long end) {
        // A single entity and property must give one row; unlike the MySQL helper, this one does
        // not check the row's time.
        List<Map<String, Object>> result = agg().call(function, Arrays.asList("e1"), Arrays.asList("p1"), start, end);
        assertEquals(1, result.size(), function + " " + result);
        assertEquals("e1", result.get(0).get("entity_id"));
        return ((Number) result.get(0).get("value")).doubleValue();
    }

    @Test
    void adjacentStatisticsKeepTheHalfOpenWindow() {
        // The window ends at four seconds, so only the rows at one, two and three seconds get
        // sums.
        List<Map<String, Object>> sums = agg().call("adjacentSum", Arrays.asList("e1"), Arrays.asList("p1"),
                millis("2024-01-01 00:00:00.000"), millis("2024-01-01 00:00:04.000"));
        // Times are compared as a set, but values are compared in list order, so the result must
        // be sorted by time.
        assertEquals(new HashSet<>(Arrays.asList(millis("2024-01-01 00:00:01.000"), millis("2024-01-01 00:00:02.000"),
                millis("2024-01-01 00:00:03.000"))), sums.stream().map(r -> ((Number) r.get("time")).longValue()).collect(Collectors.toSet()));
        // each value is summed with its neighbour before it: 1, 1+4, 4+2
        assertEquals(Arrays.asList(1.0, 5.0, 6.0), sums.stream().map(r -> ((Number) r.get("value")).doubleValue()).collect(Collectors.toList()));
    }

    @Test
    void browseDatabases() {
        // Only requires that iiot is among the names returned.
        List<Object> dbs = store().call("getDatabaseNames", dbConfigId, "iio");
        assertTrue(dbs.contains("iiot"), dbs.toString());
        // The table search takes the schema too; the scratch table must be the only t_agg match.
        assertEquals(Collections.singletonList(TABLE), store().call("searchTables", dbConfigId, "iiot", SCHEMA, "t_agg", null, null));
        Map<String, Object> schema = store().call("getSchema", dbConfigId, "iiot", SCHEMA, TABLE);
        List<Map<String, Object>> columns = (List<Map<String, Object>>) schema.get("data");
        assertTrue(columns.toString().contains("custom_property_id"), columns.toString());
        // Limit 2 and offset 0 give two of the seed rows.
        List<Map<String, Object>> preview = store().call("preview", dbConfigId, "iiot", SCHEMA, TABLE, 2, 0);
        assertEquals(2, preview.size());
        // At least the five seed rows; greater-or-equal tolerates a row another test has not yet
        // deleted.
        assertTrue((Long) store().call("previewCount", dbConfigId, "iiot", SCHEMA, TABLE) >= 5L);
        List<Map<String, Object>> rows = store().call("customQuery", dbConfigId, "iiot", SCHEMA,
                "select id from " + TABLE + " where value > 3;", 10, 0);
        // The seed values above 3 are 4 and 10, so two rows; the count query is sent without the
        // trailing semicolon.
        assertEquals(2, rows.size());
        assertEquals(2L, (Long) store().call("customQueryCount", dbConfigId, "iiot", SCHEMA, "select id from " + TABLE + " where value > 3"));
    }

    @Test
    void exportToExcelOverJsonRpc() throws Exception {
        // Port of the engine's HTTP server, started for this call.
        int port = engine.startHttp();
        // The JSON names the created config, the iiot database and the scratch schema, the one
        // level the MySQL export does not have.
        HttpResponse<byte[]> response = rpc(port, "iiot_postgresql_store", "exportToExcel", "{\"dbConfigId\":\"" + dbConfigId
                + "\",\"database\":\"iiot\",\"databaseSchemaName\":\"" + SCHEMA + "\",\"sql\":\"select * from " + TABLE + "\",\"requestId\":\"t2\"}");
        byte[] body = response.body();
        assertEquals(200, response.statusCode());
        // PK is the zip signature an .xlsx starts with; on failure the body is shown as text.
        assertTrue(body.length > 100 && body[0] == 'P' && body[1] == 'K', new String(body));
    }
}
