package com.lanrilor.iiot.apps.logloki.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apihelper.ApiHelper;
import com.lanrilor.iiot.apps.base.common.loki.LokiConstant;
import com.lanrilor.iiot.loki.LokiStub;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

/**
 * The logloki start and Loki logs through iiot_log_loki (base's model), against the Loki stand-in;
 * the service name in distributed mode comes from the deployment helper stand-in.
 */
class LokiLogTest {

    private static final String URL_KEY = "iiot_loki_url";

    private static LokiStub loki;
    private static ApiHelper helper;
    private static EngineBoot engine;
    private static String savedUrl;
    private static boolean hadUrlRow;

    @BeforeAll
    static void boot() throws Exception {
        loki = LokiStub.start(0);
        // The helper stub reports service "iiot-svc-a" and replica "iiot-svc-a-0"; the
        // distributed-mode test expects this service name.
        helper = ApiHelper.start(0, "iiot-svc-a", "iiot-svc-a-0", List.of());
        // Set before the engine starts, so the startup can reach the helper stub.
        System.setProperty("sie.api.adapt.app.requestHost", "http://127.0.0.1:" + helper.port());
        engine = EngineBoot.start();
        RecordSet config = engine.meta().get("iiot_system_configuration");
        hadUrlRow = config.find(Filter.equal("key", URL_KEY)).any();
        if (hadUrlRow) {
            savedUrl = config.call("getByKeyWithoutCache", URL_KEY);
        } else {
            Map<String, Object> row = new HashMap<>();
            row.put("key", URL_KEY);
            row.put("category", "loki");
            config.create(row);
        }
        // Must be set before startUp, which derives the push and query_range URLs from it.
        config.call("setByKey", URL_KEY, "http://127.0.0.1:" + loki.port());
        startUp();
    }

    @AfterAll
    static void shutdown() {
        RecordSet config = engine.meta().get("iiot_system_configuration");
        if (hadUrlRow) {
            config.call("setByKey", URL_KEY, savedUrl);
        } else {
            config.find(Filter.equal("key", URL_KEY)).delete();
            engine.meta().get("redis_utils").call("hdel", "iiot:system_configuration:map", List.of(URL_KEY));
        }
        engine.stop();
        helper.stop();
        loki.stop();
    }

    private static void startUp() {
        engine.meta().get("iiot_log_loki_startup").call("startUp");
    }

    private static RecordSet log() {
        return engine.meta().get("iiot_log_loki");
    }

    /**
     * Arguments alternate key, value; an odd count throws on the missing value.
     */
    private static Map<String, String> labels(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(kv[i], kv[i + 1]);
        }
        return m;
    }

    /** [level, line] of each entry with the given labels in the last minutes, waiting for the push. */
    private static List<List<String>> read(Map<String, Object> labels, String line, int atLeast) throws Exception {
        long now = System.currentTimeMillis();
        List<List<String>> rows = new ArrayList<>();
        // Up to 50 attempts, 100 ms apart, since pushes reach Loki only after the sender's
        // interval.
        for (int i = 0; i < 50; i++) {
            // queryRange takes nanosecond bounds, so ±300_000 ms around now becomes
            // ±300_000_000_000 ns; at most 100 entries, oldest first.
            JSONObject data = (JSONObject) log().call("queryRange", labels, (now - 300_000L) * 1_000_000L,
                    (now + 300_000L) * 1_000_000L, 100L, "forward", line);
            // Cleared on each attempt so the result reflects only the latest query.
            rows.clear();
            for (Object o : data.getJSONArray("result")) {
                JSONObject stream = ((JSONObject) o).getJSONObject("stream");
                for (Object v : ((JSONObject) o).getJSONArray("values")) {
                    rows.add(List.of(stream.getString("level"), ((JSONArray) v).getString(1)));
                }
            }
            if (rows.size() >= atLeast) {
                break;
            }
            Thread.sleep(100);
        }
        return rows;
    }

    @Nested
    class Start {

        @AfterEach
        void backToSingle() {
            // Clears the mode and runs startUp again, so later tests see the single-mode
            // constants.
            System.clearProperty("engine.run.mode");
            startUp();
        }

        @Test
        void singleModeNamesTheServiceServerAndWritesAKeyLog() throws Exception {
            System.setProperty("engine.run.mode", "SINGLE");
            startUp();
            // In single mode the service name is always "server", whatever the helper would
            // report.
            assertEquals("server", LokiConstant.CURRENT_SERVICE_NAME);
            assertEquals("http://127.0.0.1:" + loki.port() + "/loki/api/v1/query_range", LokiConstant.IIOT_LOKI_SEARCH_URL);
            Map<String, Object> keyLog = new HashMap<>(labels("type", "keylog", "service", "server"));
            assertTrue(read(keyLog, "启动完成", 1).contains(List.of("info", "loki日志服务-->启动完成")));
        }

        @Test
        void distributedModeAsksTheHelperForTheServiceName() {
            System.setProperty("engine.run.mode", "distributed");
            startUp();
            assertEquals("iiot-svc-a", LokiConstant.CURRENT_SERVICE_NAME);
        }
    }

    @Nested
    class Logs {

        /**
         * JUnit builds a new instance per test, so each test gets its own run label and reads only
         * its own lines.
         */
        private final String run = "r" + UUID.randomUUID().toString().replace("-", "");

        @AfterEach
        void allLevels() {
            // Restores all five levels; otherwise a test that narrows them would drop the lines of
            // later tests.
            log().call("updateLogLevels", List.of("trace", "debug", "info", "warn", "error"));
        }

        @Test
        void levelsAndLabelsAreReadBack() throws Exception {
            log().call("info", "started", "run", run);
            log().call("warn", "slow", "run", run);
            log().call("error", "failed", "run", run);
            log().call("infoWithLabels", "with labels", labels("run", run, "part", "p1"));
            log().call("errorWithLabels", "with labels too", labels("run", run, "part", "p1"));

            List<List<String>> rows = read(new HashMap<>(labels("run", run)), null, 5);
            assertEquals(5, rows.size());
            assertTrue(rows.containsAll(List.of(List.of("info", "started"), List.of("warn", "slow"),
                    List.of("error", "failed"), List.of("info", "with labels"), List.of("error", "with labels too"))));
            Map<String, Object> byPart = new HashMap<>(labels("run", run, "part", "p1"));
            // A list value matches any of its levels. Of the two lines with part p1, only the
            // error line is warn or error.
            byPart.put("level", List.of("error", "warn"));
            assertEquals(List.of(List.of("error", "with labels too")), read(byPart, null, 1));
            assertEquals(List.of(List.of("warn", "slow")), read(new HashMap<>(labels("run", run)), "slow", 1));
        }

        @Test
        void infoBatchIsCounted() throws Exception {
            long t = System.currentTimeMillis();
            List<Map<String, Object>> messages = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                Map<String, Object> m = new HashMap<>();
                // Timestamps are 1 s back and 1 ms apart, so all three are distinct and inside the
                // count window.
                m.put("time", t - 1000 + i);
                m.put("message", "batch " + i);
                messages.add(m);
            }
            log().call("infoBatch", messages, labels("run", run));
            // Waits until the three lines are visible; otherwise the count could run before the
            // push arrives.
            read(new HashMap<>(labels("run", run)), null, 3);
            long count = log().call("queryCount", labels("run", run), (t - 60_000L) * 1_000_000L,
                    (t + 60_000L) * 1_000_000L, 0L, "backward", "batch");
            assertEquals(3L, count);
        }

        @Test
        void levelsLeftOutAreNotSent() throws Exception {
            log().call("updateLogLevels", List.of("error"));
            log().call("info", "dropped", "run", run);
            log().call("error", "kept", "run", run);
            assertEquals(List.of(List.of("error", "kept")), read(new HashMap<>(labels("run", run)), null, 1));
            // 700 ms is longer than the 500 ms push interval, so a sent info line would have shown
            // up by the second read.
            Thread.sleep(700);
            assertEquals(List.of(List.of("error", "kept")), read(new HashMap<>(labels("run", run)), null, 1));
        }
    }
}
