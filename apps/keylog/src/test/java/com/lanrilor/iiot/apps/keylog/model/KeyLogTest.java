package com.lanrilor.iiot.apps.keylog.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.loki.KeyLogUtils;
import com.lanrilor.iiot.loki.LokiStub;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * iiot_keylog over key logs that an app (logloki) writes with its KeyLogUtils into the Loki
 * stand-in.
 */
class KeyLogTest {

    /**
     * Config key holding the Loki base URL. boot points it at the stub, and shutdown puts the
     * previous state back.
     */
    private static final String URL_KEY = "iiot_loki_url";

    private static LokiStub loki;
    private static EngineBoot engine;
    private static String savedUrl;
    private static boolean hadUrlRow;

    @BeforeAll
    static void boot() throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through loki.port().
        loki = LokiStub.start(0);
        engine = EngineBoot.start();
        RecordSet config = engine.meta().get("iiot_system_configuration");
        // Recorded so shutdown knows whether to restore the old value or remove the row this test
        // created.
        hadUrlRow = config.find(Filter.equal("key", URL_KEY)).any();
        if (hadUrlRow) {
            savedUrl = config.call("getByKeyWithoutCache", URL_KEY);
        } else {
            Map<String, Object> row = new HashMap<>();
            row.put("key", URL_KEY);
            row.put("category", "loki");
            config.create(row);
        }
        // Set before startUp, so the logloki start below reads the stub's address.
        config.call("setByKey", URL_KEY, "http://127.0.0.1:" + loki.port());
        engine.meta().get("iiot_log_loki_startup").call("startUp");
    }

    @AfterAll
    static void shutdown() {
        RecordSet config = engine.meta().get("iiot_system_configuration");
        if (hadUrlRow) {
            config.call("setByKey", URL_KEY, savedUrl);
        } else {
            config.find(Filter.equal("key", URL_KEY)).delete();
            // The cached copy in the redis hash is removed too; otherwise the deleted key would
            // still be served from the cache.
            engine.meta().get("redis_utils").call("hdel", "iiot:system_configuration:map", List.of(URL_KEY));
        }
        engine.stop();
        loki.stop();
    }

    private static RecordSet keyLog() {
        return engine.meta().get("iiot_keylog");
    }

    private static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    /** Search for the marker, waiting until the pushed logs have arrived. */
    private static List<KeyLog> search(Filter filter, Integer limit, int atLeast) throws Exception {
        List<KeyLog> rows = new ArrayList<>();
        // Pushes arrive in batches, so this polls up to 50 times at 100 ms (about 5 s). If atLeast
        // is never reached, it returns whatever the last search found.
        for (int i = 0; i < 50 && rows.size() < atLeast; i++) {
            Thread.sleep(100);
            rows = keyLog().call("search", filter, null, limit, 0, null);
        }
        return rows;
    }

    private static String marker() {
        // A fresh marker per test keeps rows from other runs and tests out of the like filter.
        return "k" + UUID.randomUUID().toString().replace("-", "");
    }

    @Test
    void searchFindsKeyLogsOfTheLastSevenDaysNewestFirst() throws Exception {
        String run = marker();
        RecordSet logRs = engine.meta().get("iiot_log_loki");
        KeyLogUtils.info(logRs, run + " first");
        // The 5 ms gap gives the two lines distinct millisecond timestamps, so newest-first
        // ordering is well defined.
        Thread.sleep(5);
        KeyLogUtils.error(logRs, run + " second");
        // a key log from eight days ago lies outside the default window
        Map<String, String> labels = new HashMap<>();
        labels.put("service", "server");
        labels.put("type", "keylog");
        // Written with the keylog labels but a timestamp eight days back, so only the window
        // decides whether it is found.
        logRs.call("infoWithTimestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), run + " old", labels);

        // Waits for 2 rows only; the eight-day-old line must not show up in the default seven-day
        // window.
        List<KeyLog> rows = search(Filter.like("content", "%" + run + "%"), null, 2);
        assertEquals(List.of(run + " second", run + " first"),
                rows.stream().map(r -> r.getStr("content")).collect(Collectors.toList()));
        assertEquals("error", rows.get(0).getStr("level"));
        assertEquals("server", rows.get(0).getStr("service"));

        List<KeyLog> errors = search(Filter.AND(Filter.like("content", "%" + run + "%"),
                Filter.in("level", List.of("error"))), null, 1);
        assertEquals(List.of(run + " second"), errors.stream().map(r -> r.getStr("content")).collect(Collectors.toList()));

        long now = System.currentTimeMillis();
        // From nine days back (still under the 30-day limit) to one minute ahead, so the old line
        // is included and sorts last, at index 2.
        List<KeyLog> withOld = search(Filter.AND(Filter.like("content", "%" + run + "%"),
                Filter.greaterOrEqual("time", time(now - TimeUnit.DAYS.toMillis(9))),
                Filter.lessOrEqual("time", time(now + 60_000L))), null, 3);
        assertEquals(run + " old", withOld.get(2).getStr("content"));
    }

    @Test
    void aWindowOfMoreThanThirtyDaysIsRefused() {
        long now = System.currentTimeMillis();
        // 31 days is one day past the 30-day maximum, so the search must be refused.
        Filter filter = Filter.AND(Filter.greaterOrEqual("time", time(now - TimeUnit.DAYS.toMillis(31))),
                Filter.lessOrEqual("time", time(now)));
        AppException e = assertThrows(AppException.class, () -> keyLog().call("search", filter, null, 10, 0, null));
        assertTrue(e.getMessage().contains("30"));
    }

    @Test
    void atMostAThousandRows() throws Exception {
        String run = marker();
        // Starting 10 s back keeps all 1005 entries, 1 ms apart, in the past and inside the
        // default window.
        long t = System.currentTimeMillis() - 10_000L;
        List<Map<String, Object>> messages = new ArrayList<>();
        for (int i = 0; i < 1005; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("time", t + i);
            m.put("message", run + " " + i);
            messages.add(m);
        }
        Map<String, String> labels = new HashMap<>();
        labels.put("service", "server");
        labels.put("type", "keylog");
        engine.meta().get("iiot_log_loki").call("infoBatch", messages, labels);

        // The requested limit of 5000 is above the cap, so exactly 1000 of the 1005 rows are
        // expected.
        assertEquals(1000, search(Filter.like("content", "%" + run + "%"), 5000, 1000).size());
    }

    @Test
    void serviceNamesComeFromTheThingApp() {
        List<Map<String, String>> services = keyLog().call("getServiceNames");
        assertEquals(List.of(Map.of("label", "server", "value", "server")), services);
    }

    @Test
    void exportAsExcelAnswersAWorkbookOverJsonRpc() throws Exception {
        String run = marker();
        KeyLogUtils.info(engine.meta().get("iiot_log_loki"), run + " exported");
        // Waits until the line is searchable; otherwise the export could be empty.
        search(Filter.like("content", "%" + run + "%"), null, 1);

        int port = engine.startHttp();
        JSONObject args = new JSONObject();
        args.put("filter", List.of(List.of("content", "like", "%" + run + "%")));
        JSONObject params = new JSONObject();
        params.put("app", "iiot_keylog");
        params.put("model", "iiot_keylog");
        params.put("service", "exportAsExcel");
        params.put("args", args);
        params.put("context", new JSONObject());
        params.put("tag", "master");
        JSONObject body = new JSONObject();
        body.put("id", 1);
        body.put("jsonrpc", "2.0");
        body.put("method", "service");
        body.put("params", params);

        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/root/rpc/service").openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        byte[] answer;
        try (InputStream in = c.getInputStream()) {
            answer = in.readAllBytes();
        }
        // The reply body is the failure message, so an error answer is shown instead of a bare
        // false.
        assertTrue(c.getContentType().contains("spreadsheetml"), new String(answer, StandardCharsets.UTF_8));

        StringBuilder xml = new StringBuilder();
        Path file = Files.createTempFile("keylog", ".xlsx");
        try {
            Files.write(file, answer);
            try (ZipFile zip = new ZipFile(file.toFile())) {
                // An xlsx file is a zip archive. Cell text sits in the parts under xl/, so all of
                // them are concatenated and searched.
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.getName().startsWith("xl/")) {
                        try (InputStream in = zip.getInputStream(e)) {
                            xml.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        } finally {
            // The temp file is removed even when reading the archive fails.
            Files.delete(file);
        }
        assertTrue(xml.toString().contains(run + " exported"));
        assertTrue(xml.toString().contains("info"));
    }
}
