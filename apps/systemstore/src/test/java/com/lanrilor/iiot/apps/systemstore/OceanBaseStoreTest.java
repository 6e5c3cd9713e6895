/*
 * Tests the OceanBase store model, reached through the MySQL driver, with a struct-mode table
 * whose temp and pressure columns each act as a property of the entity. Setup drops the scratch
 * database and calls init to create it and the table, with no seed rows. Each test inserts its own
 * rows under its own entity (d1 or d2) with distinct ids, so neither test sees the other's data.
 * The tests check a count, averages, the last value, standard deviation, adjacent sums in a
 * half-open window, and the state durations of a column holding an empty value. Teardown drops the
 * table and then the database.
 */
package com.lanrilor.iiot.apps.systemstore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.millis;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** iiot_oceanbase_store (OceanBase in MySQL mode, reached with the MySQL driver) on MariaDB. */
class OceanBaseStoreTest {
    /**
     * Scratch database, dropped before init and after all tests.
     */
    private static final String DB = "iiot_ob_t";
    private static final String ID = "t_agg_ob";
    private static EngineBoot engine;

    @BeforeAll
    static void initStore() {
        engine = EngineBoot.start();
        dropDatabase();
        // There is no custom_property_id tag; the results below report the asked column name as
        // custom_property_id.
        engine.meta().get("iiot_oceanbase_store").call("init", values("id", ID, "connect_type", "jdbc",
                "url", "jdbc:mysql://127.0.0.1:3306/" + DB + "?useSSL=false&allowPublicKeyRetrieval=true", "username", "iiot", "password", "iiot",
                "table_name", "t_agg_struct", "agg_mode", "struct",
                "table_tags", values("entity_id", "String", "time", "DateTime"),
                "table_fields", values("temp", "Double", "pressure", "Double")));
    }

    @AfterAll
    static void cleanUp() {
        // Dropped through the store record before the database itself goes.
        agg().call("dropTable");
        dropDatabase();
    }

    private static void dropDatabase() {
        // Connects to iiot because the scratch database may be missing, in which case IF EXISTS
        // makes the drop a no-op.
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/iiot", "iiot", "iiot");
             Statement s = c.createStatement()) {
            s.executeUpdate("DROP DATABASE IF EXISTS " + DB);
        } catch (Exception e) {
            // Wrapped so the static hooks need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static RecordSet agg() {
        // The record init created under ID.
        return engine.meta().get("iiot_oceanbase_store").browse(ID);
    }

    @Test
    void structuredRowsAndTheirStatistics() {
        agg().call("createData", Arrays.asList(
                values("id", "s1", "entity_id", "d1", "time", "2024-01-01 00:00:01.000", "temp", 20.0, "pressure", 1.0),
                values("id", "s2", "entity_id", "d1", "time", "2024-01-01 00:00:02.000", "temp", 24.0, "pressure", 3.0)));
        // Both rows belong to d1, so the count is 2 whatever the other test has inserted for d2.
        assertEquals(2L, (Long) agg().call("countData", Filter.equal("entity_id", "d1")));

        long start = millis("2024-01-01 00:00:00.000");
        long end = millis("2024-01-01 00:01:00.000");
        // A structured table gives one row per asked column.
        List<Map<String, Object>> avg = agg().call("avg", Collections.singletonList("d1"), Arrays.asList("temp", "pressure"), start, end);
        // One row each for temp and pressure; their order is not assumed, so the loop picks the
        // expected value by custom_property_id.
        assertEquals(2, avg.size());
        for (Map<String, Object> row : avg) {
            // temp gives (20+24)/2=22 and pressure gives (1+3)/2=2.
            assertEquals("temp".equals(row.get("custom_property_id")) ? 22.0 : 2.0, ((Number) row.get("value")).doubleValue());
        }
        List<Map<String, Object>> last = agg().call("last", Collections.singletonList("d1"), Collections.singletonList("temp"), start, end);
        // 24 is the temp of the later row.
        assertEquals(24.0, ((Number) last.get(0).get("value")).doubleValue());
        List<Map<String, Object>> stddev = agg().call("stddev", Collections.singletonList("d1"), Collections.singletonList("temp"), start, end);
        // The mean is 22 with deviations of plus and minus 2, so the variance is 4 over a count of
        // 2 and stddev is 2; dividing by the count minus one would give about 2.83.
        assertEquals(2.0, ((Number) stddev.get(0).get("value")).doubleValue(), 1e-9);
        // Adjacent values keep to the half-open window: only the row at 00:00:01 falls in [00:00, 00:00:02).
        assertEquals(1, agg().<List<?>>call("adjacentSum", Collections.singletonList("d1"), Collections.singletonList("temp"),
                start, millis("2024-01-01 00:00:02.000")).size());
    }

    @Test
    void stateOfAColumnWithAnEmptyRow() {
        // d2's first row leaves temp empty while pressure is set.
        agg().call("createData", Arrays.asList(
                values("id", "s3", "entity_id", "d2", "time", "2024-01-01 00:00:01.000", "temp", null, "pressure", 5.0),
                values("id", "s4", "entity_id", "d2", "time", "2024-01-01 00:00:03.000", "temp", 1.0, "pressure", 5.0)));
        long start = millis("2024-01-01 00:00:00.000");
        long end = millis("2024-01-01 00:01:00.000");
        // The empty temp lasts until the next row, the 1.0 until the end of the window.
        List<Map<String, Object>> state = agg().call("state", Collections.singletonList("d2"), Collections.singletonList("temp"), start, end);
        // One state for the empty temp and one for 1.0.
        assertEquals(2, state.size(), String.valueOf(state));
        // Durations are 2000 ms from one to three seconds plus 57000 ms from three seconds to the
        // window end, 59000 in all, which equals the end minus the first row's time; the first
        // second, before any row, counts for nothing.
        assertEquals(end - millis("2024-01-01 00:00:01.000"),
                state.stream().mapToLong(r -> ((Number) r.get("duration")).longValue()).sum());
    }
}
