/*
 * Drives the iiot_log_loki model against a LokiStub server on the loopback address. The @BeforeAll
 * step points the iiot_loki_url configuration row at that server and waits until
 * LokiConstant.IIOT_LOKI_SEARCH_URL reflects it, so every test depends on that switch having
 * finished. @AfterAll puts the row back, or deletes it if setup created it, and then stops the
 * server. Each test records a nanosecond start time, writes lines labelled with the run id, and
 * polls queryRange until they appear, since sending happens apart from the call. The lines helper
 * turns each query_range answer into text ordered by timestamp.
 */
package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.loki.KeyLogUtils;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.loki.LokiStub;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * iiot_log_loki against the Loki stand-in: the push URL comes from the system configuration key
 * iiot_loki_url; a change of that key reaches iiot_base_config_async (subscriber base
 * iiot_base_deployment), which starts the client again.
 */
class LokiLogTest {
    /**
     * Shared by setup and teardown, and stopped only after the configuration row is restored.
     */
    private static LokiStub loki;
    /**
     * Stays null when setup had to create the configuration row, which tells restore to delete the
     * row rather than write a value back.
     */
    private static String oldUrl;
    /**
     * Id of the configuration row that setup changed, whether it was found or created.
     */
    private static String rowId;

    @BeforeAll
    static void pointLokiAtStandIn() throws Exception {
        // The port the server actually uses is read back through port(), not assumed from the
        // argument.
        loki = LokiStub.start(0);
        String url = "http://127.0.0.1:" + loki.port();
        Meta meta = TestEngine.meta();
        RecordSet conf = meta.get("iiot_system_configuration");
        // Looks for the existing row for this key. If there is none, one is created, and either
        // way the value that counts is set by the update below.
        RecordSet row = conf.find(Filter.equal("key", "iiot_loki_url"), 1, 0, null);
        if (!row.any()) {
            row = conf.create(new HashMap<String, Object>() {{
                put("category", "loki");
                put("key", "iiot_loki_url");
                put("value", "http://127.0.0.1:1");
            }});
        } else {
            // The previous URL is kept only for a row that already existed, so restore can write
            // it back.
            oldUrl = row.getStr("value");
        }
        rowId = row.getId();
        // Both branches end in the same update call, so the server URL always goes through the
        // model's update method.
        conf.browse(rowId).call("update", new HashMap<String, Object>() {{
            put("value", url);
        }});
        assertTrue(TestEngine.waitFor(10000, () -> (url + "/loki/api/v1/query_range").equals(LokiConstant.IIOT_LOKI_SEARCH_URL)),
                "the config change did not start Loki again: " + LokiConstant.IIOT_LOKI_SEARCH_URL);
    }

    @AfterAll
    static void restore() {
        RecordSet conf = TestEngine.meta().get("iiot_system_configuration");
        // A null oldUrl means the row exists only because of this test class.
        if (oldUrl == null) {
            conf.browse(rowId).call("delete");
        } else {
            conf.browse(rowId).call("update", new HashMap<String, Object>() {{
                put("value", oldUrl);
            }});
        }
        loki.stop();
    }

    @Test
    void writeAndQueryRange() {
        RecordSet log = TestEngine.meta().get("iiot_log_loki");
        // Start time in nanoseconds: 1500 ms becomes 1_500_000_000. Current epoch milliseconds
        // times 1_000_000 still fits in a long.
        long start = System.currentTimeMillis() * 1_000_000L;
        Map<String, String> labels = labels();
        log.call("infoWithLabels", "pump started " + TestEngine.RUN, labels);
        log.call("warnWithLabels", "pump hot " + TestEngine.RUN, labels());
        // the same text within a minute is sent once
        log.call("infoWithLabels", "pump started " + TestEngine.RUN, labels());

        Map<String, Object> query = new HashMap<>();
        query.put("test", TestEngine.RUN);
        // A list value lets one label match several values, here both levels written above.
        query.put("level", Arrays.asList("info", "warn"));
        // The wait needs exactly two lines. A third, duplicated "pump started" line would keep the
        // size at 3 and fail the wait.
        assertTrue(TestEngine.waitFor(5000, () -> lines(log.call("queryRange", query, start, null, 100L, "forward", "")).size() == 2));
        // The expected order follows the write order because lines() sorts by timestamp.
        assertEquals(Arrays.asList("pump started " + TestEngine.RUN, "pump hot " + TestEngine.RUN),
                lines(log.call("queryRange", query, start, null, 100L, "forward", "")));

        // the line filter: each comma-separated piece must occur
        assertEquals(Arrays.asList("pump hot " + TestEngine.RUN),
                lines(log.call("queryRange", query, start, null, 100L, "backward", "pump,hot")));
        Map<String, String> countLabels = new HashMap<>();
        countLabels.put("test", TestEngine.RUN);
        countLabels.put("level", "info");
        // Two info calls were made, but the duplicate within the minute is not sent, so the count
        // is 1.
        assertEquals(1L, (long) log.call("queryCount", countLabels, start, null, 100L, "backward", ""));

        // key logs carry the labels service, replica and type keylog
        KeyLogUtils.error(log, "key event " + TestEngine.RUN);
        Map<String, Object> keyLog = new HashMap<>();
        keyLog.put("type", "keylog");
        keyLog.put("service", "server");
        keyLog.put("replica", "server");
        keyLog.put("level", "error");
        // The line filter is the run id, so only this run's key log can match the fixed service,
        // replica and type labels.
        assertTrue(TestEngine.waitFor(5000, () -> lines(log.call("queryRange", keyLog, start, null, 100L, "backward", TestEngine.RUN))
                .equals(Arrays.asList("key event " + TestEngine.RUN))));
    }

    @Test
    void levelsNotEnabledAreNotSent() {
        RecordSet log = TestEngine.meta().get("iiot_log_loki");
        long start = System.currentTimeMillis() * 1_000_000L;
        try {
            // Only error stays enabled. The finally block turns all five levels back on so later
            // tests can send info and warn.
            log.call("updateLogLevels", Arrays.asList("error"));
            log.call("infoWithLabels", "quiet " + TestEngine.RUN, labels());
            log.call("errorWithLabels", "loud " + TestEngine.RUN, labels());
            Map<String, Object> query = new HashMap<>();
            query.put("test", TestEngine.RUN);
            // The wait ends once the error line is visible. The next query filters only by the run
            // id, so a sent "quiet" line would show up there and fail the assertEquals.
            assertTrue(TestEngine.waitFor(5000, () -> !lines(log.call("queryRange", query, start, null, 100L, "forward", "loud")).isEmpty()));
            assertEquals(Arrays.asList("loud " + TestEngine.RUN), lines(log.call("queryRange", query, start, null, 100L, "forward", TestEngine.RUN)));
        } finally {
            log.call("updateLogLevels", Arrays.asList("trace", "debug", "info", "warn", "error"));
        }
    }

    @Test
    void sameTextWithOtherLabelsIsSent() {
        RecordSet log = TestEngine.meta().get("iiot_log_loki");
        long start = System.currentTimeMillis() * 1_000_000L;
        // the same text for two devices within a minute: both lines are sent
        for (String device : Arrays.asList("d1", "d2")) {
            Map<String, String> labels = labels();
            labels.put("device", device);
            log.call("infoWithLabels", "valve open " + TestEngine.RUN, labels);
        }
        // Two lines with the same text show that the device label takes part in the duplicate
        // check.
        assertTrue(TestEngine.waitFor(5000, () -> lines(log.call("queryRange", mine(), start, null, 100L, "forward", "valve")).size() == 2));
    }

    @Test
    void reductionTextWithAPercentSignIsSent() {
        RecordSet log = TestEngine.meta().get("iiot_log_loki");
        long start = System.currentTimeMillis() * 1_000_000L;
        // The text holds a literal '%', and the empty array passes no arguments. The test only
        // needs the line to arrive.
        log.call("infoWithLabelsReduction", "tank " + TestEngine.RUN + " at 100%", labels(), new Object[0]);
        assertTrue(TestEngine.waitFor(5000, () -> !lines(log.call("queryRange", mine(), start, null, 100L, "forward", "tank")).isEmpty()));
    }

    @Test
    void errorRealIsSentWhenOnlyErrorIsEnabled() {
        RecordSet log = TestEngine.meta().get("iiot_log_loki");
        long start = System.currentTimeMillis() * 1_000_000L;
        try {
            log.call("updateLogLevels", Arrays.asList("error"));
            // The trailing "test", RUN pair is the label that mine() later queries on.
            log.call("errorReal", "real error " + TestEngine.RUN, "test", TestEngine.RUN);
            assertTrue(TestEngine.waitFor(5000, () -> !lines(log.call("queryRange", mine(), start, null, 100L, "forward", "real,error")).isEmpty()));
        } finally {
            log.call("updateLogLevels", Arrays.asList("trace", "debug", "info", "warn", "error"));
        }
    }

    /**
     * Matches every line this run wrote, whatever its level or type. Each test narrows the result
     * with its line filter.
     */
    private static Map<String, Object> mine() {
        Map<String, Object> query = new HashMap<>();
        query.put("test", TestEngine.RUN);
        return query;
    }

    /**
     * Returns a new mutable map on each call, so a caller can add a label such as device without
     * touching the maps of other calls.
     */
    private static Map<String, String> labels() {
        Map<String, String> labels = new HashMap<>();
        labels.put("test", TestEngine.RUN);
        labels.put("type", "device");
        return labels;
    }

    /** The log lines of a query_range answer, in the order of the answer. */
    private static List<String> lines(Object data) {
        List<String> lines = new ArrayList<>();
        JSONArray result = ((JSONObject) data).getJSONArray("result");
        List<JSONArray> values = new ArrayList<>();
        for (int i = 0; i < result.size(); i++) {
            JSONArray v = result.getJSONObject(i).getJSONArray("values");
            for (int j = 0; j < v.size(); j++) {
                values.add(v.getJSONArray(j));
            }
        }
        // Index 0 is the nanosecond timestamp as text. It is parsed to long so that "100" sorts
        // after "99"; as strings it would sort before it.
        values.sort((x, y) -> Long.compare(Long.parseLong(x.getString(0)), Long.parseLong(y.getString(0))));
        for (JSONArray v : values) {
            // Index 1 of each pair is the log line itself.
            lines.add(v.getString(1));
        }
        return lines;
    }
}
