/*
 * Boots the engine once and drives iiot_db_config through create, update, search and delete. It
 * checks that the model builds the url from host parts or parses host parts from a url, fills
 * data_model and is_time_series_db from the type, and refuses malformed input with messages found
 * somewhere in the cause chain. Every test names its rows with the t_dbm_ prefix, and
 * removeTestConfigs deletes those rows after each test. The last test covers iiot_db_config_type,
 * which lists the stored types or, when none are stored, a built-in list; it removes the stored
 * rows and re-creates them afterwards.
 */
package com.lanrilor.iiot.apps.dbmanagement;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** iiot_db_config and iiot_db_config_type through the engine (MariaDB holds the records). */
class DbManagementTest {
    /**
     * Shared by all tests; config fetches the model from its meta on every call.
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
     * Builds a map from alternating key and value arguments; an odd count throws on the last key.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static Map<String, Object> readOne(String id) {
        // Reads back only the derived fields; browsing one id yields a single row.
        return config().browse(id).read(Arrays.asList("url", "ip", "port", "database", "schema_name", "data_model", "is_time_series_db")).get(0);
    }

    @AfterEach
    void removeTestConfigs() {
        // Up to 100 rows whose name matches t_dbm_; rows marked is_delete are not returned, which
        // is why the tests clear that flag before they end.
        List<Map<String, Object>> rows = config().search(Filter.like("name", "t_dbm_"), Arrays.asList("id", "name"), 100, 0, null);
        List<String> ids = rows.stream().map(r -> (String) r.get("id")).collect(Collectors.toList());
        if (!ids.isEmpty()) {
            // A single delete call covers every id, and a row still marked is_sys_db would make it
            // throw.
            config().browse(ids).call("delete");
        }
    }

    @Test
    void createBuildsUrlFromHostPartsAndUpdateRebuildsIt() {
        RecordSet created = config().create(Arrays.asList(values("name", "t_dbm_pg", "type", "iiot_postgresql",
                "connect_type", "ip", "ip", "127.0.0.1", "port", 5432, "database", "iiot", "schema_name", "public")));
        Map<String, Object> row = readOne(created.getId());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=public", row.get("url"));
        assertEquals("iiot_postgresql_data_model", row.get("data_model"));
        assertEquals(Boolean.FALSE, row.get("is_time_series_db"));

        // Changing the type to iiot_tdengine on update rebuilds the url with the TAOS-RS scheme
        // and marks the config as a time-series database.
        config().browse(created.getId()).call("update", values("type", "iiot_tdengine", "connect_type", "ip",
                "ip", "127.0.0.1", "port", 6041, "database", "iiot"));
        row = readOne(created.getId());
        assertEquals("jdbc:TAOS-RS://127.0.0.1:6041/iiot", row.get("url"));
        assertEquals("iiot_tdengine_data_model", row.get("data_model"));
        assertEquals(Boolean.TRUE, row.get("is_time_series_db"));
    }

    @Test
    void createParsesJdbcAndHttpUrls() {
        // Connect type jdbc works the other way round: host, port and database are parsed from the
        // url, here db1, 1521 and ORCL from the Oracle thin form.
        String oracle = config().create(Arrays.asList(values("name", "t_dbm_ora", "type", "iiot_oracle",
                "connect_type", "jdbc", "url", "jdbc:oracle:thin:@db1:1521:ORCL"))).getId();
        Map<String, Object> row = readOne(oracle);
        assertEquals("db1", row.get("ip"));
        // The port may come back as any Number type, so it is compared through intValue.
        assertEquals(1521, ((Number) row.get("port")).intValue());
        assertEquals("ORCL", row.get("database"));

        // currentSchema s1 is read from the query string even though the ssl parameter follows it.
        String pg = config().create(Arrays.asList(values("name", "t_dbm_pgjdbc", "type", "iiot_postgresql",
                "connect_type", "jdbc", "url", "jdbc:postgresql://127.0.0.1:5432/iiot?currentSchema=s1&ssl=false"))).getId();
        row = readOne(pg);
        assertEquals("127.0.0.1", row.get("ip"));
        assertEquals("iiot", row.get("database"));
        assertEquals("s1", row.get("schema_name"));

        String influx = config().create(Arrays.asList(values("name", "t_dbm_influx", "type", "iiot_influxdb",
                "connect_type", "http", "url", "http://127.0.0.1:8086/iiot"))).getId();
        row = readOne(influx);
        assertEquals("127.0.0.1", row.get("ip"));
        assertEquals(8086, ((Number) row.get("port")).intValue());
        assertEquals("iiot", row.get("database"));
    }

    @Test
    void malformedInputIsRefused() {
        // A PostgreSQL url must carry currentSchema first.
        Exception e = assertThrows(Exception.class, () -> config().create(Arrays.asList(values("name", "t_dbm_bad",
                "type", "iiot_postgresql", "connect_type", "jdbc", "url", "jdbc:postgresql://127.0.0.1:5432/iiot"))));
        // The fragment is searched in the messages of the whole cause chain, since the engine may
        // wrap the exception.
        assertTrue(messages(e).contains("格式不正确"), messages(e));
        e = assertThrows(Exception.class, () -> config().create(Arrays.asList(values("name", "t_dbm_bad",
                "type", "iiot_mysql", "connect_type", "ip", "ip", "127.0.0.1", "port", 70000, "database", "iiot"))));
        assertTrue(messages(e).contains("[1, 65535]"), messages(e));
        // Connect type http is refused for an iiot_mysql config even with a well-formed url.
        e = assertThrows(Exception.class, () -> config().create(Arrays.asList(values("name", "t_dbm_bad",
                "type", "iiot_mysql", "connect_type", "http", "url", "http://127.0.0.1:8086/iiot"))));
        assertTrue(messages(e).contains("数据库类型"), messages(e));
    }

    @Test
    void builtInDatabaseCannotBeDeletedAndSearchHidesDeleted() {
        String sys = config().create(Arrays.asList(values("name", "t_dbm_sys", "type", "iiot_mysql",
                "connect_type", "jdbc", "url", "jdbc:mysql://127.0.0.1:3306/iiot", "is_sys_db", true))).getId();
        Exception e = assertThrows(Exception.class, () -> config().browse(sys).call("delete"));
        assertTrue(messages(e).contains("内置数据源"), messages(e));
        // Clearing the flag lets the later delete and the after-each cleanup succeed.
        config().browse(sys).call("update", values("is_sys_db", false));

        String hidden = config().create(Arrays.asList(values("name", "t_dbm_hidden", "type", "iiot_mysql",
                "connect_type", "jdbc", "url", "jdbc:mysql://127.0.0.1:3306/iiot", "is_delete", true))).getId();
        List<Map<String, Object>> found = config().search(Filter.like("name", "t_dbm_"), Arrays.asList("id", "name"), 100, 0, null);
        assertTrue(found.stream().noneMatch(r -> hidden.equals(r.get("id"))));
        assertTrue(found.stream().anyMatch(r -> sys.equals(r.get("id"))));
        // Without a property list every field comes back.
        assertTrue(config().search(Filter.equal("id", sys)).get(0).containsKey("url"));
        // Clears the flag so that removeTestConfigs can find this row and delete it.
        config().browse(hidden).call("update", values("is_delete", false));

        config().browse(sys).call("delete");
        assertTrue(config().search(Filter.equal("id", sys), Arrays.asList("id", "name"), 1, 0, null).isEmpty());
    }

    @Test
    void dbTypeListGivesStoredTypesElseBuiltInOnes() {
        RecordSet types = engine.meta().get("iiot_db_config_type");
        // Once any type is stored, the list holds only stored types, so the built-in iiot_gaussdb
        // is absent.
        types.create(values("db_type_key", "t_dbm_type", "db_type_value", "iiot_t_dbm"));
        List<Map<String, Object>> withStored = types.call("search", null, Arrays.asList("db_type_key", "db_type_value"), 100, 0, null);
        assertTrue(withStored.stream().anyMatch(r -> "iiot_t_dbm".equals(r.get("db_type_value"))));
        assertTrue(withStored.stream().noneMatch(r -> "iiot_gaussdb".equals(r.get("db_type_value"))));

        // With nothing stored the list is the built-in one; the stored rows are put back afterwards.
        List<Map<String, Object>> stored = types.call("searchOrigin", null, Arrays.asList("id", "db_type_key", "db_type_value"), 100, 0, null);
        types.browse(stored.stream().map(r -> (String) r.get("id")).collect(Collectors.toList())).delete();
        try {
            List<Map<String, Object>> list = types.call("search", null, Arrays.asList("db_type_key", "db_type_value"), 100, 0, null);
            // The built-in list has 7 types.
            assertEquals(7, list.size());
            assertTrue(list.stream().anyMatch(r -> "iiot_gaussdb".equals(r.get("db_type_value"))));
            // a lookup that matches no type finds none
            assertTrue(types.<List<?>>call("search", Filter.equal("db_type_value", "iiot_t_dbm_none"), Arrays.asList("db_type_key"), 100, 0, null).isEmpty());
        } finally {
            // Runs even when an assertion fails; it re-creates every stored type except the one
            // this test added, under new ids.
            List<Map<String, Object>> back = new ArrayList<>();
            for (Map<String, Object> r : stored) {
                if (!"t_dbm_type".equals(r.get("db_type_key"))) {
                    back.add(values("db_type_key", r.get("db_type_key"), "db_type_value", r.get("db_type_value")));
                }
            }
            if (!back.isEmpty()) {
                types.create(back);
            }
        }
    }

    private static String messages(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Walks the cause chain and joins each message with " | "; a null message is appended as
        // null.
        for (Throwable c = t; c != null; c = c.getCause()) {
            sb.append(c.getMessage()).append(" | ");
        }
        return sb.toString();
    }
}
