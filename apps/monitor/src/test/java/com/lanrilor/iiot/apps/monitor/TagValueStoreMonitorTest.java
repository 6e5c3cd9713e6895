package com.lanrilor.iiot.apps.monitor;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 10: rows and disk use per property in the time-series store (InfluxDB as the default store),
 * for the tag values thing wrote there.
 */
class TagValueStoreMonitorTest {
    private static final String URL = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    private static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    private static final String DB = "iiot_monitor_" + RUN;
    private static final long T0 = 1_700_000_000_000L;
    private static final DateTimeFormatter F = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.ofHours(8));
    private static String entityId;

    @BeforeAll
    static void boot() throws Exception {
        ThingEngine.engine();
        Map<String, Object> connect = new HashMap<>();
        connect.put("connect_type", "http");
        connect.put("url", URL + "/" + DB);
        connect.put("username", "");
        connect.put("password", "");
        model("iiot_influxdb").call("init", connect);
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        model("time_series_store").call("addConsumer", "Double", 1000, 200L, 1);
        entityId = ThingEngine.entityInPlace(ThingEngine.deviceModelWithTag("m_" + RUN), "dev_" + RUN, null);
        for (int i = 0; i < 3; i++) {
            long t = T0 + i * 1000L;
            model("time_series_store").call("storeTagValue", t, t, entityId, "temp", t, "good", 1.0 + i);
        }
        assertNotNull(await(() -> {
            List<Map<String, Object>> rows = model("iiot_influxdb").call("query", "SELECT count(current_value) FROM device_tag_value_double WHERE custom_property_id = '" + entityId + "_temp'");
            return rows != null && !rows.isEmpty() && ((Number) rows.get(0).get("count")).intValue() == 3 ? true : null;
        }, 20000), "values never reached InfluxDB");
    }

    @AfterAll
    static void dropDatabase() {
        model("iiot_influxdb").call("deleteDB", DB);
    }

    private static Filter window(Object properties) {
        Filter f = Filter.greaterOrEqual("base_time", F.format(Instant.ofEpochMilli(T0 - 60_000)));
        f.and(Filter.lessOrEqual("base_time", F.format(Instant.ofEpochMilli(T0 + 60_000))));
        f.and(Filter.in("entity_custom_property_id", properties));
        return f;
    }

    @Test
    void searchCountsRowsAndDiskUsePerProperty() {
        List<String> ids = new ArrayList<>(Arrays.asList(entityId + "_temp", entityId + "_note"));
        List<Map<String, Object>> rows = model("iiot_tag_value_store_monitor").call("search", window(ids),
                Collections.singletonList("*"), 10, 0, null);
        assertEquals(2, rows.size());
        Map<String, Object> temp = rows.get(0);
        assertEquals(entityId + "_temp", temp.get("custom_property_id"));
        assertEquals(3L, ((Number) temp.get("cnt")).longValue());
        assertEquals(100.0, ((Number) temp.get("cnt_rate")).doubleValue());
        assertEquals("dev_" + RUN, temp.get("entity_name"));
        assertEquals("温度", temp.get("property_name"));
        assertTrue(((Number) temp.get("disk_usage")).doubleValue() >= 0);
        assertEquals(0L, ((Number) rows.get(1).get("cnt")).longValue());
        assertEquals(2L, (long) (Long) model("iiot_tag_value_store_monitor").call("count", window(ids)));
    }

    @Test
    void rowsSortByANameThatOnePropertyLacks() {
        List<String> ids = new ArrayList<>(Arrays.asList(entityId + "_temp", entityId + "_gone_" + RUN));
        List<Map<String, Object>> rows = model("iiot_tag_value_store_monitor").call("search", window(ids),
                Collections.singletonList("*"), 10, 0, "property_name DESC");
        assertEquals(entityId + "_temp", rows.get(0).get("custom_property_id"));
        assertEquals(2, rows.size());
    }

    @Test
    void allPropertiesOfAnEntityAndMissingTimeRange() {
        List<String> all = new ArrayList<>(Collections.singletonList(entityId + "_*"));
        // the entity's own tags and the online tag it inherits
        assertEquals(3L, (long) (Long) model("iiot_tag_value_store_monitor").call("count", window(all)));
        Filter noRange = Filter.in("entity_custom_property_id", all);
        List<Map<String, Object>> rows = model("iiot_tag_value_store_monitor").call("search", noRange, null, 10, 0, null);
        assertTrue(rows.isEmpty());
    }

    @Test
    void aStoreWithoutMonitorSupportIsRefused() {
        model("time_series_store").call("setDefault_store_model", "iiot_tdengine_none");
        try {
            List<String> ids = new ArrayList<>(Collections.singletonList(entityId + "_temp"));
            assertThrows(RuntimeException.class, () -> model("iiot_tag_value_store_monitor").call("count", window(ids)));
        } finally {
            model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        }
    }
}
