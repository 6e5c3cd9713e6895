/*
 * Integration tests for the OceanBase store app, run against one engine booted once for the whole
 * class. Two tests call startUp on iiot_oceanbase_startup and then read back the iiot_db_config
 * record it should repair: the built-in system record gets its url, database and is_delete reset,
 * and a record without connect_type gets jdbc. A third test creates, fills, searches and drops a
 * throwaway table through the JDBC model. Every record a test creates is named with the prefix
 * t_start_, which the after-each cleanup searches for and deletes.
 */
package com.lanrilor.iiot.apps.oceanbasestore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The start refreshes the built-in iiot_oceanbase record from dbcp.properties and registers the type. */
class OceanBaseStartupTest {
    /**
     * Set once by boot() before any test runs, and shared by every test and helper in the class.
     */
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    private static RecordSet config() {
        return engine.meta().get("iiot_db_config");
    }

    /**
     * Builds a map from alternating key and value arguments, so values("a", 1, "b", 2) gives {a=1,
     * b=2}; keys must be Strings, and an odd argument count fails on kv[i + 1].
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @AfterEach
    void removeTestConfigs() {
        // Finds at most 100 leftover t_start_ records, starting at offset 0, and removes each one.
        for (Map<String, Object> r : config().search(Filter.like("name", "t_start_"), Arrays.asList("id", "name"), 100, 0, null)) {
            // The is_sys_db flag is cleared in its own update before the delete, so the delete
            // always sees a non-system record.
            config().browse((String) r.get("id")).call("update", values("is_sys_db", false));
            config().browse((String) r.get("id")).call("delete");
        }
    }

    @Test
    void startRefreshesBuiltInRecordAndRegistersType() {
        // Matches the built-in OceanBase record: type iiot_oceanbase with is_sys_db true.
        Filter builtIn = Filter.AND(Filter.equal("type", "iiot_oceanbase"), Filter.equal("is_sys_db", true));
        List<Map<String, Object>> before = config().search(builtIn, Arrays.asList("id", "url", "database", "is_delete"), 1, 0, null);
        // The test reuses the existing built-in record; only when none exists does it create one
        // named t_start_sys, which the cleanup later removes.
        String id = before.isEmpty()
                ? config().create(Arrays.asList(values("name", "t_start_sys", "type", "iiot_oceanbase", "connect_type", "jdbc",
                        "url", "jdbc:mysql://10.0.0.9:3306/old", "is_sys_db", true))).getId()
                : (String) before.get(0).get("id");
        // Gives the record a stale url, the database "old" and is_delete true, so that startUp has
        // to overwrite all three.
        config().browse(id).call("update", values("url", "jdbc:mysql://10.0.0.9:3306/old", "database", "old", "is_delete", true));

        engine.meta().get("iiot_oceanbase_startup").call("startUp");

        Map<String, Object> row = config().browse(id).read(Arrays.asList("url", "database", "is_delete")).get(0);
        // Restores the saved url, database and is_delete before the assertions run, so a failing
        // assertion never leaves the real built-in record changed; id is removed because it is the
        // key, not a field to update.
        if (!before.isEmpty()) {
            Map<String, Object> restore = new HashMap<>(before.get(0));
            restore.remove("id");
            config().browse(id).call("update", restore);
        }
        // The expected values are the ones startUp reads from dbcp.properties.
        assertEquals("jdbc:mysql://127.0.0.1:3306", row.get("url"));
        assertEquals("iiot", row.get("database"));
        assertEquals(Boolean.FALSE, row.get("is_delete"));
        // searchOrigin: stored rows only (search falls back to the built-in list).
        assertFalse(engine.meta().get("iiot_db_config_type").<List<?>>call("searchOrigin", Filter.equal("db_type_key", "OceanBase"),
                Arrays.asList("db_type_value"), 1, 0, null).isEmpty());
    }

    @Test
    void jdbcModelSearchesWithoutPaging() {
        RecordSet jdbc = engine.meta().get("iiot_oceanbase_jdbc_model");
        String table = "t_ob_jdbc_model";
        // Drops the table first, in case an earlier run left it behind.
        jdbc.call("dropTable", table);
        Map<String, Map<String, Object>> columns = new HashMap<>();
        columns.put("name", values("type", "String"));
        jdbc.call("createTable", table, columns);
        try {
            jdbc.call("createData", table, Arrays.asList(values("name", "bolt"), values("name", "nut")));
            // With all search arguments null both rows come back; passing 1 in the fifth position,
            // with "name" last, narrows the result to one row.
            assertEquals(2, jdbc.<List<?>>call("searchData", table, null, null, null, null, null).size());
            assertEquals(1, jdbc.<List<?>>call("searchData", table, null, null, null, 1, "name").size());
        } finally {
            jdbc.call("dropTable", table);
        }
    }

    @Test
    void startGivesOldRecordsTheJdbcConnectType() {
        // Created with a valid connect_type, because the model's own create requires one.
        String id = config().create(Arrays.asList(values("name", "t_start_old", "type", "iiot_oceanbase", "connect_type", "jdbc",
                "url", "jdbc:mysql://10.0.0.9:3306/old"))).getId();
        // A record from before connect_type existed: the engine's own update, past the model's checks.
        config().browse(id).callSuper(null, "update", values("connect_type", null));

        engine.meta().get("iiot_oceanbase_startup").call("startUp");

        // startUp must have filled in the missing connect_type with jdbc.
        assertEquals("jdbc", config().browse(id).read(Arrays.asList("connect_type")).get(0).get("connect_type"));
    }
}
