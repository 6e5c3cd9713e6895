package com.lanrilor.iiot.apps.store;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Thing's tag-value history kept in InfluxDB: iiot_influxdb is made the default time_series_store,
 * values go in through thing's storeTagValue and its consumers, and come back through the history
 * model iiot_thing_entity_history_tagvalue. Each run writes into a database of its own.
 */
class ThingHistoryTest {
    private static final String URL = System.getProperty("influxdb.url", "http://127.0.0.1:8086");
    /**
     * Ten hex characters of a UUID give each run its own database, which is dropped after all
     * tests.
     */
    private static final String RUN = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    private static final String DB = "iiot_h_" + RUN;
    private static final String DOUBLES = "device_tag_value_double";
    private static final long T0 = 1_700_000_000_000L;
    private static String entityId;

    @BeforeAll
    static void boot() throws Exception {
        ThingEngine.engine();
        model("iiot_influxdb").call("init", map("connect_type", "http", "url", URL + "/" + DB, "username", "", "password", ""));
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        model("time_series_store").call("addConsumer", "Double", 1000, 200L, 1);
        entityId = ThingEngine.entityInPlace(ThingEngine.deviceModelWithTag("h_" + RUN), "dev_" + RUN, null);
        for (double v : new double[]{1.5, 4.0, 2.5}) {
            // The time is taken from the value: 1.5 → T0+1500, 4.0 → T0+4000, 2.5 → T0+2500. In
            // time order the values are therefore 1.5, 2.5, 4.0.
            long t = T0 + (long) (v * 1000);
            model("time_series_store").call("storeTagValue", t, t, entityId, "temp", t, "good", v);
        }
        // The store keeps the tag under the entity id and tag name joined by an underscore.
        // Polling waits for all three asynchronous writes.
        assertNotNull(await(() -> stored(entityId + "_temp").size() == 3 ? true : null, 20000), "values never reached InfluxDB");
    }

    @AfterAll
    static void dropDatabase() {
        model("iiot_influxdb").call("deleteDB", DB);
    }

    /** Job 6: thing's consumers wrote the tag values into InfluxDB, read back by the store's own query. */
    @Test
    void storedTagValuesAreWrittenIntoInflux() {
        List<Map<String, Object>> rows = stored(entityId + "_temp");
        // Ascending time order, so the values are not in the order they were written.
        assertEquals(Arrays.asList(1.5, 2.5, 4.0), rows.stream().map(r -> ((Number) r.get("current_value")).doubleValue()).collect(Collectors.toList()));
    }

    /** Job 7: the history model's search, count and statistics answer from the store for the entity's tag. */
    @Test
    void historySearchCountAndStatistics() {
        RecordSet history = model("iiot_thing_entity_history_tagvalue");
        List<Map<String, Object>> rows = history.call("searchByCondition", window(), Collections.singletonList("current_value"), 10, 0, null, null);
        assertEquals(3, rows.size());
        // The history answers newest first, and it names the tag without the entity prefix.
        assertEquals(4.0, ((Number) rows.get(0).get("current_value")).doubleValue());
        assertEquals("temp", rows.get(0).get("custom_property_id"));
        assertEquals(3L, (long) (Long) history.call("countByCondition", window(), null));
        List<String> e = Collections.singletonList(entityId);
        List<String> p = Collections.singletonList("temp");
        List<Map<String, Object>> max = history.call("searchMax", e, p, T0, T0 + 10_000);
        assertEquals(4.0, ((Number) max.get(0).get("value")).doubleValue());
        List<Map<String, Object>> mean = history.call("searchMean", e, p, T0, T0 + 10_000);
        // The mean is (1.5 + 4.0 + 2.5) / 3 = 8/3.
        assertEquals(8.0 / 3, ((Number) mean.get(0).get("value")).doubleValue(), 1e-9);
    }

    /**
     * Job 7: the Excel export of the history over the window is a workbook holding the three stored
     * values; over a window without values it still gives the sheet with its heads.
     */
    @Test
    void historyExcelExportHoldsTheStoredValues() throws Exception {
        // Column 4 holds the tag and column 5 the value. Row 0 holds the heads, and rows come
        // newest first.
        Sheet sheet = exportedHistory(T0).getSheet("历史工况");
        assertEquals("工况值", sheet.getRow(0).getCell(5).getStringCellValue());
        List<Double> values = new ArrayList<>();
        for (int r = 1; r <= sheet.getLastRowNum(); r++) {
            assertEquals("temp", sheet.getRow(r).getCell(4).getStringCellValue());
            values.add(sheet.getRow(r).getCell(5).getNumericCellValue());
        }
        assertEquals(Arrays.asList(4.0, 2.5, 1.5), values);
        Sheet empty = exportedHistory(T0 + 50_000).getSheet("历史工况");
        assertEquals("工况值", empty.getRow(0).getCell(5).getStringCellValue());
        // getLastRowNum is zero-based, so 1 means the sheet still has a row after the heads even
        // with no values.
        assertEquals(1, empty.getLastRowNum());
    }

    /**
     * Job 8: a batch InfluxDB refuses (a time given in microseconds lies outside its range) is saved
     * as an error file; the makeup model lists it with the store's reason, save reports the refusal
     * and keeps the file, discard removes it.
     */
    @Test
    void batchRefusedByInfluxIsListedForMakeupThenDiscarded() throws Exception {
        RecordSet makeup = model("iiot_tagvalue_makeup");
        Set<Object> before = errorFiles();
        // (T0 + 30_000) * 1000 = 1_700_000_030_000_000, read as milliseconds, lies far beyond the
        // range InfluxDB accepts.
        long micros = (T0 + 30_000) * 1000;
        model("time_series_store").call("storeTagValue", micros, micros, entityId, "temp", micros, "good", 7.0);
        // File names present before the write are skipped, so only the file for this refused batch
        // is picked.
        Map<String, Object> failed = await(() -> errorEntries().stream().filter(e -> !before.contains(e.get("file_name"))).findFirst().orElse(null), 10000);
        assertNotNull(failed, "the refused batch was not saved as an error file");
        String m = (String) failed.get("measurement"), name = (String) failed.get("file_name"), key = (String) failed.get("file_key");
        assertEquals(DOUBLES, m);
        List<Map<String, Object>> info = makeup.call("getMakeupInfo", m, name, key, "server", failed.get("error_time"));
        assertTrue(((String) info.get(0).get("error")).contains("time outside range"), String.valueOf(info));
        List<Map<String, Object>> values = makeup.call("getMakeupValuesInfo", name, key, 0L, 0L);
        assertEquals(entityId + "_temp", values.get(0).get("custom_property_id"));
        // Saving re-sends the same refused values, so it fails with the store's reason and the
        // file stays listed.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> makeup.call("save", m, name, key, Collections.emptyList()));
        assertTrue(String.valueOf(refused).contains("time outside range"), String.valueOf(refused));
        assertTrue(errorFiles().contains(name));
        assertTrue((Boolean) makeup.call("discard", m, name, key));
        assertFalse(errorFiles().contains(name));
    }

    /**
     * Job 8: while InfluxDB cannot be reached a consumed batch fails; thing saves it as a restore
     * file registered in redis, and makeupData re-sends it once the store answers again.
     */
    @Test
    void batchFailingWhileInfluxIsDownIsSavedAndResentByMakeup() throws Exception {
        // The tag is stored under the entity id and tag name joined by an underscore. This entity
        // id is used only here, so a single row can be checked.
        String cpid = "r" + RUN + "_temp";
        long t = T0 + 20_000;
        // Captured before the failure, so zcount counts only entries scored from this moment on.
        long since = System.currentTimeMillis();
        try {
            // Nothing listens on port 1. init may throw, and later writes then fail to connect.
            model("iiot_influxdb").call("init", map("connect_type", "http", "url", "http://127.0.0.1:1/" + DB, "username", "", "password", ""));
        } catch (RuntimeException expected) {
            // the store is down: init cannot reach it, later writes fail to connect
        }
        try {
            model("time_series_store").call("storeTagValue", t, t, "r" + RUN, "temp", t, "good", 9.0);
            assertNotNull(await(() -> {
                Long saved = model("redis_utils").call("zcount", "iiot:file:store:server", (double) since, (double) Long.MAX_VALUE);
                return saved != null && saved > 0 ? saved : null;
            }, 10000), "the failed batch was not saved for repair");
        } finally {
            // The real URL is restored in finally, so later tests and the database drop reach the
            // server.
            model("iiot_influxdb").call("init", map("connect_type", "http", "url", URL + "/" + DB, "username", "", "password", ""));
        }
        // Nothing of the failed batch reached the store while it was down.
        assertTrue(stored(cpid).isEmpty());
        // makeupData runs asynchronously, so the result is polled for.
        model("time_series_store").callAsync("makeupData", 300L);
        assertNotNull(await(() -> stored(cpid).size() == 1 ? true : null, 15000), "the saved batch was not re-sent");
        assertEquals(9.0, ((Number) stored(cpid).get(0).get("current_value")).doubleValue());
    }

    private static List<Map<String, Object>> errorEntries() {
        // A null answer becomes an empty list. Up to 10_000 entries are read.
        List<Map<String, Object>> entries = model("iiot_tagvalue_makeup").search(Filter.equal("service", "server"), null, 10000, 0, null);
        return entries == null ? Collections.emptyList() : entries;
    }

    private static Set<Object> errorFiles() {
        return errorEntries().stream().map(e -> e.get("file_name")).collect(Collectors.toSet());
    }

    /** The export of the entity's tag over ten seconds from {@code from}, called through the JSON-RPC endpoint, which answers with the workbook. */
    private static XSSFWorkbook exportedHistory(long from) throws Exception {
        Map<String, Object> args = map("filter", Arrays.asList(Arrays.asList("entity_id", "=", entityId), Arrays.asList("custom_property_id", "=", "temp"),
                Arrays.asList("time", ">=", from), Arrays.asList("time", "<", from + 10_000)));
        String body = JSON.toJSONString(map("id", 1, "jsonrpc", "2.0", "method", "service", "params", map("app", "iiot_thing",
                "model", "iiot_thing_entity_history_tagvalue", "service", "excelExport", "args", args, "context", map(), "tag", "master")));
        HttpResponse<byte[]> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ThingEngine.engine().startHttp() + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The Content-disposition header comes only with a workbook. Otherwise the body is shown
        // as the failure message.
        assertTrue(answer.headers().firstValue("Content-disposition").isPresent(), new String(answer.body()));
        return new XSSFWorkbook(new ByteArrayInputStream(answer.body()));
    }

    /**
     * The window from T0 to T0+10_000, end excluded, holds all three stored values.
     */
    private static Filter window() {
        return Filter.equal("entity_id", entityId).and(Filter.equal("custom_property_id", "temp"))
                .and(Filter.greaterOrEqual("time", T0)).and(Filter.less("time", T0 + 10_000));
    }

    private static List<Map<String, Object>> stored(String customPropertyId) {
        List<Map<String, Object>> rows = model("iiot_influxdb").call("queryByFilter", Filter.equal("custom_property_id", customPropertyId),
                DB, "", DOUBLES, "current_value,qs", 10, 0, "time asc");
        // A null answer becomes an empty list, so size checks inside await do not throw.
        return rows == null ? Collections.emptyList() : rows;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
