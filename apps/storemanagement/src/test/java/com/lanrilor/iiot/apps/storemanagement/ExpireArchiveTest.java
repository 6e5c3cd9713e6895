package com.lanrilor.iiot.apps.storemanagement;

import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.INFLUX_DB;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.map;
import static com.lanrilor.iiot.apps.storemanagement.StoreEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.rule.Filter;

import io.minio.ListObjectsArgs;
import io.minio.MinioClient;
import io.minio.Result;
import io.minio.messages.Item;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.influxdb.InfluxDB;
import org.influxdb.InfluxDBFactory;
import org.influxdb.dto.Query;
import org.influxdb.dto.QueryResult;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Warm expiry (tag values past the warm limit exported to Avro, gzipped, put into the S3 server,
 * S3Proxy here, then deleted from InfluxDB), cold expiry (the archives past the cold limit deleted
 * from the S3 server) and their retries, automatic and by hand.
 */
class ExpireArchiveTest {
    private static final String BUCKET = "store-management-archive";
    private static final String MEASUREMENT = "device_tag_value_double";
    private static final List<String> MODELS = Arrays.asList("iiot_cold_expire_archive_record", "iiot_cold_expire_archive_instance",
            "iiot_warm_expire_archive_record", "iiot_warm_expire_archive_instance");

    @RegisterExtension
    static final S3ProxyExtension S3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "iiot-access", "iiot-secret").build();

    private static InfluxDB influx;

    @BeforeAll
    static void configure() {
        StoreEngine.engine();
        StoreEngine.setConfig("expire_archive_instance.warm_execute_time", "00:00:00");
        StoreEngine.setConfig("expire_archive_instance.cold_execute_time", "00:00:00");
        StoreEngine.setConfig("expire_archive_instance.batch_query_seconds", "86400");
        model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "warm_retention_policy", 30, "cold_retention_policy", 0));
        influx = InfluxDBFactory.connect(StoreEngine.INFLUX_URL);
    }

    @AfterAll
    static void close() {
        influx.close();
        System.clearProperty("minio.endpoint");
    }

    @BeforeEach
    void freshStart() {
        pointAtS3(S3.getUri().toString());
        System.setProperty("minio.accessKey", S3.getAccessKey());
        System.setProperty("minio.secretKey", S3.getSecretKey());
        // instances of earlier runs would stand for today's run or bound its range
        for (String name : MODELS) {
            for (String storeType : Arrays.asList("1000", "1001")) {
                Filter filter = name.endsWith("instance") ? Filter.equal("store_type", storeType) : new Filter();
                List<Map<String, Object>> rows = model(name).search(filter, Collections.singletonList("id"), 10000, 0, "");
                for (Map<String, Object> row : rows) {
                    model(name).browse((String) row.get("id")).delete();
                }
            }
        }
        influx.query(new Query("DROP SERIES FROM " + MEASUREMENT, INFLUX_DB));
    }

    private static void pointAtS3(String endpoint) {
        System.setProperty("minio.endpoint", endpoint);
    }

    /** Two values past the warm limit of 30 days and one of today, in the default store. */
    private static void tagValues() {
        long old1 = LocalDate.now().minusDays(40).atTime(8, 0).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        long old2 = LocalDate.now().minusDays(32).atTime(12, 0).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        long recent = System.currentTimeMillis() - 3_600_000L;
        for (long t : new long[]{old1, old2, recent}) {
            String written = model("iiot_influxdb").call("insert", INFLUX_DB, MEASUREMENT, "", map("custom_property_id", "e1_p1"),
                    map("current_value", 1.5, "qs", "good", "ts", t), t, TimeUnit.MILLISECONDS);
            assertEquals("success", written);
        }
    }

    private static long valuesLeft() {
        QueryResult r = influx.query(new Query("SELECT count(ts) FROM " + MEASUREMENT, INFLUX_DB));
        List<QueryResult.Series> series = r.getResults().get(0).getSeries();
        return series == null ? 0 : ((Number) series.get(0).getValues().get(0).get(1)).longValue();
    }

    private static List<String> archives() throws Exception {
        MinioClient client = MinioClient.builder().endpoint(S3.getUri().toString()).credentials(S3.getAccessKey(), S3.getSecretKey()).build();
        List<String> names = new ArrayList<>();
        for (Result<Item> item : client.listObjects(ListObjectsArgs.builder().bucket(BUCKET).recursive(true).build())) {
            names.add(item.get().objectName());
        }
        return names;
    }

    private static Map<String, Object> only(String name) {
        List<Map<String, Object>> rows = model(name).search(new Filter(), Collections.singletonList("*"), 10, 0, "");
        assertEquals(1, rows.size(), name + ": " + rows);
        return rows.get(0);
    }

    private static String status(String name, String id) {
        return String.valueOf(model(name).search(Filter.equal("id", id), Collections.singletonList("status"), 1, 0, "").get(0).get("status"));
    }

    @Test
    void warmValuesPastTheLimitGoToTheS3ServerAndLeaveTheDatabase() throws Exception {
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");

        Map<String, Object> instance = only("iiot_warm_expire_archive_instance");
        assertEquals("4", String.valueOf(instance.get("status")), String.valueOf(instance));
        assertEquals(2L, ((Number) instance.get("data_archive_cnt")).longValue());
        Map<String, Object> record = only("iiot_warm_expire_archive_record");
        assertEquals("7", String.valueOf(record.get("status")), String.valueOf(record));
        assertEquals(MEASUREMENT, record.get("table"));
        String path = (String) record.get("target_archive_path");
        assertEquals(Collections.singletonList(path), archives());
        assertEquals(1, valuesLeft());

        // one run a day: a second check on the same day does nothing
        model("iiot_store_config").call("checkWarmExpireArchive");
        assertEquals(1, model("iiot_warm_expire_archive_instance").search(new Filter(), Collections.singletonList("id"), 10, 0, "").size());

        // failed after its last table succeeded (as the start fails an unfinished run): the retry closes it
        model("iiot_warm_expire_archive_instance").browse((String) instance.get("id")).update(map("status", "3"));
        model("iiot_store_config").call("checkWarmExpireArchiveRetry");
        assertEquals("4", status("iiot_warm_expire_archive_instance", (String) instance.get("id")));
        assertEquals(2L, ((Number) only("iiot_warm_expire_archive_instance").get("data_archive_cnt")).longValue());
        assertEquals(Collections.singletonList(path), archives());
    }

    @Test
    void aWarmRunWithNoValueTableSucceedsAndSoDoTheRetryAndTheColdRunOverIt() throws Exception {
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");
        String earlier = (String) only("iiot_warm_expire_archive_instance").get("id");
        model("iiot_warm_expire_archive_instance").browse(earlier).update(map("execute_date", LocalDate.now().minusDays(2).toString()));
        // no value table left: today's warm run has nothing to do
        influx.query(new Query("DROP SERIES FROM " + MEASUREMENT, INFLUX_DB));
        model("iiot_store_config").call("checkWarmExpireArchive");
        String id = (String) model("iiot_warm_expire_archive_instance").search(Filter.equal("execute_date", LocalDate.now().toString()),
                Collections.singletonList("id"), 1, 0, "").get(0).get("id");
        assertEquals("4", status("iiot_warm_expire_archive_instance", id));
        model("iiot_warm_expire_archive_instance").browse(id).update(map("status", "3"));
        model("iiot_store_config").call("checkWarmExpireArchiveRetry");
        assertEquals("4", status("iiot_warm_expire_archive_instance", id));

        // the cold run takes the warm runs newest first, so the one without records comes last
        model("iiot_warm_expire_archive_instance").browse(id).update(map("execute_date", LocalDate.now().minusDays(3).toString()));
        model("iiot_store_config").call("checkColdExpireArchive");
        assertEquals("4", String.valueOf(only("iiot_cold_expire_archive_instance").get("status")));
        assertTrue(archives().isEmpty());
    }

    @Test
    void aFirstRunOnTdengineStartsAtTheFirstValueAndArchivesIt() {
        // no earlier instance: the range starts at the first value, which TDengine answers
        model("iiot_store_config").call("update", map("default_db", "iiot_tdengine", "warm_retention_policy", 30));
        try {
            long old = LocalDate.now().minusDays(40).atTime(8, 0).toInstant(ZoneOffset.of("+8")).toEpochMilli();
            for (long t : new long[]{old, System.currentTimeMillis() - 3_600_000L}) {
                model("iiot_tdengine").call("insert", StoreEngine.TD_DB, MEASUREMENT, "", map("custom_property_id", "e1_p1"),
                        map("current_value", 1.5, "qs", "good", "ts", t), t, TimeUnit.MILLISECONDS);
            }
            model("iiot_store_config").call("checkWarmExpireArchive");

            Map<String, Object> instance = only("iiot_warm_expire_archive_instance");
            assertEquals("4", String.valueOf(instance.get("status")), String.valueOf(instance));
            assertEquals(1L, ((Number) instance.get("data_archive_cnt")).longValue());
            List<Map<String, Object>> left = model("iiot_tdengine").call("query", "SELECT count(*) AS cnt FROM " + StoreEngine.TD_DB + "." + MEASUREMENT);
            assertEquals(1L, ((Number) left.get(0).get("cnt")).longValue());
        } finally {
            model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "warm_retention_policy", 30));
        }
    }

    @Test
    void anUnsignedTinyintColumnOnTdengineIsArchived() throws Exception {
        // a value table of the default store with an unsigned tiny integer of 200 past the limit
        model("iiot_store_config").call("update", map("default_db", "iiot_tdengine", "warm_retention_policy", 30));
        long old = LocalDate.now().minusDays(40).atTime(8, 0).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        try (Connection conn = DriverManager.getConnection("jdbc:TAOS-RS://127.0.0.1:" + StoreEngine.tdPort() + "/", "root", "taosdata");
             Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS " + StoreEngine.TD_DB);
            stmt.executeUpdate("CREATE STABLE IF NOT EXISTS " + StoreEngine.TD_DB + ".device_tag_value_tiny (`time` TIMESTAMP, current_value TINYINT UNSIGNED) TAGS (custom_property_id NCHAR(64))");
            stmt.executeUpdate("INSERT INTO " + StoreEngine.TD_DB + ".tiny_e1 USING " + StoreEngine.TD_DB + ".device_tag_value_tiny TAGS ('e1_p1') VALUES (" + old + ", 200)");
            try {
                model("iiot_store_config").call("checkWarmExpireArchive");

                Map<String, Object> instance = only("iiot_warm_expire_archive_instance");
                assertEquals("4", String.valueOf(instance.get("status")), String.valueOf(instance));
                Map<String, Object> record = model("iiot_warm_expire_archive_record").search(Filter.equal("table", "device_tag_value_tiny"),
                        Collections.singletonList("*"), 1, 0, "").get(0);
                assertEquals(1L, ((Number) record.get("data_archive_cnt")).longValue(), String.valueOf(record));
            } finally {
                stmt.executeUpdate("DROP STABLE IF EXISTS " + StoreEngine.TD_DB + ".device_tag_value_tiny");
                model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "warm_retention_policy", 30));
            }
        }
    }

    @Test
    void aWarmRunThatFailedOnItsPolicyDoesNotStopTheNextDaysRun() {
        // a retention below the minimum of 10 days fails the run before it has a range
        model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "warm_retention_policy", 5));
        try {
            model("iiot_store_config").call("checkWarmExpireArchive");
        } finally {
            model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "warm_retention_policy", 30));
        }
        Map<String, Object> failed = only("iiot_warm_expire_archive_instance");
        assertEquals("3", String.valueOf(failed.get("status")), String.valueOf(failed));
        // it ran yesterday; today's run archives the values past the limit
        model("iiot_warm_expire_archive_instance").browse((String) failed.get("id"))
                .update(map("execute_date", LocalDate.now().minusDays(1).toString()));
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");

        Map<String, Object> today = model("iiot_warm_expire_archive_instance").search(Filter.equal("execute_date", LocalDate.now().toString()),
                Collections.singletonList("*"), 1, 0, "").get(0);
        assertEquals("4", String.valueOf(today.get("status")), String.valueOf(today));
        assertEquals(1, valuesLeft());
    }

    @Test
    void aColdRunThatFailedOnItsPolicyDoesNotStopTheNextDaysRun() throws Exception {
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");
        String warm = (String) only("iiot_warm_expire_archive_instance").get("id");
        String path = (String) only("iiot_warm_expire_archive_record").get("target_archive_path");
        model("iiot_warm_expire_archive_instance").browse(warm).update(map("execute_date", LocalDate.now().minusDays(2).toString()));
        // a retention above the maximum of 3650 days fails the run before it has a range
        model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "cold_retention_policy", 4000));
        try {
            model("iiot_store_config").call("checkColdExpireArchive");
        } finally {
            model("iiot_store_config").call("update", map("default_db", "iiot_influxdb", "cold_retention_policy", 0));
        }
        Map<String, Object> failed = only("iiot_cold_expire_archive_instance");
        assertEquals("3", String.valueOf(failed.get("status")), String.valueOf(failed));
        // it ran yesterday; today's run deletes the archive past the limit
        model("iiot_cold_expire_archive_instance").browse((String) failed.get("id"))
                .update(map("execute_date", LocalDate.now().minusDays(1).toString()));
        model("iiot_store_config").call("checkColdExpireArchive");

        Map<String, Object> today = model("iiot_cold_expire_archive_instance").search(Filter.equal("execute_date", LocalDate.now().toString()),
                Collections.singletonList("*"), 1, 0, "").get(0);
        assertEquals("4", String.valueOf(today.get("status")), String.valueOf(today));
        assertFalse(archives().contains(path));
    }

    @Test
    void valuesOnAWindowBoundaryAreArchivedOnce() {
        // the export windows are a day long and start at the first value's time, read back from
        // InfluxDB in UTC and turned into UTC+8: 24 hours after the first value one window ends
        // and the next begins
        long first = LocalDate.now().minusDays(40).atTime(8, 0).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        for (long t : new long[]{first, first + 16 * 3_600_000L, first + 24 * 3_600_000L}) {
            model("iiot_influxdb").call("insert", INFLUX_DB, MEASUREMENT, "", map("custom_property_id", "e1_p1"),
                    map("current_value", 1.5, "qs", "good", "ts", t), t, TimeUnit.MILLISECONDS);
        }
        model("iiot_store_config").call("checkWarmExpireArchive");

        assertEquals(3L, ((Number) only("iiot_warm_expire_archive_instance").get("data_archive_cnt")).longValue());
        assertEquals(0, valuesLeft());
    }

    @Test
    void aValueInTheLastMinuteOfTheRangeIsArchivedBeforeItIsDeleted() {
        // the range ends at 23:59:59.999 of the day past the limit; 60 s export windows (the
        // default) must reach it as the count and delete windows do
        long first = LocalDate.now().minusDays(31).atTime(23, 58).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        for (long t : new long[]{first, first + 90_000L}) {
            model("iiot_influxdb").call("insert", INFLUX_DB, MEASUREMENT, "", map("custom_property_id", "e1_p1"),
                    map("current_value", 1.5, "qs", "good", "ts", t), t, TimeUnit.MILLISECONDS);
        }
        StoreEngine.setConfig("expire_archive_instance.batch_query_seconds", "60");
        try {
            model("iiot_store_config").call("checkWarmExpireArchive");
        } finally {
            StoreEngine.setConfig("expire_archive_instance.batch_query_seconds", "86400");
        }

        Map<String, Object> record = only("iiot_warm_expire_archive_record");
        assertEquals(2L, ((Number) record.get("data_archive_cnt")).longValue(), String.valueOf(record));
        assertEquals(0, valuesLeft());
    }

    @Test
    void coldArchivesPastTheLimitAreDeletedFromTheS3Server() throws Exception {
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");
        Map<String, Object> warm = only("iiot_warm_expire_archive_instance");
        String path = (String) only("iiot_warm_expire_archive_record").get("target_archive_path");
        assertTrue(archives().contains(path));
        // the warm archive ran two days ago, so it is past the cold limit of 0 days
        model("iiot_warm_expire_archive_instance").browse((String) warm.get("id"))
                .update(map("execute_date", LocalDate.now().minusDays(2).toString()));

        model("iiot_store_config").call("checkColdExpireArchive");

        Map<String, Object> cold = only("iiot_cold_expire_archive_instance");
        assertEquals("4", String.valueOf(cold.get("status")), String.valueOf(cold));
        assertEquals(2L, ((Number) cold.get("data_archive_cnt")).longValue());
        assertEquals("3", String.valueOf(only("iiot_cold_expire_archive_record").get("status")));
        assertFalse(archives().contains(path));
        assertEquals(Boolean.TRUE, only("iiot_warm_expire_archive_record").get("is_expire_archive"));

        // failed after its last record succeeded (as the start fails an unfinished run): the retry closes it
        model("iiot_cold_expire_archive_instance").browse((String) cold.get("id")).update(map("status", "3"));
        model("iiot_store_config").call("checkColdExpireArchiveRetry");
        assertEquals("4", status("iiot_cold_expire_archive_instance", (String) cold.get("id")));
        assertEquals(2L, ((Number) only("iiot_cold_expire_archive_instance").get("data_archive_cnt")).longValue());
    }

    @Test
    void aFailedColdCleanupIsRetriedByHand() throws Exception {
        tagValues();
        model("iiot_store_config").call("checkWarmExpireArchive");
        String warm = (String) only("iiot_warm_expire_archive_instance").get("id");
        model("iiot_warm_expire_archive_instance").browse(warm).update(map("execute_date", LocalDate.now().minusDays(2).toString()));
        pointAtS3("http://127.0.0.1:1");
        model("iiot_store_config").call("checkColdExpireArchive");
        Map<String, Object> cold = only("iiot_cold_expire_archive_instance");
        String id = (String) cold.get("id");
        assertEquals("3", String.valueOf(cold.get("status")), String.valueOf(cold));
        assertEquals("2", String.valueOf(only("iiot_cold_expire_archive_record").get("status")));
        assertEquals(1, archives().size());
        // at the limit of automatic retries it stays failed, so it can be retried by hand
        model("iiot_cold_expire_archive_instance").browse(id).update(map("auto_retry_cnt", 3));
        model("iiot_store_config").call("checkColdExpireArchiveRetry");
        assertEquals("3", status("iiot_cold_expire_archive_instance", id));

        pointAtS3(S3.getUri().toString());
        JSONObject answer = StoreEngine.rpc("iiot_cold_expire_archive_instance", "retry", map("ids", Collections.singletonList(id)));
        assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
        assertTrue(StoreEngine.waitFor(20000, () -> "4".equals(status("iiot_cold_expire_archive_instance", id))));
        assertEquals(1, ((Number) only("iiot_cold_expire_archive_instance").get("manu_retry_cnt")).intValue());
        assertEquals("3", String.valueOf(only("iiot_cold_expire_archive_record").get("status")));
        assertTrue(archives().isEmpty());
    }

    @Test
    void aFailedUploadIsRetriedByHandFromTheStepThatFailed() throws Exception {
        tagValues();
        pointAtS3("http://127.0.0.1:1");
        model("iiot_store_config").call("checkWarmExpireArchive");
        Map<String, Object> instance = only("iiot_warm_expire_archive_instance");
        String id = (String) instance.get("id");
        assertEquals("3", String.valueOf(instance.get("status")), String.valueOf(instance));
        assertEquals("5", String.valueOf(only("iiot_warm_expire_archive_record").get("status")));
        assertEquals(3, valuesLeft());

        pointAtS3(S3.getUri().toString());
        JSONObject answer = StoreEngine.rpc("iiot_warm_expire_archive_instance", "retry", map("ids", Collections.singletonList(id)));
        assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
        assertTrue(StoreEngine.waitFor(20000, () -> "4".equals(status("iiot_warm_expire_archive_instance", id))));
        assertEquals(1, ((Number) only("iiot_warm_expire_archive_instance").get("manu_retry_cnt")).intValue());
        assertEquals(1, archives().size());
        assertEquals(1, valuesLeft());

        // only a failed instance can be retried
        JSONObject again = StoreEngine.rpc("iiot_warm_expire_archive_instance", "retry", map("ids", Collections.singletonList(id)));
        assertTrue(again.containsKey("error"), again.toJSONString());
    }

    @Test
    void aWarmRetryWithNoSupportedDefaultStoreEndsFailed() {
        String id = model("iiot_warm_expire_archive_instance").create(map("store_type", "1001", "execute_date", LocalDate.now().toString())).getId();
        model("iiot_warm_expire_archive_instance").browse(id).update(map("status", "3"));
        // no concrete default store chosen: the retry cannot run and ends the instance failed
        StoreEngine.setConfig("store.default", "time_series_store");
        try {
            model("iiot_store_config").call("checkWarmExpireArchiveRetry");
        } finally {
            StoreEngine.setConfig("store.default", "iiot_influxdb");
        }
        Map<String, Object> instance = only("iiot_warm_expire_archive_instance");
        assertEquals("3", String.valueOf(instance.get("status")), String.valueOf(instance));
        assertTrue(instance.get("execute_end_time") != null, String.valueOf(instance));
        assertEquals(1, ((Number) instance.get("auto_retry_cnt")).intValue());
        assertEquals(id, instance.get("id"));
    }

    @Test
    void aFailedInstanceIsRetriedAutomaticallyUpToTheLimit() throws Exception {
        tagValues();
        pointAtS3("http://127.0.0.1:1");
        model("iiot_store_config").call("checkWarmExpireArchive");
        String id = (String) only("iiot_warm_expire_archive_instance").get("id");
        pointAtS3(S3.getUri().toString());

        // at the limit of automatic retries the instance is left alone, failed
        model("iiot_warm_expire_archive_instance").browse(id).update(map("auto_retry_cnt", 3));
        model("iiot_store_config").call("checkWarmExpireArchiveRetry");
        assertEquals(3, ((Number) only("iiot_warm_expire_archive_instance").get("auto_retry_cnt")).intValue());
        assertEquals("3", status("iiot_warm_expire_archive_instance", id));
        assertEquals(3, valuesLeft());

        model("iiot_warm_expire_archive_instance").browse(id).update(map("auto_retry_cnt", 1));
        model("iiot_store_config").call("checkWarmExpireArchiveRetry");
        Map<String, Object> retried = only("iiot_warm_expire_archive_instance");
        assertEquals("4", String.valueOf(retried.get("status")), String.valueOf(retried));
        assertEquals(2, ((Number) retried.get("auto_retry_cnt")).intValue());
        assertEquals(1, valuesLeft());
        assertEquals(1, archives().size());
        // the retry resumed at the upload: the counts are those of the export before it
        assertEquals(2L, ((Number) retried.get("data_archive_cnt")).longValue());
        Map<String, Object> record = only("iiot_warm_expire_archive_record");
        assertEquals(2L, ((Number) record.get("data_archive_cnt")).longValue());
        assertEquals(2L, ((Number) record.get("data_delete_cnt")).longValue());
    }
}
