/*
 * Exercises the generic JDBC models through the engine's record-set calls: create a table, add a
 * column, insert rows, count and search with filters, update by id, delete and drop. The MySQL
 * model runs directly, and the PostgreSQL model runs inside withDbcp with StoreTestSupport.PG_URL.
 * One engine, started before all tests, is shared, and each model is looked up by name from
 * engine.meta(). The helpers take the model name, so the same steps and assertions run on both
 * databases.
 */
package com.lanrilor.iiot.apps.systemstore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.values;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.withDbcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Online modelling: table DDL and row DML on the system database (dbcp.properties). */
class JdbcModelTest {
    /**
     * Shared by every test and helper; it is set once in boot because the static helpers read it
     * directly.
     */
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    /** Same steps on whichever model. */
    private static void tableLifecycle(String model) {
        RecordSet jdbc = engine.meta().get(model);
        String table = "t_jdbc_model";
        // Dropping first lets the test rerun after a failed run left the table behind; the count
        // of zero two steps below depends on it.
        jdbc.call("dropTable", table);
        jdbc.call("createTable", table, values("name", values("type", "String", "length", 64), "qty", values("type", "Integer")));
        assertEquals(0L, ((Number) jdbc.call("countData", table, null)).longValue());
        // Adds a price column to the existing table; the rows below carry price, so this must come
        // before createData.
        jdbc.call("updateTable", table, values("price", values("type", "Double")));

        RecordSet created = jdbc.call("createData", table, Arrays.asList(
                values("name", "bolt", "qty", 3, "price", 1.5), values("name", "nut", "qty", 7, "price", 0.5)));
        assertEquals(2, created.size());
        // Only bolt matches both parts: it contains an o and has qty 3, while nut has no o, so the
        // count is 1.
        Filter both = Filter.AND(Filter.like("name", "o"), Filter.greater("qty", 1));
        assertEquals(1L, ((Number) jdbc.call("countData", table, both)).longValue());
        // After the filter come null, a limit of 10, an offset of 0 and the ordering text; only
        // nut matches the name.
        List<Map<String, Object>> nuts = jdbc.call("searchData", table, Filter.equal("name", "nut"), null, 10, 0, "qty desc");
        assertEquals(1, nuts.size());

        // The id read back from the search browses a single record, so only nut's qty changes,
        // from 7 to 8.
        jdbc.browse((String) nuts.get(0).get("id")).call("updateData", table, values("qty", 8));
        // Bolt still has qty 3, so a qty of at least 8 finds only the updated nut.
        List<Map<String, Object>> rows = jdbc.call("searchData", table, Filter.greaterOrEqual("qty", 8), null, 10, 0, null);
        assertEquals(1, rows.size());
        assertEquals("nut", rows.get(0).get("name"));

        // deleteData runs on the set returned by createData, which holds both inserted rows, so
        // the table ends empty but still exists and callers drop it themselves.
        created.call("deleteData", table);
        assertEquals(0L, ((Number) jdbc.call("countData", table, null)).longValue());
    }

    @Test
    void mysqlTableDdlAndDml() {
        tableLifecycle("iiot_mysql_jdbc_model");
        RecordSet jdbc = engine.meta().get("iiot_mysql_jdbc_model");
        // The lifecycle left the table empty, so these two rows are the only ones the OR count
        // sees.
        jdbc.call("createData", "t_jdbc_model", Arrays.asList(values("name", "bolt", "qty", 3), values("name", "nut", "qty", 7)));
        // The MySQL model reads the filter in its prefix form, so OR works too.
        Filter either = Filter.OR(Filter.equal("name", "bolt"), Filter.greater("qty", 5));
        // Bolt matches on its name and nut on qty 7 above 5, so the count is 2 although neither
        // row matches both parts.
        assertEquals(2L, ((Number) jdbc.call("countData", "t_jdbc_model", either)).longValue());
        assertTrue((Boolean) jdbc.call("existsTable", "t_jdbc_model"));
        jdbc.call("dropTable", "t_jdbc_model");
        // The assertion requires existsTable to answer false for a dropped table rather than fail.
        assertFalse((Boolean) jdbc.call("existsTable", "t_jdbc_model"));
    }

    /** "is" with the text null matches SQL NULL; "in" takes numbers. */
    private static void isNullTextAndNumbersIn(String model) {
        RecordSet jdbc = engine.meta().get(model);
        String table = "t_jdbc_filter";
        jdbc.call("dropTable", table);
        jdbc.call("createTable", table, values("name", values("type", "String", "length", 64), "qty", values("type", "Integer")));
        // The middle row has no name, so it is the one row the is-null count finds.
        jdbc.call("createData", table, Arrays.asList(values("name", "bolt", "qty", 3), values("qty", 7), values("name", "nut", "qty", 9)));
        assertEquals(1L, ((Number) jdbc.call("countData", table, Filter.where("name", "is", "null"))).longValue());
        // The list holds Integer values; qty 3 (bolt) and 7 (the unnamed row) match, while 9 (nut)
        // does not.
        assertEquals(2L, ((Number) jdbc.call("countData", table, Filter.in("qty", Arrays.asList(3, 7)))).longValue());
        jdbc.call("dropTable", table);
    }

    @Test
    void mysqlIsNullTextAndNumbersIn() {
        isNullTextAndNumbersIn("iiot_mysql_jdbc_model");
    }

    @Test
    void postgresqlIsNullTextNumbersInAndListUpdate() throws Exception {
        // The body returns null because the lambda passed to withDbcp has to produce a value.
        withDbcp(StoreTestSupport.PG_URL, () -> {
            isNullTextAndNumbersIn("iiot_postgresql_jdbc_model");
            RecordSet jdbc = engine.meta().get("iiot_postgresql_jdbc_model");
            String table = "t_jdbc_list";
            jdbc.call("dropTable", table);
            jdbc.call("createTable", table, values("tags", values("type", "String", "length", 64)));
            RecordSet created = jdbc.call("createData", table, Arrays.asList(values("tags", Arrays.asList("a", "b"))));
            // An update stores a list joined, as createData does.
            created.call("updateData", table, values("tags", Arrays.asList("c", "d")));
            List<Map<String, Object>> rows = jdbc.call("searchData", table, null, null, 10, 0, null);
            // Only one row exists, so the first result is the updated one; "c,d" shows the list
            // replaced the old a and b.
            assertEquals("c,d", rows.get(0).get("tags"));
            jdbc.call("dropTable", table);
            return null;
        });
    }

    @Test
    void postgresqlTableDdlAndDml() throws Exception {
        withDbcp(StoreTestSupport.PG_URL, () -> {
            tableLifecycle("iiot_postgresql_jdbc_model");
            // tableLifecycle leaves the empty table behind, so it is dropped here inside the same
            // withDbcp block.
            engine.meta().get("iiot_postgresql_jdbc_model").call("dropTable", "t_jdbc_model");
            return null;
        });
    }
}
