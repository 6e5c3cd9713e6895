/*
 * Integration tests for the PostgreSQL store app. Each test runs startUp on
 * iiot_postgresql_startup and then reads back iiot_db_config records: the built-in system record
 * gets its url, database and schema rebuilt from dbcp.properties, and a record without
 * connect_type gets jdbc. withDbcp points the config directory at a temporary dbcp.properties only
 * while startUp runs, so each test controls which url startUp sees. As in the OceanBase tests, the
 * records a test creates are named t_start_ and are deleted after each test.
 */
package com.lanrilor.iiot.apps.postgresqlstore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** The start refreshes the built-in iiot_postgresql record from dbcp.properties and registers the type. */
class PostgresqlStartupTest {
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    private static RecordSet config() {
        return engine.meta().get("iiot_db_config");
    }

    /**
     * Pairs alternating key and value arguments into a map, e.g. values("a", 1) gives {a=1}; an
     * odd argument count fails on kv[i + 1].
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Runs body while config/dbcp.properties names another database (the engine keeps its own pool). */
    private static void withDbcp(String url, Runnable body) throws Exception {
        // Writes the url, username and password into a fresh temporary directory, as
        // config/dbcp.properties would hold them.
        Path dir = Files.createTempDirectory("dbcp");
        Files.write(dir.resolve("dbcp.properties"), ("url=" + url + "\nusername=iiot\npassword=iiot\n").getBytes(StandardCharsets.UTF_8));
        // The snest.config.dir system property points config lookups at the temporary directory
        // for the length of body.
        System.setProperty("snest.config.dir", dir.toString());
        try {
            body.run();
        } finally {
            // Clears the property and reloads the configuration even when body throws, so the
            // temporary settings never reach later tests.
            System.clearProperty("snest.config.dir");
            ConfigUtils.reload();
        }
    }

    @AfterEach
    void removeTestConfigs() {
        // Deletes at most 100 t_start_ records, clearing is_sys_db in a separate update before
        // each delete.
        for (Map<String, Object> r : config().search(Filter.like("name", "t_start_"), Arrays.asList("id", "name"), 100, 0, null)) {
            config().browse((String) r.get("id")).call("update", values("is_sys_db", false));
            config().browse((String) r.get("id")).call("delete");
        }
    }

    @Test
    void startRefreshesBuiltInRecordAndRegistersType() throws Exception {
        // Matches the built-in PostgreSQL record: type iiot_postgresql with is_sys_db true.
        Filter builtIn = Filter.AND(Filter.equal("type", "iiot_postgresql"), Filter.equal("is_sys_db", true));
        List<Map<String, Object>> before = config().search(builtIn, Arrays.asList("id", "url", "database", "is_delete"), 1, 0, null);
        // Reuses the built-in record when one exists; otherwise it creates t_start_sys, which the
        // cleanup removes afterwards.
        String id = before.isEmpty()
                ? config().create(Arrays.asList(values("name", "t_start_sys", "type", "iiot_postgresql", "connect_type", "jdbc",
                        "url", "jdbc:postgresql://10.0.0.9:5432/old?currentSchema=old", "is_sys_db", true))).getId()
                : (String) before.get(0).get("id");
        // Stale url, database and is_delete values, which startUp must replace.
        config().browse(id).call("update", values("url", "jdbc:postgresql://10.0.0.9:5432/old?currentSchema=old", "database", "old", "is_delete", true));

        // startUp runs while dbcp.properties names a url whose database is iiot and whose
        // currentSchema is public.
        withDbcp("jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=public", () -> engine.meta().get("iiot_postgresql_startup").call("startUp"));

        Map<String, Object> row = config().browse(id).read(Arrays.asList("url", "database", "is_delete")).get(0);
        // Puts the saved fields back before asserting, so a failure cannot leave the built-in
        // record altered.
        if (!before.isEmpty()) {
            Map<String, Object> restore = new HashMap<>(before.get(0));
            restore.remove("id");
            config().browse(id).call("update", restore);
        }
        // startUp keeps the dbcp url and appends &encoding=UTF-8&timezone=UTC; the database name
        // iiot is taken from the path of that url.
        assertEquals("jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=public&encoding=UTF-8&timezone=UTC", row.get("url"));
        assertEquals("iiot", row.get("database"));
        assertEquals(Boolean.FALSE, row.get("is_delete"));
        // searchOrigin: stored rows only (search falls back to the built-in list).
        assertFalse(engine.meta().get("iiot_db_config_type").<List<?>>call("searchOrigin", Filter.equal("db_type_key", "PostgreSQL"),
                Arrays.asList("db_type_value"), 1, 0, null).isEmpty());
    }

    @Test
    void startWithoutCurrentSchemaUsesPublic() throws Exception {
        Filter builtIn = Filter.AND(Filter.equal("type", "iiot_postgresql"), Filter.equal("is_sys_db", true));
        // schema_name is saved as well, because this test reads it and the restore writes back
        // every saved field.
        List<Map<String, Object>> before = config().search(builtIn, Arrays.asList("id", "url", "database", "schema_name", "is_delete"), 1, 0, null);
        String id = before.isEmpty()
                ? config().create(Arrays.asList(values("name", "t_start_sys", "type", "iiot_postgresql", "connect_type", "jdbc",
                        "url", "jdbc:postgresql://10.0.0.9:5432/old?currentSchema=old", "is_sys_db", true))).getId()
                : (String) before.get(0).get("id");

        // This dbcp url has no query part at all.
        withDbcp("jdbc:postgresql://127.0.0.1:5432/iiot", () -> engine.meta().get("iiot_postgresql_startup").call("startUp"));

        Map<String, Object> row = config().browse(id).read(Arrays.asList("url", "schema_name")).get(0);
        if (!before.isEmpty()) {
            Map<String, Object> restore = new HashMap<>(before.get(0));
            restore.remove("id");
            config().browse(id).call("update", restore);
        }
        // With no currentSchema in the url, startUp adds ?currentSchema=public itself, before the
        // encoding and timezone parameters, and stores public as schema_name.
        assertEquals("jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=public&encoding=UTF-8&timezone=UTC", row.get("url"));
        assertEquals("public", row.get("schema_name"));
    }

    @Test
    void startGivesOldRecordsTheJdbcConnectType() {
        // Created with connect_type jdbc, because the model's own create requires one.
        String id = config().create(Arrays.asList(values("name", "t_start_old", "type", "iiot_postgresql", "connect_type", "jdbc",
                "url", "jdbc:postgresql://10.0.0.9:5432/old?currentSchema=old"))).getId();
        // A record from before connect_type existed: the engine's own update, past the model's checks.
        config().browse(id).callSuper(null, "update", values("connect_type", null));

        // Unlike the tests above, this startUp runs with the default dbcp.properties.
        engine.meta().get("iiot_postgresql_startup").call("startUp");

        // startUp must have restored jdbc as the connect_type.
        assertEquals("jdbc", config().browse(id).read(Arrays.asList("connect_type")).get(0).get("connect_type"));
    }
}
