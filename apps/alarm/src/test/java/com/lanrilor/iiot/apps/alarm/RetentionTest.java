package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: the retention of the alarm history, setting store.alarm_retention_policy through the store configuration. */
class RetentionTest {

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
        // InfluxDB, the default store of these tests, as the system time-series database of the
        // database management (the store configuration lists its nodes)
        RecordSet dbConfig = model("iiot_db_config");
        // The system InfluxDB row is created only when none exists, so booting again against the
        // same database adds no duplicate.
        if (dbConfig.count(Filter.AND(Filter.equal("type", "iiot_influxdb"), Filter.equal("is_sys_db", true))) == 0) {
            Map<String, Object> db = new HashMap<>();
            db.put("name", "sys_iiot_influxdb");
            db.put("type", "iiot_influxdb");
            db.put("is_sys_db", true);
            db.put("is_delete", false);
            db.put("is_time_series_db", true);
            db.put("connect_type", "http");
            // The alarm history goes to the iiot_alarm database on the INFLUX host the engine was
            // booted with.
            db.put("url", AlarmEngine.INFLUX + "/iiot_alarm");
            db.put("username", "");
            db.put("password", "");
            dbConfig.create(db);
        }
    }

    /**
     * Returns the stored retention as a string, or null when the key has no row yet (limit 1,
     * offset 0).
     */
    private static String stored() {
        List<Map<String, Object>> rows = model("iiot_system_configuration").search(Filter.equal("key", "store.alarm_retention_policy"),
                Collections.singletonList("value"), 1, 0, "");
        return rows.isEmpty() ? null : String.valueOf(rows.get(0).get("value"));
    }

    @Test
    void theRetentionIsSavedShownAndReset() {
        // 180 is the default value here, and reset later brings the key back to exactly this
        // value.
        List<Map<String, Object>> create = model("iiot_store_config").call("getCreateData", "alarm_retention_policy", 180);
        assertEquals("store.alarm_retention_policy", create.get(0).get("key"));
        assertEquals(Boolean.TRUE, create.get(0).get("unmodifiable"));
        // The key is created only when missing, because a reused database may already hold it.
        if (stored() == null) {
            model("iiot_system_configuration").create(create);
        }
        // The update takes the short name, while the stored row's key carries the "store." prefix.
        model("iiot_store_config").call("updateConfig", Collections.singletonMap("alarm_retention_policy", 90));
        // Values come back as strings, so 90 is read as "90".
        assertEquals("90", stored());
        Map<String, Object> shown = model("iiot_store_config").call("getSearchResultItem", "");
        assertEquals("90", String.valueOf(shown.get("alarm_retention_policy")));
        model("iiot_store_config").call("reset");
        assertEquals("180", stored());
        assertTrue(((Map<?, ?>) model("iiot_store_config").call("getSearchResultItem", "")).containsKey("alarm_retention_policy"));
    }
}
