package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine booted once for the module's tests the way the start boots it (thing's test engine,
 * with its seed of root models), InfluxDB as the default time-series store, and the inputs the tests
 * make: a device model with tags "temp" (Double) and "note" (String) and its entities.
 */
final class AlarmEngine {
    static final String INFLUX = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    private static String modelId;

    private AlarmEngine() {
    }

    static synchronized void boot() throws Exception {
        ThingEngine.engine();
        if (modelId != null) {
            return;
        }
        Map<String, Object> connect = new HashMap<>();
        connect.put("connect_type", "http");
        connect.put("url", INFLUX + "/iiot_alarm");
        connect.put("username", "");
        connect.put("password", "");
        model("iiot_influxdb").call("init", connect);
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        if (!Boolean.TRUE.equals(model("iiot_influxdb").call("existsDB", "sie_alarm"))) {
            model("iiot_influxdb").call("createDB", "sie_alarm");
        }
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("al_"));
    }

    static String modelId() {
        return modelId;
    }

    static String entity() {
        return ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
    }

    /** A device report of the entity's tags through thing's ingest, as a device sends it. */
    static void report(String entityId, Map<String, Object> values) {
        long ts = System.currentTimeMillis();
        Map<String, Object> ps = new HashMap<>(values);
        ps.put("qs", new HashMap<>());
        Map<String, Object> m = new HashMap<>();
        m.put("id", entityId);
        m.put("ps", Collections.singletonMap(String.valueOf(ts), ps));
        Map<String, Object> data = new HashMap<>();
        data.put("dataType", "ReportData");
        data.put("models", Collections.singletonList(m));
        Map<String, Object> report = new HashMap<>();
        report.put("seq", 1);
        report.put("ts", ts);
        report.put("reporter", entityId);
        report.put("type", "data");
        report.put("data", data);
        model("iiot_datareport_processor").call("execute", JSON.toJSONString(report));
    }

    /** One condition of a simple rule: the tag compared with constant bounds. */
    static Map<String, Object> cond(String tag, String type, String leftSymbol, String lvalue, String rightSymbol, String rvalue) {
        Map<String, Object> c = new HashMap<>();
        c.put("property_id", tag);
        c.put("property_type", type);
        c.put("property_value_type", "0");
        c.put("left_symbol", leftSymbol);
        c.put("lvalue", lvalue);
        c.put("right_symbol", rightSymbol);
        c.put("rvalue", rvalue);
        c.put("rate_of_change_alarm", false);
        return c;
    }

    /** The simple-rule text: prefix form, e.g. ["|", [tag, "=", cond], [tag, "=", cond]]. */
    static String easy(Object... items) {
        List<Object> list = new ArrayList<>();
        for (Object o : items) {
            if (o instanceof Map) {
                Map<?, ?> c = (Map<?, ?>) o;
                List<Object> op = new ArrayList<>();
                op.add(c.get("property_id"));
                op.add("=");
                op.add(c);
                list.add(op);
            } else {
                list.add(o);
            }
        }
        return JSON.toJSONString(list);
    }

    static Map<String, Object> rule(String name, Map<String, Object> fields) {
        Map<String, Object> r = new HashMap<>();
        r.put("name", name);
        r.put("model_id", modelId);
        r.put("alarm_type", "1");
        r.put("alarm_mode", "0");
        r.put("is_alarm_release_confirm", false);
        r.put("complex_rules", false);
        r.putAll(fields);
        return r;
    }

    static String createRule(Map<String, Object> rule) {
        RecordSet created = model("iiot_alarm_rules").call("create", new ArrayList<>(Collections.singletonList(rule)));
        return created.getId();
    }

    /** The pending event of the rule on the entity in Redis, null while there is none. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> event(String ruleId, String entityId) {
        Map<String, Object> e = model("iiot_alarm_event_cache").call("getEventCache", ruleId, entityId);
        Map<String, Object> redis = (Map<String, Object>) e.get("redisCache");
        return redis == null || redis.isEmpty() ? null : redis;
    }
}
