package com.lanrilor.iiot.apps.storemanagement;

import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.map;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Store configuration (iiot_store_config): update through the endpoint, search, the start that
 * initialises the default store and chooses thing's history store from the configuration, and the
 * node lists of TDengine and InfluxDB.
 */
class StoreConfigTest {

    /**
     * InfluxDB as default, warm 30 and cold 60 days, one disk alarm on node 1 with the given
     * threshold; also puts the default back after tests.
     */
    private static Map<String, Object> influxConfig(double threshold) {
        return map("default_db", "iiot_influxdb", "warm_retention_policy", 30, "cold_retention_policy", 60,
                "alarms", Collections.singletonList(map("id", "1", "alarm_type", "disk", "alarm_condition", ">",
                        "alarm_threshold", threshold, "alarm_content", "node #host# at #store#G")));
    }

    @Test
    void updateThroughTheEndpointIsSearchedBackAndTheStartChoosesTheDefaultStore() {
        // Through the endpoint the config goes under "values"; a direct model call takes the map
        // itself.
        JSONObject answer = StoreEngine.rpc("iiot_store_config", "update", map("values", influxConfig(12.5)));
        assertTrue(answer.containsKey("result"), answer.toJSONString());

        JSONObject found = StoreEngine.rpc("iiot_store_config", "search", map()).getJSONArray("result").getJSONObject(0);
        assertEquals("iiot_influxdb", found.getString("default_db"));
        assertEquals(30, found.getIntValue("warm_retention_policy"));
        assertEquals(60, found.getIntValue("cold_retention_policy"));
        JSONArray alarms = found.getJSONArray("alarms");
        assertEquals(1, alarms.size(), found.toJSONString());
        // The request sends no name; the alarm comes back named after the node's host.
        assertEquals("127.0.0.1", alarms.getJSONObject(0).getString("name"));
        assertEquals(12.5, alarms.getJSONObject(0).getDoubleValue("alarm_threshold"));
        assertEquals(">", alarms.getJSONObject(0).getString("alarm_condition"));
        // the InfluxDB store was initialised on the configured database
        assertTrue((Boolean) model("iiot_influxdb").call("existsDB", StoreEngine.INFLUX_DB));

        // the start (as the host runs it) takes thing's history store from the configuration
        model("time_series_store").call("setDefault_store_model", "time_series_store");
        model("iiot_store_management_startup").call("startUp");
        model("iiot_store_management_startup").call("stop");
        assertEquals("iiot_influxdb", model("time_series_store").call("getDefault_store_model"));
        // With InfluxDB as default the string max length is Integer.MAX_VALUE; under TDengine it
        // is 40960.
        assertEquals(Integer.MAX_VALUE, (int) model("iiot_store_config").call("getStringMaxLength"));
    }

    @Test
    void theStopCancelsTheFiveCycleTasksOfTheStart() {
        // Each job is registered as iiot_store_config.<method name>.
        List<String> jobs = Arrays.asList("checkDish", "checkWarmExpireArchive", "checkWarmExpireArchiveRetry", "checkColdExpireArchive", "checkColdExpireArchiveRetry");
        model("iiot_store_management_startup").call("startUp");
        for (String job : jobs) {
            assertEquals("executing", model("iiot_task_info").<Map<String, Object>>call("getJobDetail", "iiot_store_config." + job).get("status"), job);
        }
        // as the host stops the app
        model("iiot_store_management_startup").call("stop");
        for (String job : jobs) {
            assertEquals("canceled", model("iiot_task_info").<Map<String, Object>>call("getJobDetail", "iiot_store_config." + job).get("status"), job);
        }
    }

    @Test
    void tdengineAsDefaultStoreCreatesTheTagValueTablesAndListsItsNodes() {
        try {
            // Making TDengine the default creates one tag-value table per value type.
            model("iiot_store_config").call("update", map("default_db", "iiot_tdengine", "warm_retention_policy", 365));
            for (String type : Arrays.asList("string", "boolean", "int", "double")) {
                assertTrue((Boolean) model("iiot_tdengine").call("existsTable", StoreEngine.TD_DB, "device_tag_value_" + type), type);
            }
            assertEquals(40960, (int) model("iiot_store_config").call("getStringMaxLength"));
            List<Map<String, Object>> nodes = model("iiot_store_config").call("getSeriesStoreNodeList", "iiot_tdengine");
            // TDengine lists one node, id 1, named localhost.
            assertEquals(Collections.singletonList(map("id", "1", "name", "localhost")), nodes);
            // the defaults made at start hold the alarm of TDengine's first node
            List<Map<String, Object>> byType = model("iiot_store_config").call("searchByStoreModelType",
                    Filter.equal("storeModelType", "iiot_tdengine"), Collections.singletonList("*"), 1, 0, "");
            Map<String, Object> alarm = ((List<Map<String, Object>>) byType.get(0).get("alarms")).get(0);
            assertEquals("localhost", alarm.get("name"));
            assertNotNull(alarm.get("alarm_condition"));
        } finally {
            // Puts InfluxDB back as the default, which the other tests expect.
            model("iiot_store_config").call("update", influxConfig(50.0));
        }
    }

    @Test
    void theAlarmOfTdengineNodeOneIsChangedAndSearchedBack() {
        try {
            // Two thresholds in turn, so the second update must replace the first.
            for (double threshold : new double[]{33.5, 44.5}) {
                JSONObject answer = StoreEngine.rpc("iiot_store_config", "update", map("values", map("default_db", "iiot_tdengine",
                        "alarms", Collections.singletonList(map("id", "1", "alarm_type", "disk", "alarm_condition", "<",
                                "alarm_threshold", threshold, "alarm_content", "node #host# at #store#G")))));
                assertTrue(answer.containsKey("result"), answer.toJSONString());
                JSONObject alarm = StoreEngine.rpc("iiot_store_config", "search", map()).getJSONArray("result").getJSONObject(0)
                        .getJSONArray("alarms").getJSONObject(0);
                assertEquals(threshold, alarm.getDoubleValue("alarm_threshold"), alarm.toJSONString());
                assertEquals("<", alarm.getString("alarm_condition"));
            }
        } finally {
            model("iiot_store_config").call("update", influxConfig(50.0));
        }
    }

    @Test
    void updateRefusesAStoreThatCannotBeReached() {
        model("iiot_store_config").call("update", influxConfig(50.0));
        // Points the TDengine system database at port 1, which the update cannot reach.
        StoreEngine.sysDb("iiot_tdengine", map("connect_type", "jdbc", "url", "jdbc:TAOS-RS://127.0.0.1:1/" + StoreEngine.TD_DB));
        try {
            JSONObject answer = StoreEngine.rpc("iiot_store_config", "update", map("values", map("default_db", "iiot_tdengine")));
            // The update fails naming the store, and InfluxDB stays the default both in
            // time_series_store and in the saved config.
            assertTrue(answer.getJSONObject("error").getString("message").contains("iiot_tdengine"), answer.toJSONString());
            assertEquals("iiot_influxdb", model("time_series_store").call("getDefault_store_model"));
            assertEquals("iiot_influxdb", model("iiot_store_config").search(null, null, 1, 0, "").get(0).get("default_db"));
        } finally {
            // Puts the working URL back for later tests.
            StoreEngine.sysDb("iiot_tdengine", map("connect_type", "jdbc", "url", "jdbc:TAOS-RS://127.0.0.1:" + StoreEngine.tdPort() + "/" + StoreEngine.TD_DB));
        }
    }

    @Test
    void influxdbNodesComeFromTheClusterSettingsElseFromTheSystemDatabase() {
        StoreEngine.engine();
        List<Map<String, Object>> single = model("iiot_store_config").call("getSeriesStoreNodeList", "iiot_influxdb");
        // A single node, id 1, named after the InfluxDB host 127.0.0.1.
        assertEquals(Collections.singletonList(map("id", "1", "name", "127.0.0.1")), single);
    }
}
