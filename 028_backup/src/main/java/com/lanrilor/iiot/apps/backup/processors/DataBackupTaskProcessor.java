/*
 * Runs one backup job for a time-series source. It loads the task named by the job's task_id,
 * works out the time window and records a PENDING backup instance. Then, for each configured super
 * table, it creates the target table, lists the sub-tables, counts rows in the window and
 * dispatches one sub-task per sub-table. The instance ends as SUCCEED or FAILED, and the task is
 * set to FINISHED once its schedule is out of date. All record access goes through one Meta that
 * is bound to the thread context at the start and flushed, closed and unbound at the end.
 */
package com.lanrilor.iiot.apps.backup.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.backup.common.BackupInstStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.model.Startup;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.DateUtil;
import com.lanrilor.iiot.apps.backup.utils.TdBackupBuilder;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * A Spring component that the PowerJob worker calls through process(); it holds no state between
 * runs apart from the logger.
 */
@Component
public class DataBackupTaskProcessor implements BasicProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DataBackupTaskProcessor.class);

    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {

        // Stored as the instance's start_time and shown in the opening log line; it is not part of
        // the backup window.
        Date startTime = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        OmsLogger omsLogger = taskContext.getOmsLogger();

        String jobParams = taskContext.getJobParams();
        // jobParams must be a JSON object, and it is parsed again later to read mock_current_time.
        String taskId = JSON.parseObject(jobParams).getString("task_id");
        String powerJobInstanceId = taskContext.getInstanceId().toString();
        omsLogger.info("执行数据备份任务【{}】开始【{}】......", taskId, simpleDateFormat.format(startTime));

        // Filled only after the task row is found, so the finally block can tell whether there is
        // a schedule to check.
        Map<String, Object> taskCopy = new HashMap<>();

        Meta meta = null;
        meta = Startup.meta.createNewMeta();
        // Binds the new Meta to the current thread so that BaseContextHandler.getMeta() below
        // returns it; the finally block unbinds it again.
        BaseContextHandler.setMeta(meta);

        // 数据备份任务基本信息
        RecordSet taskRecordSet = meta.get("iiot_data_backup_task");

        RecordSet task = BaseContextHandler.getMeta().get("iiot_task_scheduler");
        // Generated before the try block so that the catch block can mark the same instance
        // FAILED.
        String instanceId = IdGenerator.nextId();
        try {
            omsLogger.info("查询数据备份任务开始...");

            // The task must exist, not be deleted, be enabled and have status BACKUPING; otherwise
            // the run fails below.
            Filter filterTask = Filter.equal("is_delete", "0");
            filterTask.and(Filter.equal("id", taskId));
            filterTask.and(Filter.equal("is_enable", "1"));
            filterTask.and(Filter.equal("status", TaskStatus.BACKUPING.getV()));

            List<Map<String, Object>> taskList = taskRecordSet.search(filterTask, Collections.singletonList("*"), 1, 0, null);
            if (taskList == null || taskList.size() == 0) {
                omsLogger.error(String.format("数据备份任务【%s】不存在", taskId));
                // Thrown inside the try, so the outer catch turns it into a failed ProcessResult
                // instead of letting it reach the worker.
                throw new PowerJobException(String.format("数据备份任务【%s】不存在", taskId));
            }

            Map<String,Object> taskItem = taskList.get(0);
            taskCopy.putAll(taskItem);
            ScheduleType.of(taskItem.get("schedule_type").toString());
            Map<String, Object> schedConfigs = (Map<String, Object>) taskItem.get("schedule_configuration");

            omsLogger.info("查询数据备份任务成功...");

            RecordSet backupInstanceRs = meta.get("iiot_data_backup_instance");

            // 获取上次备份时间
            Filter filterInstance = Filter.equal("task_id", taskId);
            filterInstance.and(Filter.equal("status", BackupInstStatus.SUCCEED.getV()));
            // Sorted newest first, so the one row read is the latest succeeded instance of this
            // task.
            List<Map<String, Object>> taskInstanceList = backupInstanceRs.search(filterInstance, Collections.singletonList("*"), 1, 0, "create_date desc");

            // 获取本次备份的开始时间
            Date backupStartTime = null;
            // The previous successful end becomes this start, so back-to-back successful runs
            // cover adjoining windows with no gap.
            if (taskInstanceList != null && taskInstanceList.size() > 0) {
                Map<String,Object> lastInstance = taskInstanceList.get(0);
                backupStartTime = DateUtil.toDate(lastInstance.get("backup_end_time").toString());
            } else {
                // With no earlier success, only strategy_type "2" gets a start time; any other
                // type leaves it null, which means no lower time bound.
                if ("2".equals(taskItem.get("strategy_type"))){
                    Map<String, Object> strategy_configuration = (Map<String, Object>) taskItem.get("strategy_configuration");
                    Date now = new Date();
                    if ("2".equals(strategy_configuration.get("increment_sync_type"))) {
                        String custom_time = strategy_configuration.get("custom_time").toString();
                        Date customTimeDate = DateUtil.toDate(custom_time);
                        // A custom start time in the future stops the run before any instance is
                        // created; the finally block still cleans up the Meta.
                        if (customTimeDate.getTime() > now.getTime()) {
                            return new ProcessResult(false, String.format("数据备份任务【%s】执行失败，还没到自定义的开始时间【%s】!", taskId, custom_time));
                        }
                        backupStartTime = customTimeDate;
                    } else {
                        // For strategy_type "2" with any other increment_sync_type, the first
                        // window starts at the task's creation date.
                        Date createDate = DateUtil.toDate(taskItem.get("create_date").toString());
                        backupStartTime = createDate;
                    }
                }
            }

            omsLogger.info("创建数据备份任务实例...");

            RecordSet instanceRecordSet = meta.get("iiot_data_backup_instance");

            List<Map<String, Object>> instanceList = new ArrayList<>();
            Map<String,Object> instance = new HashMap<>();
            instance.put("id", instanceId);
            instance.put("powerjob_instance_id", powerJobInstanceId);
            instance.put("task_id", taskId);
            instance.put("source_configuration", taskItem.get("source_configuration"));
            instance.put("strategy_type", taskItem.get("strategy_type"));
            instance.put("source_strategy_configuration", taskItem.get("source_strategy_configuration"));
            // Starts as PENDING and is changed to SUCCEED or FAILED only through
            // updateBackupInstance.
            instance.put("status", BackupInstStatus.PENDING.getV());
            instance.put("is_delete", "0");
            instance.put("start_time", startTime);
            if (backupStartTime != null) {
                instance.put("backup_start_time", backupStartTime);
            }
            // The window's exclusive upper bound comes from DateUtil unless the job parameters
            // give mock_current_time, which overrides it.
            Date backupEndTime = DateUtil.getTodayDate();
            String strMockCurTime = JSON.parseObject(jobParams).getString("mock_current_time");
            if (StringUtils.isNotBlank(strMockCurTime)) {
                backupEndTime = DateUtil.toDate(strMockCurTime);
            }
            // Kept on the instance because a later run reads it back as its start time once this
            // instance is SUCCEED.
            instance.put("backup_end_time", backupEndTime);
            instance.put("is_enable", taskItem.get("is_enable"));
            instance.put("source_type", taskItem.get("source_type"));
            instance.put("target_type", taskItem.get("target_type"));
            instance.put("target_configuration", taskItem.get("target_configuration"));
            instance.put("strategy_configuration", taskItem.get("strategy_configuration"));
            instanceList.add(instance);
            instanceRecordSet.create(instanceList);

            omsLogger.info("创建数据备份任务实例成功...");
            omsLogger.info("执行数据备份任务实例开始...");

            // These casts assume the task stores its configurations as nested maps and the table
            // list as strings.
            Map<String, Object> sourceStrategyConfiguration = (Map<String, Object>) taskItem.get("source_strategy_configuration");
            Map<String, Object> sourceDbConfig = (Map<String, Object>) taskItem.get("source_configuration");
            Map<String, Object> targetConfiguration = (Map<String, Object>) taskItem.get("target_configuration");
            List<String> dbTables = (List<String>) sourceStrategyConfiguration.get("tables");

            Map<String, Object> taskInfo = new HashMap<>();
            taskInfo.put("taskId", taskId);
            taskInfo.put("instanceId", instanceId);

            List<Map<String, Object>> subTableConfigList = new ArrayList<>();

            for (String dbTable : dbTables) {
                // Each entry is "database|table", for example "db1|meters" gives database db1 and
                // super table meters; entries without a pipe are skipped.
                String[] dbTableList = dbTable.split("\\|");
                if (dbTableList.length < 2) {
                    continue;
                }
                String dbName = dbTableList[0];
                String tableName = dbTableList[1];
                Map<String, Object> backupTableConfig = new HashMap<>();
                backupTableConfig.put("database", dbName);
                backupTableConfig.put("table", tableName);

                // 创建超级表
                TdBackupBuilder tdBackupBuilder = new TdBackupBuilder(taskInfo, sourceDbConfig, targetConfiguration, backupTableConfig);
                // The target super table is created before its sub-tables are listed or
                // dispatched.
                tdBackupBuilder.createTable();

                // 查询所有子表
                Set<String> subTables = getSubTableList(sourceDbConfig, dbName, tableName);

                // 查询记录个数，记录统计
                Long readCount = getTableDataCount(sourceDbConfig, dbName, tableName, subTables, backupStartTime, backupEndTime);
                // A failed count returns only what was summed before the error, often 0, and a
                // total of 0 skips the call.
                if (readCount > 0) {
                    RecordSet backupRs = meta.get("iiot_data_backup_task");
                    // Passes the count to the task's addBackupStat under tot_data_rows.
                    backupRs.call("addBackupStat", taskId, "tot_data_rows", readCount);
                }

                // 子表拆分
                for (String table : subTables) {
                    Map<String, Object> subTableConfig = new HashMap<>();
                    subTableConfig.put("database", dbName);
                    subTableConfig.put("table", tableName);
                    subTableConfig.put("subTable", table);
                    subTableConfigList.add(subTableConfig);
                }

            }

            // Sized to the number of sub-tables across all super tables.
            CountDownLatch countDownLatch = new CountDownLatch(subTableConfigList.size());
            boolean dispatchFailed = false;

            for (Map<String, Object> subTableConfig : subTableConfigList) {
                try {
                    Map<String, Object> args = new HashMap<>();
                    args.put("taskInfo", taskInfo);
                    args.put("sourceDbConfig", sourceDbConfig);
                    args.put("targetDbConfig", targetConfiguration);
                    args.put("tableConfig", subTableConfig);
                    args.put("backupStartTime", backupStartTime);
                    args.put("backupEndTime", backupEndTime);
                    args.put("taskContext", taskContext);
                    // Each sub-table goes to the scheduler as a realtime call of
                    // iiot_data_backup_sub_task.execute with jobRank 1 and the args built above.
                    task.call("realTimeTaskWithArgs", "iiot_data_backup_sub_task", "execute", new HashMap<String, Object>() {
                        {
                            put("jobRank", 1);
                        }
                    }, args);
                } catch (Exception e) {
                    // A failed dispatch for one sub-table is logged; the loop goes on and the
                    // instance is marked FAILED once all dispatches have been tried.
                    logger.error("数据备份任务【{}】执行数据转存\n", taskId, e);
                    dispatchFailed = true;
                } finally {
                    // Counted down in finally, so each dispatch attempt counts once whether it
                    // failed or not.
                    countDownLatch.countDown();
                }
            }

            // Every countDown happens inside the loop, so the count is already zero here and this
            // does not wait for the sub-tasks' own work.
            countDownLatch.await();
            if (dispatchFailed) {
                throw new PowerJobException(String.format("数据备份任务【%s】子表任务派发失败", taskId));
            }
            
            omsLogger.info("数据备份任务【{}】执行成功", taskId);

            // Runs inside the try, so if this update throws, the catch marks the instance FAILED
            // instead.
            updateBackupInstance(meta, instanceId, new Date(), BackupInstStatus.SUCCEED);
        } catch (Exception e) {
            // The exception message is stored, cut to 500 characters by updateBackupInstance, and
            // the job reports failure without rethrowing.
            updateBackupInstance(meta, instanceId, new Date(), BackupInstStatus.FAILED, e.getMessage());
            omsLogger.error("数据备份任务【{}】执行失败", taskId, e);
            return new ProcessResult(false, String.format("数据备份任务【%s】执行失败", taskId));
        } finally {
            // Runs on success, on failure and on the early return, but only after a task row was
            // loaded.
            if (!taskCopy.isEmpty()) {
                ScheduleType schedType = ScheduleType.of(MapUtils.getString(taskCopy, "schedule_type"));
                Map<String, Object> schedConfigs = (Map<String, Object>) MapUtils.getMap(taskCopy, "schedule_configuration");
                // When CommonUtils reports that the schedule is out of date, the task is set to
                // FINISHED.
                if (CommonUtils.checkTaskOutOfDate(schedType, schedConfigs)) {
                    Map<String, Object> values = new HashMap<>();
                    values.put("status", TaskStatus.FINISHED.getV());
                    taskRecordSet.browse(taskId).update(values);
                }
            }
                
            if (!Objects.isNull(meta)) {
                // The thread binding is removed first, then pending changes are flushed and the
                // Meta is closed, so no Meta stays bound to the worker thread.
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }

        return new ProcessResult(true, String.format("数据备份任务【%s】执行成功!", taskId));
    }

    /**
     * Sums the rows of every sub-table with time before backupEndTime and, when a start is given,
     * at or after it. Times are compared as epoch milliseconds.
     */
    private Long getTableDataCount(Map<String, Object> sourceDbConfig, String dbName, String tableName, Set<String> subTables, Date backupStartTime, Date backupEndTime) {
        String user = String.valueOf(sourceDbConfig.get("username"));
        String password = String.valueOf(sourceDbConfig.get("password"));

        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        // The same connection settings are built in getSubTableList; the two lists must be changed
        // together.
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("dbname", dbName);

        String sourceUrl = sourceDbConfig.get("url").toString();

        String startTimeCondition = "";
        if (backupStartTime != null) {
            // The leading "and" follows the fixed "where time < end" clause; with no start time
            // the query has only the upper bound.
            startTimeCondition = String.format("and time >= %s", backupStartTime.getTime());
        }

        try {
            // Loads the TDengine REST JDBC driver so that DriverManager can take the REST URL.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        Long dataCount = 0L;

        try (Connection conn = DriverManager.getConnection(sourceUrl, properties)) {
            Statement sourceStmt = conn.createStatement();
            List<String> sqlList = new ArrayList<>();

            for (String subTable : subTables) {
                // For example, sub-table d1 gives: select count(*) as `count` from `d1` where time
                // < E and time >= S.
                String sql = String.format("select count(*) as `count` from %s where time < %s %s", quoteIdentifier(subTable), backupEndTime.getTime(), startTimeCondition);

                sqlList.add(sql);

                // 每 100 个子表合并为一次 union all 查询
                if (sqlList.size() >= 100) {
                    Long start1 = System.currentTimeMillis();
                    String unionSql = String.join(" union all ", sqlList);
                    ResultSet subTableRs = sourceStmt.executeQuery(unionSql);
                    while (subTableRs.next()) {
                        Map<String, Object> rowMap = createRowMap(subTableRs);
                        // Each union branch returns one row, so summing every row's count column
                        // gives the total for the batch.
                        dataCount += Long.parseLong(rowMap.get("count").toString());
                    }
                    Long start2 = System.currentTimeMillis();
                    logger.info("单次查询count耗时：{}ms, 子表数量:{}, 累计count：{}", start2-start1, sqlList.size(), dataCount);
                    sqlList.clear();
                }
            }

            // Sends the batch left over when the number of sub-tables is not a multiple of 100;
            // with no sub-tables no query is sent and the result is 0.
            if (sqlList.size() > 0) {
                String unionSql = String.join(" union all ", sqlList);
                ResultSet subTableRs = sourceStmt.executeQuery(unionSql);
                while (subTableRs.next()) {
                    Map<String, Object> rowMap = createRowMap(subTableRs);
                    dataCount += Long.parseLong(rowMap.get("count").toString());
                }
            }

        } catch (Exception e) {
            logger.error("备份任务TD，获取表数据count失败：{}", tableName, e);
        }

        return dataCount;
    }

    /**
     * Lists the sub-table names of a super table via its tag listing, using the tbname column.
     * Errors are logged and rethrown, so the run fails instead of backing up nothing for that table.
     */
    private Set<String> getSubTableList(Map<String, Object> sourceDbConfig, String dbName, String stable) {
        String user = String.valueOf(sourceDbConfig.get("username"));
        String password = String.valueOf(sourceDbConfig.get("password"));

        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("dbname", dbName);

        String sourceUrl = sourceDbConfig.get("url").toString();

        // Each row of the tag listing carries a tbname column naming one sub-table; the Set drops
        // repeated names.
        String sql = String.format("show table tags from %s", quoteIdentifier(stable));
        Set<String> subTables = new HashSet<>();

        try {
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        try (Connection conn = DriverManager.getConnection(sourceUrl, properties)) {
            Statement sourceStmt = conn.createStatement();
            ResultSet subTableRs = sourceStmt.executeQuery(sql);
            while (subTableRs.next()) {
                Map<String, Object> rowMap = createRowMap(subTableRs);
                subTables.add(rowMap.get("tbname").toString());
            }
        } catch (Exception e) {
            logger.error("备份任务TD，获取全部子表失败：{}", stable, e);
            throw new RuntimeException(e);
        }

        return subTables;
    }

    /**
     * Records the end time and status without an error message.
     */
    private void updateBackupInstance(Meta meta, String id, Date endTime, BackupInstStatus status) {
        updateBackupInstance(meta, id, endTime,  status, null);
    }

    private void updateBackupInstance(Meta meta, String id, Date endTime, BackupInstStatus status, String errorMsg) {
        RecordSet instanceRecordSet = meta.get("iiot_data_backup_instance");
        Map<String,Object> values = new HashMap<String, Object>() {{
                put("end_time", endTime);
                put("status", status.getV());
        }};

        // Blank messages are not written, so error_msg is left unchanged for success updates.
        if (StringUtils.isNotBlank(errorMsg)) {
            // For example, a 620-character message is stored as its first 500 characters.
            if (errorMsg.length() > 500) {
                errorMsg = errorMsg.substring(0, 500);
            }
            values.put("error_msg", errorMsg);
        }

        instanceRecordSet.browse(id).update(values);
    }

    /**
     * Wraps a table name in backticks, for example d1 becomes `d1`. Null, empty names or names
     * containing a backtick are rejected, so a name cannot close the quoting early.
     */
    private static String quoteIdentifier(String name) {
        if (name == null || name.isEmpty() || name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("Invalid table name: " + name);
        }
        return "`" + name + "`";
    }

    /**
     * Copies the current row into a map keyed by column label; if two columns share a label, the
     * later one wins. The cursor is not moved.
     */
    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }
}
