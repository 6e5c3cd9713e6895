/*
 * Runs a scheduled data restore job: it loads a restore task in RESTORING status, resets the
 * task's row counters in Redis, and creates one restore-instance record for each of the task's
 * backup instances that has none yet. For each such backup it reads the task's table list and asks
 * the backup store, over the TDengine REST JDBC driver, for each table's sub-tables. It then
 * submits one restore sub-task per sub-table with the backup's time window, and marks the restore
 * instance succeeded or failed. Afterwards the task goes to FINISHED or back to PENDING, depending
 * on its schedule. One Meta, bound to the thread, serves every record-set call and is released in
 * the final block.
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
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import tech.powerjob.common.exception.PowerJobException;
import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

@Component
public class DataRestoreTaskProcessor implements BasicProcessor {

    private static final Logger logger = LoggerFactory.getLogger(DataRestoreTaskProcessor.class);

    /**
     * Entry point called by the PowerJob worker. The task id comes from the "task_id" key of the
     * job-params JSON. If that JSON cannot be parsed, the method throws before any Meta exists.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        Date startTime = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        OmsLogger omsLogger = taskContext.getOmsLogger();
        String jobParams = taskContext.getJobParams();
        String taskId = JSON.parseObject(jobParams).getString("task_id");
        String instanceId = taskContext.getInstanceId().toString();
        omsLogger.info("执行数据恢复任务【{}】开始【{}】......", taskId, simpleDateFormat.format(startTime));
        Meta meta = null;
        try {
            // A fresh Meta is bound to the thread so that BaseContextHandler.getMeta() below
            // returns this same instance. The finally block must unbind it.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);
            omsLogger.info("查询数据恢复任务[{}]开始...", taskId);
            RecordSet taskRecordSet = meta.get("iiot_data_backup_task");
            RecordSet task = BaseContextHandler.getMeta().get("iiot_task_scheduler");
            Filter filterRestoreTask = Filter.equal("is_delete", "0");
            filterRestoreTask.and(Filter.equal("id", taskId));
            filterRestoreTask.and(Filter.equal("status", TaskStatus.RESTORING.getV()));
            // The task must exist, must not be deleted, and must be in RESTORING status. Otherwise
            // the exception is caught below and the job returns a failed result.
            RecordSet taskR = taskRecordSet.find(filterRestoreTask, 1, 0, "");
            if (taskR == null || !taskR.any()) {
                omsLogger.error(String.format("数据恢复任务【%s】不存在", taskId));
                throw new PowerJobException(String.format("数据恢复任务【%s】不存在", taskId));
            }
            omsLogger.info("查询数据恢复任务[{}]成功...", taskId);
            // Counters are reset before any restore instance is created, so progress counting
            // starts from zero on each run.
            initRestoreStat(meta, taskId);
            //创建恢复任务实例
            omsLogger.info("创建数据恢复任务[{}]实例...", taskId);
            RecordSet restoreRs = meta.get("iiot_data_backup_restore_instance");
            Filter filterTask = Filter.equal("task_id", taskId);
            List<Map<String, Object>> restoreList = restoreRs.search(filterTask, Collections.singletonList("backup_instance_id"), 1000000, 0, null);
            Filter filterBackupInstance = Filter.equal("task_id", taskId);
            // Backup instances that already have a restore record are excluded, so a rerun only
            // restores backups not handled before.
            if (restoreList != null && restoreList.size() > 0) {
                List<String> backupInstanceIds = restoreList.stream().map(bean -> bean.get("backup_instance_id").toString()).collect(Collectors.toList());
                filterBackupInstance.and(Filter.notIn("id", backupInstanceIds));
            }
            RecordSet backupInstanceRs = meta.get("iiot_data_backup_instance");
            List<Map<String, Object>> backupList = backupInstanceRs.search(filterBackupInstance, Collections.singletonList("*"), 1000000, 0, null);
            if (backupList == null || backupList.size() == 0) {
                // With nothing left to restore, the job reports success without changing the task
                // status. The finally block still releases the Meta.
                return new ProcessResult(true, String.format("数据恢复任务【%s】执行成功!", taskId));
            }
            // The per-backup loop reads all three configurations, and the "tables" list inside the
            // strategy map. If any of them is missing, a NullPointerException is thrown inside the
            // per-item try, and that backup's restore is marked FAILED.
            Map<String, Object> sourceStrategyConfiguration = (Map<String, Object>) taskR.getObject("source_strategy_configuration");
            Map<String, Object> sourceDbConfig = (Map<String, Object>) taskR.getObject("source_configuration");
            Map<String, Object> targetConfiguration = (Map<String, Object>) taskR.getObject("target_configuration");
            for (Map<String, Object> backupItem : backupList) {
                String backInstanceId = backupItem.get("id").toString();
                // Backup times are stored as strings. A missing end time makes the item fail
                // further down, without any restore being attempted.
                Date backStartTime = DateUtil.toDate((String) backupItem.get("backup_start_time"));
                Date backEndTime = DateUtil.toDate((String) backupItem.get("backup_end_time"));

                Map<String, Object> restoreItem = new HashMap<>();
                String restoreId = IdGenerator.nextId();
                restoreItem.put("id", restoreId);
                restoreItem.put("task_id", taskId);
                restoreItem.put("backup_instance_id", backInstanceId);
                restoreItem.put("status", BackupInstStatus.PENDING.getV());
                restoreItem.put("is_delete", "0");
                restoreItem.put("start_time", startTime);
                restoreItem.put("powerjob_instance_id", instanceId);
                restoreRs.create(restoreItem);
                // The PENDING restore record is committed right away, so it survives even if this
                // item later fails.
                restoreRs.getMeta().commit();
                omsLogger.info("创建数据恢复任务实例[{}]成功...", taskId);
                try {
                    omsLogger.info("执行数据恢复任务实例[{}]开始...", taskId);
                    // Without an end time the restore window cannot be bounded, so the instance is
                    // closed as FAILED and the loop moves to the next backup.
                    if (backEndTime == null) {
                        //更新状态
                        updateRestoreInstance(meta, restoreId, new Date(), BackupInstStatus.FAILED);
                        continue;
                    }
                    List<String> dbTables = (List<String>) sourceStrategyConfiguration.get("tables");
                    Map<String, Object> taskInfo = new HashMap<>();
                    taskInfo.put("taskId", taskId);
                    taskInfo.put("instanceId", instanceId);
                    List<Map<String, Object>> subTableConfigList = new ArrayList<>();
                    for (String dbTable : dbTables) {
                        // Entries have the form "db|table". For example, "power|meters" gives
                        // database "power" and table "meters". Entries without a '|' are skipped,
                        // and any parts after the second are ignored.
                        String[] dbTableList = dbTable.split("\\|");
                        if (dbTableList.length < 2) {
                            continue;
                        }
                        String dbName = dbTableList[0];
                        String tableName = dbTableList[1];
                        Map<String, Object> backupTableConfig = new HashMap<>();
                        backupTableConfig.put("database", dbName);
                        backupTableConfig.put("table", tableName);
                        // createTable runs for each database/table pair before its sub-tables are
                        // listed and before any sub-task is submitted.
                        TdBackupBuilder tdBackupBuilder = new TdBackupBuilder(taskInfo, targetConfiguration, sourceDbConfig, backupTableConfig);
                        tdBackupBuilder.createTable();
                        // Sub-tables are listed from the backup store, which is the target
                        // configuration. A query failure throws, so this backup item's restore
                        // is marked failed.
                        Set<String> subTables = getSubTableList(targetConfiguration, dbName, tableName);
                        for (String table : subTables) {
                            Map<String, Object> subTableConfig = new HashMap<>();
                            subTableConfig.put("database", dbName);
                            subTableConfig.put("table", tableName);
                            subTableConfig.put("subTable", table);
                            subTableConfigList.add(subTableConfig);
                        }
                    }
                    // The latch counts one per sub-table and is counted down in the finally block
                    // after each submission attempt. It therefore reaches zero once every
                    // submission has been tried, whether it succeeded or not.
                    CountDownLatch countDownLatch = new CountDownLatch(subTableConfigList.size());
                    boolean submitFailed = false;
                    //为每个子表提交一次恢复子任务
                    for (Map<String, Object> subTableConfig : subTableConfigList) {
                        try {
                            Map<String, Object> args = new HashMap<>();
                            args.put("taskInfo", taskInfo);
                            // Source and target are swapped compared with the backup: the sub-task
                            // reads from the backup store and writes into the original source
                            // database.
                            args.put("sourceDbConfig", targetConfiguration);
                            args.put("targetDbConfig", sourceDbConfig);
                            args.put("tableConfig", subTableConfig);
                            args.put("restoreStartTime", backStartTime);
                            args.put("restoreEndTime", backEndTime);
                            // Each sub-table goes to the scheduler as a real-time
                            // "iiot_data_restore_sub_task" execution with jobRank 1.
                            task.call("realTimeTaskWithArgs", "iiot_data_restore_sub_task", "execute", new HashMap<String, Object>() {{
                                put("jobRank", 1);
                            }}, args);
                        } catch (Exception e) {
                            logger.error("数据备份恢复任务【{}】执行数据恢复失败\n", taskId, e);
                            // One failed submission is enough to mark the whole restore instance
                            // FAILED, but the remaining sub-tables are still submitted.
                            submitFailed = true;
                        } finally {
                            countDownLatch.countDown();
                        }
                    }
                    // SUCCEED here reflects only that every sub-task submission went through.
                    countDownLatch.await();
                    //更新状态
                    updateRestoreInstance(meta, restoreId, new Date(), submitFailed ? BackupInstStatus.FAILED : BackupInstStatus.SUCCEED);
                } catch (Exception e) {
                    logger.error("数据恢复异常", e);
                    //更新状态
                    updateRestoreInstance(meta, restoreId, new Date(), BackupInstStatus.FAILED);
                }
            }
            omsLogger.info("数据恢复任务【{}】执行成功", taskId);
            //更新恢复结果
            updateRestoreTaskFinished(meta, taskR);
        } catch (Exception e) {
            //更新状态
            if (meta != null) {
                updateRestoreInstance(meta, instanceId, new Date(), BackupInstStatus.FAILED, e.getMessage());
            }
            omsLogger.error("数据恢复任务【{}】执行失败", taskId, e);
            // Any exception outside the per-backup handling ends the job with a failed result.
            // This includes a missing task and a failure to create instances.
            return new ProcessResult(false, String.format("数据恢复任务【%s】执行失败", taskId));
        } finally {
            // The Meta is unbound from the thread first, then flushed and closed, on both the
            // success and the failure path.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
        // Reached only after every backup item has been processed and the task status has been
        // updated.
        return new ProcessResult(true, String.format("数据恢复任务【%s】执行成功!", taskId));
    }

    /**
     * 获取子表名称
     */
    private Set<String> getSubTableList(Map<String, Object> targetConfiguration, String dbName, String stable) {
        // String.valueOf turns a missing key into the text "null" instead of throwing. A missing
        // "url", however, throws a NullPointerException below.
        String user = String.valueOf(targetConfiguration.get("username"));
        String password = String.valueOf(targetConfiguration.get("password"));
        Properties properties = new Properties();
        properties.setProperty("enableAutoReconnect", "true");
        properties.setProperty("charset", "UTF-8");
        properties.setProperty("timezone", "UTC-8");
        properties.setProperty("user", user);
        properties.setProperty("password", password);
        properties.setProperty("dbname", dbName);
        String sourceUrl = targetConfiguration.get("url").toString();
        Set<String> subTables = new HashSet<>();
        try {
            // Loads the TDengine REST driver so that DriverManager can resolve the URL. If the
            // class is absent, the failure is turned into an unchecked exception.
            Class.forName("com.taosdata.jdbc.rs.RestfulDriver");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        try (Connection conn = DriverManager.getConnection(sourceUrl, properties)) {
            // Lists one row per sub-table of the super table. The name is quoted so it can be
            // spliced into the SQL text.
            String sql = String.format("show table tags from %s", quoteTableName(stable));
            Statement sourceStmt = conn.createStatement();
            ResultSet subTableRs = sourceStmt.executeQuery(sql);
            while (subTableRs.next()) {
                Map<String, Object> rowMap = createRowMap(subTableRs);
                // The "tbname" column carries the sub-table name. The set drops duplicates.
                subTables.add(rowMap.get("tbname").toString());
            }
        } catch (Exception e) {
            logger.error("恢复任务TD，获取全部子表失败：{}", stable, e);
            // Wrapping in RuntimeException lets the caller's per-item catch mark this backup's
            // restore FAILED.
            throw new RuntimeException(e);
        }
        return subTables;
    }

    /**
     * 表名作为标识符写入SQL：普通标识符原样使用，其余用反引号括起
     */
    private static String quoteTableName(String name) {
        // Plain identifiers pass through unchanged. A name already wrapped in exactly one pair of
        // backticks is kept. Any other name without backticks gets wrapped. For example, "meters"
        // stays "meters", "my-table" becomes "`my-table`", "`a b`" stays as it is, and "a`b" is
        // rejected.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("表名为空");
        }
        if (name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return name;
        }
        // The indexOf check ensures the closing backtick is the only one after the first, so
        // "`a`b`" falls through and is rejected below.
        if (name.length() > 2 && name.startsWith("`") && name.endsWith("`")
                && name.indexOf('`', 1) == name.length() - 1) {
            return name;
        }
        if (name.indexOf('`') >= 0) {
            throw new IllegalArgumentException("表名不合法：" + name);
        }
        return "`" + name + "`";
    }

    /**
     * 更新恢复任务完成状态
     */
    private void updateRestoreTaskFinished(Meta meta, RecordSet taskR) {
        //更新任务状态
        Map<String, Object> values = new HashMap<>();
        // The next status depends on the schedule. A task whose schedule CommonUtils reports as
        // out of date becomes FINISHED; otherwise it returns to PENDING and can be run again.
        ScheduleType schedType = ScheduleType.of(taskR.getStr("schedule_type"));
        Map<String, Object> schedConfigs = (Map<String, Object>) taskR.getObject("schedule_configuration");
        if (CommonUtils.checkTaskOutOfDate(schedType, schedConfigs)) {
            values.put("status", TaskStatus.FINISHED.getV());
        } else {
            values.put("status", TaskStatus.PENDING.getV());
        }
        // The status change goes through the record set's "updateTask" method and is not written
        // directly.
        taskR.call("updateTask", values);
    }

    /**
     * Convenience overload that records no error message.
     */
    private void updateRestoreInstance(Meta meta, String id, Date endTime, BackupInstStatus status) {
        updateRestoreInstance(meta, id, endTime, status, null);
    }

    private void updateRestoreInstance(Meta meta, String id, Date endTime, BackupInstStatus status, String errorMsg) {
        RecordSet instanceRecordSet = meta.get("iiot_data_backup_restore_instance");
        Map<String, Object> values = new HashMap<String, Object>() {{
            put("end_time", endTime);
            put("status", status.getV());
        }};
        if (StringUtils.isNotBlank(errorMsg)) {
            // The error message is cut to its first 500 characters. A blank message is not written
            // at all.
            if (errorMsg.length() > 500) {
                errorMsg = errorMsg.substring(0, 500);
            }
            values.put("error_msg", errorMsg);
        }
        // Only end_time, status and, when present, error_msg change. The record is looked up by
        // id.
        instanceRecordSet.browse(id).update(values);
    }

    private Map<String, Object> createRowMap(ResultSet resultSet) throws SQLException {
        ResultSetMetaData meta = resultSet.getMetaData();
        Map<String, Object> rowMap = new HashMap<>();
        // JDBC columns are 1-based. Values are keyed by column label, so a repeated label keeps
        // the last column's value.
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            String colLabel = meta.getColumnLabel(i);
            Object value = resultSet.getObject(i);
            rowMap.put(colLabel, value);
        }
        return rowMap;
    }

    private void initRestoreStat(Meta meta, String taskId) {
        RecordSet redis = meta.get("redis_utils");
        // Restore counters share the backup's Redis hash, keyed by task id.
        String key = String.format("iiot:data_backup:%s", taskId);
        String backupRows = (String) redis.call("hget", key, "backup_data_rows");
        // When no backup row count was recorded, the number of rows waiting to be restored
        // defaults to "0".
        if (StringUtils.isBlank(backupRows)) {
            backupRows = "0";
        }
        Map<String, String> hash = new HashMap<>();
        hash.put("wait_restore_data_rows", backupRows);
        hash.put("restore_data_rows", "0");
        // hmset overwrites only these two fields and leaves backup_data_rows and the hash's other
        // fields as they are.
        redis.call("hmset", key, hash);
    }

}
