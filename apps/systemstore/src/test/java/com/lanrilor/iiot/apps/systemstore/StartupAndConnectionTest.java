package com.lanrilor.iiot.apps.systemstore;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.engine.utils.Tuple;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.rpc;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.values;
import static com.lanrilor.iiot.apps.systemstore.StoreTestSupport.withDbcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The system store's start registers the engine database; connection tests reach the stores. */
class StartupAndConnectionTest {
    private static EngineBoot engine;

    @BeforeAll
    static void boot() {
        engine = EngineBoot.start();
    }

    /**
     * Rows of the database type list whose key equals the given one, at most 10.
     */
    private static List<Map<String, Object>> types(String key) {
        return engine.meta().get("iiot_db_config_type").call("searchOrigin", Filter.equal("db_type_key", key),
                Arrays.asList("id", "db_type_value"), 10, 0, null);
    }

    @Test
    void startRegistersEngineDatabaseAndItsType() {
        List<Map<String, Object>> rows = engine.meta().get("iiot_db_config").search(Filter.equal("id", "iiot_db_config_mysql"),
                Arrays.asList("type", "url", "connect_type", "is_sys_db", "data_model"), 1, 0, null);
        assertEquals(1, rows.size());
        assertEquals("iiot_mysql", rows.get(0).get("type"));
        // The engine's own database row takes its url from dbcp.properties, so this holds for
        // whatever database the tests run against.
        assertEquals(ConfigUtils.load("dbcp.properties").getProperty("url"), rows.get(0).get("url"));
        assertEquals("jdbc", rows.get(0).get("connect_type"));
        assertEquals(Boolean.TRUE, rows.get(0).get("is_sys_db"));
        assertEquals("iiot_mysql_data_model", rows.get(0).get("data_model"));
        assertEquals("iiot_mysql", types("Mysql").get(0).get("db_type_value"));
    }

    @Test
    void startOnPostgresqlRegistersItAsBuiltIn() throws Exception {
        RecordSet dbConfig = engine.meta().get("iiot_db_config");
        // startUp reads dbcp.properties again, here pointed at PostgreSQL, and registers that
        // database as the built-in one.
        withDbcp(StoreTestSupport.PG_URL, () -> {
            engine.meta().get("iiot_system_store_startup").call("startUp");
            return null;
        });
        try {
            Map<String, Object> row = dbConfig.browse("iiot_db_config_postgresql")
                    .read(Arrays.asList("type", "url", "ip", "port", "database", "schema_name", "is_sys_db")).get(0);
            assertEquals(StoreTestSupport.PG_URL, row.get("url"));
            // Worked from PG_URL: currentSchema=public gives schema_name public, and the url gives
            // port 5432.
            assertEquals("public", row.get("schema_name"));
            assertEquals(5432, ((Number) row.get("port")).intValue());
            assertEquals(Boolean.TRUE, row.get("is_sys_db"));
            assertFalse(types("PostgreSQL").isEmpty());
        } finally {
            // Runs even when an assertion fails, so the PostgreSQL row does not outlive this test.
            // is_sys_db is cleared before the delete.
            dbConfig.browse("iiot_db_config_postgresql").call("update", values("is_sys_db", false));
            dbConfig.browse("iiot_db_config_postgresql").call("delete");
        }
    }

    @Test
    void testConnectionOfDbManagementReachesTheStores() throws Exception {
        int port = engine.startHttp();
        String ok = new String(rpc(port, "iiot_db_config", "testConnection", "{\"dbInfo\":{\"type\":\"iiot_mysql\",\"connect_type\":\"jdbc\","
                + "\"url\":\"jdbc:mysql://127.0.0.1:3306/iiot\",\"username\":\"iiot\",\"password\":\"iiot\"}}").body(), StandardCharsets.UTF_8);
        // The RPC returns the whole JSON reply; only the pass or fail text inside it is checked.
        assertTrue(ok.contains("连通性测试通过"), ok);
        String bad = new String(rpc(port, "iiot_db_config", "testConnection", "{\"dbInfo\":{\"type\":\"iiot_mysql\",\"connect_type\":\"jdbc\","
                + "\"url\":\"jdbc:mysql://127.0.0.1:3306/iiot\",\"username\":\"iiot\",\"password\":\"wrong\"}}").body(), StandardCharsets.UTF_8);
        assertTrue(bad.contains("连通性测试失败"), bad);

        // Called directly, the model returns the bare text, so the comparison is exact.
        String pg = engine.meta().get("iiot_db_config").call("testConnection", values("type", "iiot_postgresql", "connect_type", "ip",
                "ip", "127.0.0.1", "port", 5432, "database", "iiot", "username", "iiot", "password", "iiot"));
        assertEquals("连通性测试通过", pg);

        // No Oracle server can be had: the Oracle store builds the thin url, the driver loads and
        // the refused connection comes back as a failed test.
        Tuple<Boolean, String> oracle = engine.meta().get("iiot_oracle_store").call("testConnection", values("connect_type", "ip",
                "ip", "127.0.0.1", "port", 1, "database", "ORCL", "username", "iiot", "password", "iiot"));
        assertFalse(oracle.getItem1());
        assertFalse(oracle.getItem2() == null || oracle.getItem2().isEmpty());
    }
}
