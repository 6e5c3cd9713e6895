package com.lanrilor.iiot.apps.backup;

import static com.lanrilor.iiot.apps.backup.BackupEngine.map;
import static com.lanrilor.iiot.apps.backup.BackupEngine.model;
import static com.lanrilor.iiot.apps.backup.BackupEngine.td;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.backup.model.DataBackupTask;
import com.lanrilor.iiot.apps.backup.processors.DataBackupTaskProcessor;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.log.OmsLogger;

/**
 * Backup: the objects to pick, the backed-up databases and tables of a database instance, and a
 * run with its statistics, driven by the processor as the PowerJob worker would call it.
 */
class BackupJobsTest {
    private static final String SRC_DB = "bk_src";

    @BeforeAll
    static void data() {
        BackupEngine.engine();
        td("DROP DATABASE IF EXISTS " + SRC_DB);
        td("CREATE DATABASE " + SRC_DB);
        td("CREATE STABLE " + SRC_DB + ".meter (`time` TIMESTAMP, v DOUBLE) TAGS (dev VARCHAR(32))");
        long t = System.currentTimeMillis() - 3 * 86400_000L;
        td("INSERT INTO " + SRC_DB + ".m1 USING " + SRC_DB + ".meter TAGS ('d1') VALUES (" + t + ", 1.5) (" + (t + 1000) + ", 2.5)");
    }

    private static Map<String, Object> source() {
        return map("url", BackupEngine.tdUrl(SRC_DB), "username", "root", "password", "taosdata", "database", SRC_DB);
    }

    @Test
    void objectsAndBackedUpDatabases() {
        RecordSet task = model("iiot_data_backup_task");
        List<Map<String, Object>> dbs = (List<Map<String, Object>>) task.call("getDatabaseTables", source());
        Map<String, Object> src = dbs.stream().filter(d -> SRC_DB.equals(d.get("id"))).findFirst().orElseThrow();
        assertEquals("bk_src|meter", ((List<Map<String, Object>>) src.get("children")).get(0).get("id"));

        RecordSet query = model("iiot_data_backup_query");
        assertTrue(((List<String>) query.call("searchBackupDbInstDbs", "sys_iiot_tdengine")).contains(SRC_DB));
        assertEquals(Collections.singletonList("meter"), query.call("searchBackupDbInstTables", "sys_iiot_tdengine", SRC_DB));
    }

    @Test
    void runMakesTargetDatabaseAndTables() throws Exception {
        RecordSet task = model("iiot_data_backup_task");
        String name = "bk-" + System.nanoTime();
        Map<String, Object> srcConfigs = source();
        // stored as create stores it: the picked tables grouped by database
        srcConfigs.put("objects", Collections.singletonList(map("database", SRC_DB, "tables", Collections.singletonList("meter"))));
        task.callSuper(DataBackupTask.class, "create", Collections.singletonList(map("name", name, "source_type", 1000,
                "source_configuration", JSON.toJSONString(srcConfigs), "source_strategy_type", 1,
                "target_type", 1000, "target_configuration", map("url", BackupEngine.targetUrl(SRC_DB), "username", "root", "password", "taosdata"),
                "schedule_type", 2, "schedule_configuration", map("start_time", "2020-01-01 00:00:00"), "is_enable", "1", "status", 2)));
        String taskId = (String) model("iiot_data_backup_task").search(Filter.equal("name", name), Collections.singletonList("id"), 1, 0, "")
                .get(0).get("id");

        ProcessResult run = new DataBackupTaskProcessor().process(context(taskId));
        BackupEngine.meta();
        List<Map<String, Object>> records = model("iiot_data_backup_record").search(Filter.equal("task_id", taskId),
                Arrays.asList("status", "data_pre_backup_cnt"), 10, 0, "");
        assertEquals(1, records.size(), run.getMsg());
        // the target gets the database and the super table; the rows then go through TDengine's
        // WebSocket prepared statement, which the REST-only stand-in does not serve: the record
        // stops at the sync step with the rows counted
        assertEquals("meter", BackupEngine.target("SHOW STABLES FROM " + SRC_DB));
        assertEquals("2", String.valueOf(records.get(0).get("data_pre_backup_cnt")));
        assertEquals("4", String.valueOf(records.get(0).get("status")));

        Map<String, Object> stats = (Map<String, Object>) ((List<Map<String, Object>>) model("iiot_data_backup_task").call("searchWithStats",
                Filter.equal("id", taskId), Collections.singletonList("*"), 10, 0, "")).get(0).get("stats");
        assertEquals(2L, stats.get("tot_data_rows"));
        assertEquals(2L, stats.get("wait_backup_data_rows"));
    }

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
