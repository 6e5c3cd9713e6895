package com.lanrilor.iiot.apps.archive;

import static com.lanrilor.iiot.apps.archive.ArchiveEngine.map;
import static com.lanrilor.iiot.apps.archive.ArchiveEngine.model;
import static com.lanrilor.iiot.apps.archive.ArchiveEngine.td;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ConnectionResponse;
import com.lanrilor.iiot.apps.archive.model.DataArchiveInstance;
import com.lanrilor.iiot.apps.archive.model.DataArchiveTask;
import com.lanrilor.iiot.apps.archive.processors.DataArchiveRestoreRetryTaskProcessor;
import com.lanrilor.iiot.apps.archive.processors.DataArchiveRestoreTaskProcessor;
import com.lanrilor.iiot.apps.archive.processors.DataArchiveRetryTaskProcessor;
import com.lanrilor.iiot.apps.archive.processors.DataArchiveTaskProcessor;
import com.lanrilor.iiot.stubs.powerjob.PowerJobStandIn;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.gaul.s3proxy.auth.AuthenticationType;
import org.gaul.s3proxy.junit.S3ProxyExtension;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.log.OmsLogger;

/**
 * Archive tasks: target tests (SFTP, MinIO through S3Proxy), the database tables to pick, a run
 * (TDengine rows to Avro, gzip, upload, delete) and a restore (download, decompress, insert),
 * driven by the processors as the PowerJob worker would call them; task management and the start
 * against the PowerJob stand-in.
 */
class ArchiveJobsTest {
    private static final String SRC_DB = "arc_src";

    /** Per test: the extension removes its store after each test. */
    @RegisterExtension
    final S3ProxyExtension s3 = S3ProxyExtension.builder()
            .withCredentials(AuthenticationType.AWS_V2_OR_V4, "arc-access", "arc-secret").build();

    @BeforeAll
    static void data() {
        ArchiveEngine.engine();
        td("DROP DATABASE IF EXISTS " + SRC_DB);
        td("CREATE DATABASE " + SRC_DB);
        td("CREATE STABLE " + SRC_DB + ".meter (ts TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
    }

    private static Map<String, Object> sftpTarget(String password) {
        return map("server_ip", "127.0.0.1", "server_port", ArchiveEngine.sftpPort(), "server_user", ArchiveEngine.SFTP_USER,
                "server_password", password, "server_directory", "/archive");
    }

    private Map<String, Object> minioTarget() {
        return map("oss_type", 1, "oss_endpoint", s3.getUri().toString(), "oss_access_key", s3.getAccessKey(),
                "oss_secret_key", s3.getSecretKey(), "oss_bucket", "iiot-archive");
    }

    @Test
    void targetTestsAndTablePicking() {
        RecordSet task = model("iiot_data_archive_task");
        ConnectionResponse sftpOk = (ConnectionResponse) task.call("testConnection", 1100, sftpTarget(ArchiveEngine.SFTP_PASSWORD));
        assertTrue(sftpOk.isSuccess(), sftpOk.getMessage());
        ConnectionResponse sftpBad = (ConnectionResponse) task.call("testConnection", 1100, sftpTarget("wrong"));
        assertFalse(sftpBad.isSuccess());
        // a task whose target fails the test is refused with the reason
        Map<String, Object> bad = map("name", "arc-bad-" + System.nanoTime(), "source_type", 1000, "archive_dimension", 2,
                "source_configuration", map("tables", Arrays.asList(SRC_DB, SRC_DB + "|meter")), "source_strategy_type", 1,
                "target_type", 1100, "target_configuration", sftpTarget("wrong"), "target_strategy_type", 1, "schedule_type", 2,
                "schedule_configuration", map("start_time", "2020-01-01 00:00:00"), "is_enable", "0");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> task.call("create", Collections.singletonList(bad)));
        assertEquals("连通性测试失败, 详情: " + sftpBad.getMessage(), refused.getMessage());
        ConnectionResponse minio = (ConnectionResponse) task.call("testConnection", 1200, minioTarget());
        assertTrue(minio.isSuccess(), minio.getMessage());

        List<Map<String, Object>> dbs = (List<Map<String, Object>>) task.call("getDatabaseTables",
                map("url", ArchiveEngine.tdUrl(SRC_DB), "username", "root", "password", "taosdata", "database", SRC_DB));
        Map<String, Object> src = dbs.stream().filter(d -> SRC_DB.equals(d.get("id"))).findFirst().orElseThrow();
        assertEquals("arc_src|meter", ((List<Map<String, Object>>) src.get("children")).get(0).get("id"));
    }

    @Test
    void runArchivesToMinioAndRestoreBringsRowsBack() throws Exception {
        long old = LocalDateTime.now().minusDays(5).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        td("INSERT INTO " + SRC_DB + ".m1 USING " + SRC_DB + ".meter TAGS ('d1') VALUES (" + old + ", 1.5) (" + (old + 1000) + ", 2.5)");
        td("INSERT INTO " + SRC_DB + ".m2 USING " + SRC_DB + ".meter TAGS ('d2') VALUES (" + old + ", 3.5)");
        long today = System.currentTimeMillis();
        td("INSERT INTO " + SRC_DB + ".m1 VALUES (" + today + ", 9.5)");

        String taskId = createTask(minioTarget(), 1200, SRC_DB + "|meter");
        ProcessResult run = new DataArchiveTaskProcessor().process(context(taskId));
        ArchiveEngine.meta();
        assertTrue(run.isSuccess(), run.getMsg());
        assertEquals(1L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter")));

        List<Map<String, Object>> instances = model("iiot_data_archive_instance").search(Filter.equal("task_id", taskId),
                Arrays.asList("status", "data_pre_archive_cnt", "data_archive_cnt"), 10, 0, "");
        assertEquals(1, instances.size());
        assertEquals(2L, num(instances.get(0).get("status")));
        assertEquals(3L, num(instances.get(0).get("data_archive_cnt")));
        List<Map<String, Object>> records = model("iiot_data_archive_record").search(Filter.equal("task_id", taskId),
                Arrays.asList("status", "target_archive_path"), 10, 0, "");
        assertEquals(2, records.size());
        for (Map<String, Object> record : records) {
            assertEquals(6L, num(record.get("status")));
        }

        List<Map<String, Object>> stats = (List<Map<String, Object>>) model("iiot_data_archive_task").call("searchWithStats",
                Filter.equal("id", taskId), Collections.singletonList("*"), 10, 0, "");
        assertEquals(3L, num(((Map<String, Object>) stats.get(0).get("stats")).get("archive_data_rows")));

        // restore: each archive file is downloaded, decompressed and counted, and its rows go back
        // with their tags. The task is stopped first (a running task can't be restored); restore
        // saves and runs an API job.
        model("iiot_data_archive_task").browse(taskId).call("stop");
        model("iiot_data_archive_task").browse(taskId).call("restore");
        Map<String, Object> task = model("iiot_data_archive_task").search(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "").get(0);
        assertEquals(3L, num(task.get("status")));
        assertEquals("API", ArchiveEngine.powerJob.job(num(task.get("pj_restore_task_id"))).getString("timeExpressionType"));
        ProcessResult restore = new DataArchiveRestoreTaskProcessor().process(context(taskId));
        ArchiveEngine.meta();
        List<Map<String, Object>> rRecords = model("iiot_data_archive_restore_record").search(Filter.equal("task_id", taskId),
                Arrays.asList("status", "data_pre_restore_cnt"), 10, 0, "");
        assertEquals(2, rRecords.size(), restore.getMsg());
        long preRestore = 0;
        for (Map<String, Object> record : rRecords) {
            assertEquals(5L, num(record.get("status")));
            preRestore += num(record.get("data_pre_restore_cnt"));
        }
        assertEquals(3L, preRestore);
        assertEquals(4L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter")));
        assertEquals(1L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter WHERE dev = 'd2'")));
    }

    @Test
    void failedUploadIsRetried() throws Exception {
        td("CREATE STABLE " + SRC_DB + ".meter2 (ts TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long old = LocalDateTime.now().minusDays(3).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        td("INSERT INTO " + SRC_DB + ".n1 USING " + SRC_DB + ".meter2 TAGS ('d1') VALUES (" + old + ", 1.5)");
        // a file where the target directory should be: the upload fails
        Path blocker = ArchiveEngine.sftpRoot.resolve("blocked");
        Files.writeString(blocker, "x");
        Map<String, Object> target = sftpTarget(ArchiveEngine.SFTP_PASSWORD);
        target.put("server_directory", "/blocked/archive");
        String taskId = createTask(target, 1100, SRC_DB + "|meter2");

        ProcessResult run = new DataArchiveTaskProcessor().process(context(taskId));
        ArchiveEngine.meta();
        assertFalse(run.isSuccess());
        assertEquals(1L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter2")));
        Map<String, Object> record = model("iiot_data_archive_record").search(Filter.equal("task_id", taskId),
                Arrays.asList("status"), 10, 0, "").get(0);
        assertEquals(4L, num(record.get("status")));

        Files.delete(blocker);
        Files.createDirectory(blocker);
        ProcessResult retry = new DataArchiveRetryTaskProcessor().process(context(null));
        ArchiveEngine.meta();
        assertTrue(retry.isSuccess(), retry.getMsg());
        assertEquals(0L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter2")));
        Map<String, Object> instance = model("iiot_data_archive_instance").search(Filter.equal("task_id", taskId),
                Arrays.asList("status"), 10, 0, "").get(0);
        assertEquals(2L, num(instance.get("status")));
        assertTrue(Files.exists(ArchiveEngine.sftpRoot.resolve("blocked/archive")));
    }

    @Test
    void aFailedRestoreRetriedLeavesTheTaskPending() throws Exception {
        String taskId = archivedTaskToRestore("meter3", "r1", "restore-retry");

        // the archive file is away while the restore runs: it fails and the task stays restoring
        Path archive;
        try (Stream<Path> files = Files.walk(ArchiveEngine.sftpRoot.resolve("restore-retry"))) {
            archive = files.filter(Files::isRegularFile).findFirst().orElseThrow();
        }
        Path away = Files.move(archive, ArchiveEngine.sftpRoot.resolve("restore-retry-away"));
        assertFalse(new DataArchiveRestoreTaskProcessor().process(context(taskId)).isSuccess());
        ArchiveEngine.meta();
        assertEquals(3L, num(model("iiot_data_archive_task").search(Filter.equal("id", taskId), Collections.singletonList("status"), 1, 0, "").get(0).get("status")));

        Files.move(away, archive);
        ProcessResult retry = new DataArchiveRestoreRetryTaskProcessor().process(context(null));
        ArchiveEngine.meta();
        assertTrue(retry.isSuccess(), retry.getMsg());
        assertEquals(1L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter3")));
        assertEquals(1L, num(model("iiot_data_archive_task").search(Filter.equal("id", taskId), Collections.singletonList("status"), 1, 0, "").get(0).get("status")));
    }

    @Test
    void aRetryWhoseDecompressionFailsStaysAtDecompression() throws Exception {
        String taskId = archivedTaskToRestore("meter6", "s1", "decompress-retry");
        // the archive file is not gzip: it downloads, then decompression fails on every attempt
        try (Stream<Path> files = Files.walk(ArchiveEngine.sftpRoot.resolve("decompress-retry"))) {
            Files.writeString(files.filter(Files::isRegularFile).findFirst().orElseThrow(), "not gzip");
        }
        assertFalse(new DataArchiveRestoreTaskProcessor().process(context(taskId)).isSuccess());
        assertFalse(new DataArchiveRestoreRetryTaskProcessor().process(context(null)).isSuccess());
        ArchiveEngine.meta();
        Object status = model("iiot_data_archive_restore_record").search(Filter.equal("task_id", taskId),
                Collections.singletonList("status"), 1, 0, "").get(0).get("status");
        // it would fail every later retry of another test
        model("iiot_data_archive_restore_instance").deleteByFilter(Filter.equal("task_id", taskId));
        assertEquals(2L, num(status));
    }

    /** Archives one old row of a new super table to the SFTP directory, then asks to restore it. */
    private String archivedTaskToRestore(String stable, String table, String directory) throws Exception {
        td("CREATE STABLE " + SRC_DB + "." + stable + " (ts TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long old = LocalDateTime.now().minusDays(3).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        td("INSERT INTO " + SRC_DB + "." + table + " USING " + SRC_DB + "." + stable + " TAGS ('d1') VALUES (" + old + ", 1.5)");
        Map<String, Object> target = sftpTarget(ArchiveEngine.SFTP_PASSWORD);
        target.put("server_directory", "/" + directory);
        String taskId = createTask(target, 1100, SRC_DB + "|" + stable);
        assertTrue(new DataArchiveTaskProcessor().process(context(taskId)).isSuccess());
        ArchiveEngine.meta();
        model("iiot_data_archive_task").browse(taskId).call("stop");
        model("iiot_data_archive_task").browse(taskId).call("restore");
        return taskId;
    }

    @Test
    void aRunKeepsThePendingRecordsOfOtherInstances() throws Exception {
        td("CREATE STABLE " + SRC_DB + ".meter4 (ts TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long old = LocalDateTime.now().minusDays(3).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        td("INSERT INTO " + SRC_DB + ".p1 USING " + SRC_DB + ".meter4 TAGS ('d1') VALUES (" + old + ", 1.5)");
        // a record another instance is still working on: nothing archived yet
        String other = "other-" + System.nanoTime();
        model("iiot_data_archive_record").create(Collections.singletonList(map("task_id", other, "instance_id", other,
                "source_database", SRC_DB, "source_table", "x1", "data_archive_cnt", 0)));
        Map<String, Object> target = sftpTarget(ArchiveEngine.SFTP_PASSWORD);
        target.put("server_directory", "/other-records");
        String taskId = createTask(target, 1100, SRC_DB + "|meter4");

        assertTrue(new DataArchiveTaskProcessor().process(context(taskId)).isSuccess());
        ArchiveEngine.meta();
        assertEquals(1, model("iiot_data_archive_record").search(Filter.equal("instance_id", other), Collections.singletonList("id"), 10, 0, "").size());
        model("iiot_data_archive_record").deleteByFilter(Filter.equal("instance_id", other));
    }

    @Test
    void aFirstRepeatingRetentionRunArchivesOlderRows() throws Exception {
        td("CREATE STABLE " + SRC_DB + ".meter5 (ts TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long old = LocalDateTime.now().minusDays(5).toInstant(ZoneOffset.of("+8")).toEpochMilli();
        td("INSERT INTO " + SRC_DB + ".q1 USING " + SRC_DB + ".meter5 TAGS ('d1') VALUES (" + old + ", 1.5)");
        Map<String, Object> target = sftpTarget(ArchiveEngine.SFTP_PASSWORD);
        target.put("server_directory", "/retention");
        String taskId = createTask(target, 1100, SRC_DB + "|meter5");
        // daily task keeping the last day's rows: its first run archives all that is older
        model("iiot_data_archive_task").browse(taskId).call("updateTask", map("source_strategy_type", 3,
                "source_strategy_configuration", map("retention_policy", 1)));

        ProcessResult run = new DataArchiveTaskProcessor().process(context(taskId));
        ArchiveEngine.meta();
        assertTrue(run.isSuccess(), run.getMsg());
        assertEquals(0L, num(td("SELECT count(*) FROM " + SRC_DB + ".meter5")));
    }

    @Test
    void taskManagementKeepsThePowerJobJobInStep() {
        RecordSet task = model("iiot_data_archive_task");
        String name = "arc-mgmt-" + System.nanoTime();
        Map<String, Object> values = map("name", name, "source_type", 1000, "archive_dimension", 2,
                "source_configuration", map("tables", Arrays.asList(SRC_DB, SRC_DB + "|mgmt")),
                "source_strategy_type", 1, "target_type", 1100, "target_configuration", sftpTarget(ArchiveEngine.SFTP_PASSWORD),
                "target_strategy_type", 1, "schedule_type", 2, "schedule_configuration", map("start_time", "2020-01-01 00:00:00"),
                "is_enable", "0");
        task.call("create", Collections.singletonList(new HashMap<>(values)));
        Map<String, Object> row = taskRow(name);
        String id = (String) row.get("id");
        long job = num(row.get("pj_archive_task_id"));
        assertEquals(1L, num(row.get("status")));
        assertEquals(PowerJobStandIn.DISABLE, ArchiveEngine.powerJob.job(job).getIntValue("status"));
        assertEquals("0 0 1 * * ?", ArchiveEngine.powerJob.job(job).getString("timeExpression"));

        model("iiot_data_archive_task").browse(id).call("start");
        assertEquals(2L, num(taskRow(name).get("status")));
        assertEquals(PowerJobStandIn.ENABLE, ArchiveEngine.powerJob.job(job).getIntValue("status"));

        model("iiot_data_archive_task").browse(id).call("stop");
        assertEquals(1L, num(taskRow(name).get("status")));
        assertEquals(PowerJobStandIn.DISABLE, ArchiveEngine.powerJob.job(job).getIntValue("status"));

        // an update (the whole form, id included) replaces the job: the old one is deleted, the new one has the new schedule
        values.put("id", id);
        values.put("schedule_type", 3);
        values.put("schedule_configuration", map("start_time", "2020-01-01 00:00:00", "execute_week_day", 1));
        model("iiot_data_archive_task").browse(id).update(new HashMap<>(values));
        long newJob = num(taskRow(name).get("pj_archive_task_id"));
        assertNotEquals(job, newJob);
        assertNull(ArchiveEngine.powerJob.job(job));
        assertTrue(ArchiveEngine.powerJob.job(newJob).getString("timeExpression").startsWith("0 0 2 ? * "));

        model("iiot_data_archive_task").browse(id).delete();
        assertNull(ArchiveEngine.powerJob.job(newJob));
        assertTrue(model("iiot_data_archive_task").search(Filter.equal("id", id), Collections.singletonList("id"), 1, 0, "").isEmpty());
    }

    @Test
    void anUpdateWithoutIsEnableKeepsTheTaskAndItsJobAsStored() {
        for (String isEnable : Arrays.asList("0", "1")) {
            long n = System.nanoTime();
            String name = "arc-enable-" + isEnable + "-" + n;
            Map<String, Object> values = map("name", name, "source_type", 1000, "archive_dimension", 2,
                    "source_configuration", map("tables", Arrays.asList(SRC_DB, SRC_DB + "|enable" + n)),
                    "source_strategy_type", 1, "target_type", 1100, "target_configuration", sftpTarget(ArchiveEngine.SFTP_PASSWORD),
                    "target_strategy_type", 1, "schedule_type", 2, "schedule_configuration", map("start_time", "2020-01-01 00:00:00"),
                    "is_enable", isEnable);
            model("iiot_data_archive_task").call("create", Collections.singletonList(new HashMap<>(values)));
            String id = (String) taskRow(name).get("id");

            // the whole form again, but without is_enable: the task keeps its setting and the new job follows it
            values.remove("is_enable");
            values.put("id", id);
            model("iiot_data_archive_task").browse(id).update(new HashMap<>(values));
            Map<String, Object> row = taskRow(name);
            assertEquals(isEnable, String.valueOf(row.get("is_enable")));
            assertEquals("1".equals(isEnable) ? PowerJobStandIn.ENABLE : PowerJobStandIn.DISABLE,
                    ArchiveEngine.powerJob.job(num(row.get("pj_archive_task_id"))).getIntValue("status"), isEnable);
            if ("1".equals(isEnable)) {
                model("iiot_data_archive_task").browse(id).call("stop");
            }
            model("iiot_data_archive_task").browse(id).delete();
        }
    }

    @Test
    void startSubmitsRetryJobsAndFailsStaleInstances() {
        RecordSet redis = model("redis_utils");
        redis.call("del", (Object) new String[]{"iiot:data_archive:archive_retry_task", "iiot:data_archive:archive_restore_retry_task"});
        String stale = "stale-" + System.nanoTime();
        model("iiot_data_archive_instance").callSuper(DataArchiveInstance.class, "create", Collections.singletonList(map("task_id", stale, "status", 4)));

        model("iiot_data_archive_startup").call("startUp");
        for (String key : Arrays.asList("iiot:data_archive:archive_retry_task", "iiot:data_archive:archive_restore_retry_task")) {
            String jobId = (String) model("redis_utils").call("getString", key);
            assertEquals(PowerJobStandIn.ENABLE, ArchiveEngine.powerJob.job(Long.parseLong(jobId)).getIntValue("status"), key);
        }
        assertEquals(1L, num(model("iiot_data_archive_instance").search(Filter.equal("task_id", stale), Collections.singletonList("status"), 1, 0, "")
                .get(0).get("status")));
        // it has no task: the retry of another test would stop on it
        model("iiot_data_archive_instance").deleteByFilter(Filter.equal("task_id", stale));
    }

    private static Map<String, Object> taskRow(String name) {
        return model("iiot_data_archive_task").search(Filter.equal("name", name), Collections.singletonList("*"), 1, 0, "").get(0);
    }

    /** A daily task over the chosen table, stored directly as a running task (no target test, no PowerJob job). */
    private static String createTask(Map<String, Object> target, int targetType, String table) {
        RecordSet task = model("iiot_data_archive_task");
        String name = "arc-" + System.nanoTime();
        Map<String, Object> values = map("name", name, "source_type", 1000, "archive_dimension", 2,
                "source_configuration", JSON.toJSONString(map("tables", Arrays.asList(SRC_DB, table))),
                "source_strategy_type", 1, "target_type", targetType, "target_configuration", target,
                "target_strategy_type", 1, "schedule_type", 2,
                "schedule_configuration", map("start_time", "2020-01-01 00:00:00"), "is_enable", "1", "status", 2);
        task.callSuper(DataArchiveTask.class, "create", Collections.singletonList(values));
        ArchiveEngine.meta();
        return (String) model("iiot_data_archive_task").search(Filter.equal("name", name), Collections.singletonList("id"), 1, 0, "")
                .get(0).get("id");
    }

    private static long num(Object value) {
        return Long.parseLong(String.valueOf(value));
    }

    private static TaskContext context(String taskId) {
        TaskContext context = new TaskContext();
        context.setJobId(1L);
        context.setInstanceId(System.nanoTime());
        context.setJobParams(taskId == null ? "{}" : JSON.toJSONString(map("task_id", taskId)));
        context.setOmsLogger(new OmsLogger() {
            public void debug(String s, Object... a) { }
            public void info(String s, Object... a) { }
            public void warn(String s, Object... a) { }
            public void error(String s, Object... a) { }
        });
        return context;
    }
}
