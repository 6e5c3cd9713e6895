package com.lanrilor.iiot.apps.store;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A script's statistics of a device's history (iiot.sys.*, run by the program's testScript) on the
 * default store, InfluxDB and then TDengine (the stand-in): the device reports temp 10, 20, 30 within
 * one minute, each by-window function over that minute and standard / variance over it answer from
 * the store. Variance and standard deviation are the population ones, as both stores give them.
 */
class ScriptStatisticsTest {
    private static final String INFLUX = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    /**
     * Ten hex characters of a UUID without dashes give this run's database.
     */
    private static final String DB = "iiot_s_" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    /**
     * The reports at T0+1000, +2000 and +3000 all lie inside the minute from T0 to T0+60_000.
     */
    private static final long T0 = 1_700_000_040_000L;
    /**
     * Population variance of 10, 20, 30: the mean is 20, the squared deviations are 100 + 0 + 100
     * = 200, and 200 / 3 ≈ 66.67.
     */
    private static final double VARIANCE = 200.0 / 3;
    private static TDengineStandIn td;
    private static String entityId;

    @BeforeAll
    static void boot() throws Exception {
        ThingEngine.engine();
        td = TDengineStandIn.start(0);
        entityId = ThingEngine.entityInPlace(ThingEngine.deviceModelWithTag(ThingEngine.unique("s_")), ThingEngine.unique("dev_"), null);
        model("time_series_store").call("addConsumer", "Double", 1000, 200L, 1);
    }

    @AfterAll
    static void stop() throws Exception {
        // The TDengine test switches the default store, so the default is set back to
        // iiot_influxdb.
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        model("iiot_influxdb").call("deleteDB", DB);
        td.close();
    }

    @Test
    void scriptStatisticsOfReportsInInfluxdb() throws Exception {
        model("iiot_influxdb").call("init", map("connect_type", "http", "url", INFLUX + "/" + DB, "username", "", "password", ""));
        reportAndCheck("iiot_influxdb");
    }

    @Test
    void scriptStatisticsOfReportsInTdengine() throws Exception {
        setConfig("tdstore_proxy_url_is_enable", "true");
        setConfig("tdstore_proxy_url", "http://127.0.0.1:" + td.port());
        model("iiot_tdengine").call("init", map("connect_type", "jdbc", "url", "jdbc:TAOS-RS://127.0.0.1:" + td.port() + "/" + DB,
                "username", "root", "password", "taosdata"));
        // Creates one table per value type with the columns and tag the writer fills.
        for (String[] t : new String[][]{{"double", "DOUBLE"}, {"int", "BIGINT"}, {"string", "BINARY(1024)"}, {"boolean", "BOOL"}}) {
            model("iiot_tdengine").call("createTable", DB, "device_tag_value_" + t[0],
                    " (time TIMESTAMP,ts BIGINT,cloud_ts BIGINT,qs BINARY(64),current_value " + t[1] + ") TAGS (custom_property_id BINARY(128))");
        }
        reportAndCheck("iiot_tdengine");
    }

    /** The reports stored through thing's writer into the default store, then each function run by a script. */
    private static void reportAndCheck(String store) throws Exception {
        model("time_series_store").call("setDefault_store_model", store);
        for (int i = 1; i <= 3; i++) {
            // With i = 1..3, t is T0+1000, T0+2000 and T0+3000, and the value is 10, 20, 30.
            long t = T0 + i * 1000L;
            model("time_series_store").call("storeTagValue", t, t, entityId, "temp", t, "good", 10.0 * i);
        }
        // Reports reach the store asynchronously through the consumers. await keeps polling while
        // the check gives null, for up to 20 s.
        assertNotNull(await(() -> {
            List<?> rows = (List<?>) script("count", "");
            return rows.size() == 1 && value(rows) == 3 ? true : null;
        }, 20000), "the reports never reached " + store);

        Map<String, Double> byWindow = new LinkedHashMap<>();
        byWindow.put("maxByTime", 30.0);
        byWindow.put("minByTime", 10.0);
        byWindow.put("sumByTime", 60.0);
        byWindow.put("avgByTime", 20.0);
        byWindow.put("firstByTime", 10.0);
        byWindow.put("lastByTime", 30.0);
        // Spread is 30 − 10 = 20, and the middle of 10, 20, 30 is 20.
        byWindow.put("spreadByTime", 20.0);
        byWindow.put("middleByTime", 20.0);
        byWindow.put("countByTime", 3.0);
        byWindow.put("discountByTime", 3.0);
        byWindow.put("varianceByTime", VARIANCE);
        byWindow.put("standardByTime", Math.sqrt(VARIANCE));
        for (Map.Entry<String, Double> f : byWindow.entrySet()) {
            assertEquals(f.getValue(), value(script(f.getKey(), "60, ")), 1e-9, store + " " + f.getKey());
        }
        assertEquals(VARIANCE, value(script("variance", "")), 1e-9, store + " variance");
        assertEquals(Math.sqrt(VARIANCE), value(script("standard", "")), 1e-9, store + " standard");
    }

    /** iiot.sys.&lt;function&gt; of the entity's temp over the minute of the reports, as a script gives it. */
    private static Object script(String function, String interval) {
        // With interval "60, " the script reads iiot.sys.maxByTime(['<id>'], ['temp'], 60,
        // 1700000040000L, 1700000100000L). With "" the 60 is left out.
        return model("iiot_program_script_processor").call("testScript", "return iiot.sys." + function + "(['" + entityId + "'], ['temp'], "
                + interval + T0 + "L, " + (T0 + 60_000) + "L)", new HashMap<>());
    }

    /** The value of the one row a function answers for the one tag and window. */
    private static double value(Object answer) {
        List<?> rows = (List<?>) answer;
        assertEquals(1, rows.size(), String.valueOf(answer));
        return ((Number) ((Map<?, ?>) rows.get(0)).get("value")).doubleValue();
    }

    /** Sets a system configuration value the way an administrator does. */
    private static void setConfig(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        List<Map<String, Object>> rows = config.search(Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "");
        if (rows.isEmpty()) {
            config.create(map("category", "tdstore", "key", key, "value", value, "description", key));
        } else {
            config.browse((String) rows.get(0).get("id")).call("update", map("value", value));
        }
        // Both the stored record and setByKey get the value. A missing key is created under
        // category tdstore.
        config.call("setByKey", key, value);
    }

    private static Map<String, Object> map(Object... kv) {
        // Keys keep their insertion order.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
