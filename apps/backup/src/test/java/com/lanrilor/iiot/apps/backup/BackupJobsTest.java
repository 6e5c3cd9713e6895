/*
 * Drives the backup models by name through BackupEngine.model against a live time-series database
 * (td), the system database (sql) and the jobs BackupEngine.powerJob records. data() runs once
 * before any test and builds bk_src, which every test reads. Each test that creates a task gives
 * it a name with a System.nanoTime suffix and looks the row up by that name, so tests do not see
 * each other's tasks. Results are always read back through model searches rather than taken from
 * return values.
 */
package com.lanrilor.iiot.apps.backup;

import static com.lanrilor.iiot.apps.backup.BackupEngine.map;
import static com.lanrilor.iiot.apps.backup.BackupEngine.model;
import static com.lanrilor.iiot.apps.backup.BackupEngine.td;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.backup.model.DataBackupInstance;
import com.lanrilor.iiot.apps.backup.model.DataBackupTask;
import com.lanrilor.iiot.apps.backup.processors.DataBackupTaskProcessor;
import com.lanrilor.iiot.stubs.powerjob.PowerJobStandIn;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.log.OmsLogger;

/**
 * Backup: the objects to pick, the backed-up databases and tables of a database instance, and a
 * run with its statistics, driven by the processor as the PowerJob worker would call it; task
 * management and the start against the PowerJob stand-in.
 */
class BackupJobsTest {
    /**
     * data() drops and recreates this database, so each run of the class starts with exactly the
     * two rows of child table m1.
     */
    private static final String SRC_DB = "bk_src";

    /**
     * BackupEngine.engine() comes first because every td call after it needs the engine. The rows
     * sit three days back (3 × 86,400,000 ms) and one second apart, and their child table carries
     * tag dev = 'd1', which the run test later counts on.
     */
    @BeforeAll
    static void data() {
        BackupEngine.engine();
        td("DROP DATABASE IF EXISTS " + SRC_DB);
        td("CREATE DATABASE " + SRC_DB);
        td("CREATE STABLE " + SRC_DB + ".meter (`time` TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long t = System.currentTimeMillis() - 3 * 86400_000L;
        td("INSERT INTO " + SRC_DB + ".m1 USING " + SRC_DB + ".meter TAGS ('d1') VALUES (" + t + ", 1.5) (" + (t + 1000) + ", 2.5)");
    }

    /**
     * Source connection settings for bk_src in the shape source_configuration takes. Each test
     * calls this again and adds its own keys.
     */
    private static Map<String, Object> source() {
        return map("url", BackupEngine.tdUrl(SRC_DB), "username", "root", "password", "taosdata", "database", SRC_DB);
    }

    /**
     * getDatabaseTables returns databases with their tables as children. A child's id joins
     * database and table with '|', as in "bk_src|meter". The query model, asked about sysDbName,
     * must list bk_src among its databases and exactly one table, meter.
     */
    @Test
    void objectsAndBackedUpDatabases() {
        RecordSet task = model("iiot_data_backup_task");
        List<Map<String, Object>> dbs = (List<Map<String, Object>>) task.call("getDatabaseTables", source());
        // orElseThrow fails the test with NoSuchElementException when bk_src is not listed.
        Map<String, Object> src = dbs.stream().filter(d -> SRC_DB.equals(d.get("id"))).findFirst().orElseThrow();
        assertEquals("bk_src|meter", ((List<Map<String, Object>>) src.get("children")).get(0).get("id"));

        RecordSet query = model("iiot_data_backup_query");
        assertTrue(((List<String>) query.call("searchBackupDbInstDbs", BackupEngine.sysDbName)).contains(SRC_DB));
        assertEquals(Collections.singletonList("meter"), query.call("searchBackupDbInstTables", BackupEngine.sysDbName, SRC_DB));
    }

    @Test
    void runMakesTargetDatabaseAndTables() throws Exception {
        RecordSet task = model("iiot_data_backup_task");
        String name = "bk-" + System.nanoTime();
        Map<String, Object> srcConfigs = source();
        // stored as create stores it: the picked tables grouped by database
        srcConfigs.put("objects", Collections.singletonList(map("database", SRC_DB, "tables", Collections.singletonList("meter"))));
        // Status 2 is the value start sets in taskManagementKeepsThePowerJobJobInStep. Schedule
        // type 2 with that start_time gives a daily job there.
        task.callSuper(DataBackupTask.class, "create", Collections.singletonList(map("name", name, "source_type", 1000,
                "source_configuration", JSON.toJSONString(srcConfigs), "source_strategy_type", 1,
                "target_type", 1000, "target_configuration", map("url", BackupEngine.targetUrl(SRC_DB), "username", "root", "password", "taosdata"),
                "schedule_type", 2, "schedule_configuration", map("start_time", "2020-01-01 00:00:00"), "is_enable", "1", "status", 2)));
        // The name is unique, so the first row's id is this task's id.
        String taskId = (String) model("iiot_data_backup_task").search(Filter.equal("name", name), Collections.singletonList("id"), 1, 0, "")
                .get(0).get("id");

        // on a thread of its own with no Meta bound, as the PowerJob worker runs it
        ProcessResult run = Executors.newSingleThreadExecutor().submit(() -> new DataBackupTaskProcessor().process(context(taskId))).get();
        BackupEngine.meta();
        List<Map<String, Object>> records = model("iiot_data_backup_record").search(Filter.equal("task_id", taskId),
                Arrays.asList("status", "data_pre_backup_cnt"), 10, 0, "");
        // run.getMsg() is the assertion message, so when no record exists the failure shows what
        // the processor reported.
        assertEquals(1, records.size(), run.getMsg());
        // the target gets the database, the super table and the rows with their tags
        assertEquals("meter", BackupEngine.target("SHOW STABLES FROM " + SRC_DB));
        // Both rows of m1 must arrive in the target and keep their tag dev = 'd1'.
        assertEquals(2L, ((Number) BackupEngine.target("SELECT count(*) FROM " + SRC_DB + ".meter WHERE dev = 'd1'")).longValue());
        // data_pre_backup_cnt equals the two source rows, and 5 is the status the record holds
        // after this run.
        assertEquals("2", String.valueOf(records.get(0).get("data_pre_backup_cnt")));
        assertEquals("5", String.valueOf(records.get(0).get("status")));

        // searchWithStats adds a stats map to each task row. After one full run, all 2 rows count
        // toward the total and 0 are left waiting.
        Map<String, Object> stats = (Map<String, Object>) ((List<Map<String, Object>>) model("iiot_data_backup_task").call("searchWithStats",
                Filter.equal("id", taskId), Collections.singletonList("*"), 10, 0, "")).get(0).get("stats");
        assertEquals(2L, stats.get("tot_data_rows"));
        assertEquals(0L, stats.get("wait_backup_data_rows"));
    }

    /**
     * Follows one task through create, start, stop, update and delete. After each step it checks
     * that the job named by pj_backup_task_id has the matching status, schedule and parameters.
     * Here source_configuration is a map whose "tables" mixes a database id with a "db|table" id,
     * and create goes through the model's own create.
     */
    @Test
    void taskManagementKeepsThePowerJobJobInStep() {
        String name = "bk-mgmt-" + System.nanoTime();
        Map<String, Object> srcConfigs = source();
        srcConfigs.put("tables", Arrays.asList(SRC_DB, SRC_DB + "|meter"));
        Map<String, Object> values = map("name", name, "source_type", 1000, "source_configuration", srcConfigs, "source_strategy_type", 1,
                "target_type", 1000, "target_configuration", map("url", BackupEngine.targetUrl(SRC_DB), "username", "root", "password", "taosdata"),
                "schedule_type", 2, "schedule_configuration", map("start_time", "2020-01-01 00:00:00"), "is_enable", "0");
        // A copy is passed, so values stays as built here and can be edited and reused for the
        // update below.
        model("iiot_data_backup_task").call("create", Collections.singletonList(new HashMap<>(values)));
        Map<String, Object> row = taskRow(name);
        String id = (String) row.get("id");
        // String.valueOf before parsing accepts the id whether the row holds it as a number or a
        // string.
        long job = Long.parseLong(String.valueOf(row.get("pj_backup_task_id")));
        // is_enable "0" leaves the task at status 1 with its job disabled.
        assertEquals("1", String.valueOf(row.get("status")));
        assertEquals(PowerJobStandIn.DISABLE, BackupEngine.powerJob.job(job).getIntValue("status"));
        // In seconds, minutes, hours order, "0 0 1 * * ?" fires every day at 01:00.
        assertEquals("0 0 1 * * ?", BackupEngine.powerJob.job(job).getString("timeExpression"));

        model("iiot_data_backup_task").browse(id).call("start");
        assertEquals("2", String.valueOf(taskRow(name).get("status")));
        assertEquals(PowerJobStandIn.ENABLE, BackupEngine.powerJob.job(job).getIntValue("status"));

        model("iiot_data_backup_task").browse(id).call("stop");
        assertEquals("1", String.valueOf(taskRow(name).get("status")));
        assertEquals(PowerJobStandIn.DISABLE, BackupEngine.powerJob.job(job).getIntValue("status"));

        // an update replaces the job: the old one is deleted, the new one has the new schedule
        values.put("schedule_type", 3);
        // Schedule type 3 with execute_week_day gives a weekly job. Only the prefix "0 0 2 ? * "
        // (02:00, any day of month) is checked, so the weekday field is not tied down.
        values.put("schedule_configuration", map("start_time", "2020-01-01 00:00:00", "execute_week_day", 1));
        model("iiot_data_backup_task").browse(id).update(new HashMap<>(values));
        long newJob = Long.parseLong(String.valueOf(taskRow(name).get("pj_backup_task_id")));
        assertNotEquals(job, newJob);
        // job() returns null for an id that no longer exists.
        assertNull(BackupEngine.powerJob.job(job));
        assertTrue(BackupEngine.powerJob.job(newJob).getString("timeExpression").startsWith("0 0 2 ? * "));
        // the new job still names its task, so the processor finds it
        assertEquals(id, JSON.parseObject(BackupEngine.powerJob.job(newJob).getString("jobParams")).getString("task_id"));

        // Delete must remove both the current job and the task row.
        model("iiot_data_backup_task").browse(id).delete();
        assertNull(BackupEngine.powerJob.job(newJob));
        assertTrue(model("iiot_data_backup_task").search(Filter.equal("id", id), Collections.singletonList("id"), 1, 0, "").isEmpty());
    }

    /**
     * Clears the two Redis keys that hold the retry job ids. It then adds an instance with status
     * 4 whose task_id matches no task and runs startUp. startUp must store an enabled job id under
     * each key and move that instance to status 1.
     */
    @Test
    void startSubmitsRetryJobsAndFailsStaleInstances() {
        // The (Object) cast passes the String[] as one argument of call's varargs instead of
        // spreading it into two.
        model("redis_utils").call("del", (Object) new String[]{"iiot:data_backup:backup_retry_task", "iiot:data_backup:backup_restore_retry_task"});
        String stale = "stale-" + System.nanoTime();
        model("iiot_data_backup_instance").callSuper(DataBackupInstance.class, "create", Collections.singletonList(map("task_id", stale, "status", 4)));

        model("iiot_data_backup_startup").call("startUp");
        for (String key : Arrays.asList("iiot:data_backup:backup_retry_task", "iiot:data_backup:backup_restore_retry_task")) {
            String jobId = (String) model("redis_utils").call("getString", key);
            // The key is the assertion message, so a failure names the job that was not enabled.
            assertEquals(PowerJobStandIn.ENABLE, BackupEngine.powerJob.job(Long.parseLong(jobId)).getIntValue("status"), key);
        }
        assertEquals("1", String.valueOf(model("iiot_data_backup_instance").search(Filter.equal("task_id", stale), Collections.singletonList("status"), 1, 0, "")
                .get(0).get("status")));
        // it has no task: a retry would stop on it
        model("iiot_data_backup_instance").deleteByFilter(Filter.equal("task_id", stale));
    }

    @Test
    void backedUpHistoryOfTagValuesAggregationsAndAlarms() {
        // Two days back, so the rows lie in the past and apart from bk_src's rows.
        long t = System.currentTimeMillis() - 2 * 86400_000L;
        td("CREATE DATABASE IF NOT EXISTS bk_hist");
        td("CREATE STABLE IF NOT EXISTS bk_hist.device_tag_value_double (time TIMESTAMP, ts BIGINT, cloud_ts BIGINT, qs BINARY(64), current_value DOUBLE) TAGS (custom_property_id BINARY(128))");
        // Splitting "string BINARY(64)" gives the table suffix string and the column type
        // BINARY(64) for current_value.
        for (String type : Arrays.asList("string BINARY(64)", "boolean BOOL", "int BIGINT")) {
            String[] tv = type.split(" ");
            td("CREATE STABLE IF NOT EXISTS bk_hist.device_tag_value_" + tv[0] + " (time TIMESTAMP, ts BIGINT, cloud_ts BIGINT, qs BINARY(64), current_value " + tv[1] + ") TAGS (custom_property_id BINARY(128))");
        }
        // The child table's tag is 'hd1_temp', the entity id and the property joined with '_'. The
        // queries below find it by hd1 and temp.
        td("INSERT INTO bk_hist.v_hd1_temp USING bk_hist.device_tag_value_double TAGS ('hd1_temp') VALUES (" + t + ", 0, 0, '', 21.5) (" + (t + 1000) + ", 0, 0, '', 22.5)");
        td("INSERT INTO bk_hist.v_hd2_temp USING bk_hist.device_tag_value_double TAGS ('hd2_temp') VALUES (" + t + ", 0, 0, '', 99.5)");
        td("CREATE STABLE IF NOT EXISTS bk_hist.iiot_alarm_history (time TIMESTAMP, entity_id BINARY(64), content BINARY(200)) TAGS (rule_id BINARY(64))");
        td("INSERT INTO bk_hist.a_r1 USING bk_hist.iiot_alarm_history TAGS ('r1') VALUES (" + t + ", 'hd1', 'too hot') (" + (t + 1) + ", 'hd2', 'other')");
        td("CREATE STABLE IF NOT EXISTS bk_hist.iiot_agg_hd (time TIMESTAMP, avg_value DOUBLE) TAGS (entity_id BINARY(64))");
        td("INSERT INTO bk_hist.g_hd1 USING bk_hist.iiot_agg_hd TAGS ('hd1') VALUES (" + t + ", 22.0)");
        // INSERT IGNORE keeps rows that already exist, so a rerun against the same system database
        // does not fail on duplicate ids.
        BackupEngine.sql("INSERT IGNORE INTO iiot_thing_entity (id, name, mark, model_id, networkmode, auth_type, entity_type, conn_account, conn_password, is_enable, sie_online, create_date) "
                + "VALUES ('hd1', 'hd1', 'hd1', 'hdm', 'directConn', 'password', '1', 'hd1', 'secret-123456', '1', '3', NOW(3))");
        BackupEngine.sql("INSERT IGNORE INTO iiot_thing_property (id, model_id, custom_property_id, name) VALUES ('hdp1', 'hdm', 'temp', 'Temperature')");
        BackupEngine.sql("INSERT IGNORE INTO iiot_aggregation_rule (id, aggregation_rule_id, name, agg_data_type, agg_dest_table) VALUES ('hdr1', 'hd_rule', 'hd rule', '1', 'agg_hd')");

        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // The window is t ± 60 s, written as UTC+8 local time. The counts below hold only if the
        // query side reads these strings in that zone; any other zone shifts the window by hours
        // and misses the rows at t and t + 1000.
        String from = LocalDateTime.ofInstant(Instant.ofEpochMilli(t - 60_000), ZoneOffset.of("+8")).format(f);
        String to = LocalDateTime.ofInstant(Instant.ofEpochMilli(t + 60_000), ZoneOffset.of("+8")).format(f);
        RecordSet query = model("iiot_data_backup_query");
        // The column list is a modifiable ArrayList. property_name comes back in each row even
        // though it is not asked for. Sorting on "time" gives 21.5 then 22.5.
        List<Map<String, Object>> values = (List<Map<String, Object>>) query.call("searchHistoryTagValue", BackupEngine.sysDbName, "bk_hist", "hd1",
                Collections.singletonList("temp"), from, to, new ArrayList<>(Arrays.asList("time", "custom_property_id", "current_value")), 10, 0, "time");
        assertEquals(Arrays.asList(21.5, 22.5), values.stream().map(v -> v.get("current_value")).collect(Collectors.toList()));
        // Although the stored tag is 'hd1_temp', the row reports custom_property_id as 'temp' and
        // carries the property's name from the system database.
        assertEquals("temp", values.get(0).get("custom_property_id"));
        assertEquals("Temperature", values.get(0).get("property_name"));
        // The count is 2 because hd2's row in its own child table is outside this entity.
        assertEquals(2L, (long) query.call("countHistoryTagValue", BackupEngine.sysDbName, "bk_hist", "hd1", Collections.singletonList("temp"), from, to));

        // The rule is named by its aggregation_rule_id, hd_rule, and the single row in g_hd1 gives
        // avg_value 22.0.
        List<Map<String, Object>> aggs = (List<Map<String, Object>>) query.call("searchHistoryAggregation", BackupEngine.sysDbName, "bk_hist", "hd1",
                "hd_rule", from, to, new ArrayList<>(Arrays.asList("time", "avg_value")), 10, 0, "");
        assertEquals(22.0, aggs.get(0).get("avg_value"));
        assertEquals(1L, (long) query.call("countHistoryAggregation", BackupEngine.sysDbName, "bk_hist", "hd1", "hd_rule", from, to));

        List<Map<String, Object>> alarms = (List<Map<String, Object>>) query.call("searchHistoryAlarm", BackupEngine.sysDbName, "bk_hist", "hd1",
                from, to, new ArrayList<>(Arrays.asList("time", "content")), 10, 0, "");
        // Both alarms sit in the same child table a_r1, so only the entity_id column separates
        // 'too hot' for hd1 from 'other' for hd2.
        assertEquals(Collections.singletonList("too hot"), alarms.stream().map(a -> a.get("content")).collect(Collectors.toList()));
        assertEquals(1L, (long) query.call("countHistoryAlarm", BackupEngine.sysDbName, "bk_hist", "hd1", from, to));
    }

    private static Map<String, Object> taskRow(String name) {
        // get(0) throws IndexOutOfBoundsException when no task has that name, which fails the
        // calling test at once.
        return model("iiot_data_backup_task").search(Filter.equal("name", name), Collections.singletonList("*"), 1, 0, "").get(0);
    }

    /**
     * Builds the TaskContext the processor receives. jobParams is JSON whose task_id is the only
     * link to the task, the same key the management test checks in the job's parameters. The
     * instance id from System.nanoTime differs on each call, and the OmsLogger discards all
     * output.
     */
    private static TaskContext context(String taskId) {
        TaskContext context = new TaskContext();
        context.setJobId(1L);
        context.setInstanceId(System.nanoTime());
        context.setJobParams(JSON.toJSONString(map("task_id", taskId)));
        context.setOmsLogger(new OmsLogger() {
            public void debug(String s, Object... a) { }
            public void info(String s, Object... a) { }
            public void warn(String s, Object... a) { }
            public void error(String s, Object... a) { }
        });
        return context;
    }
}
