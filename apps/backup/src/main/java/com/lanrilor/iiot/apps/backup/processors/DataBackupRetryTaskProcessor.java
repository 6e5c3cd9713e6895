/*
 * Repairs abnormal backup instances as a PowerJob processor in two passes. First it force-fails
 * every instance that has stayed pending, running or retrying past the timeout, and stops and
 * cancels its PowerJob instance. Then it picks one failed instance at random, marks it retrying,
 * and re-runs the backup for each child table of each configured source super table. Succeeded
 * records are reused, and missing records are created as pending. Sub-tasks run on a shared
 * executor and report through a shared AtomicReference status and two AtomicLong counters, while a
 * CountDownLatch per super table makes the method wait for them before it writes the instance's
 * final status and counts. A finally block marks the owning task finished when the retry succeeded
 * and the task's schedule has run out.
 */
package com.lanrilor.iiot.apps.backup.processors;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.tasks.DataBackupRetrySubTask;
import com.lanrilor.iiot.apps.backup.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupUtils;
import com.lanrilor.iiot.apps.backup.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.backup.utils.TDengineUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.client.PowerJobClient;
import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * 数据备份异常实例补偿机制任务执行器
 */
public class DataBackupRetryTaskProcessor implements BasicProcessor {

    /**
     * Every message is written both here, to the application log, and to omsLogger, the PowerJob
     * instance log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRetryTaskProcessor.class);

    /**
     * Returns success when there is nothing to retry or the retry finished without any table
     * failing; otherwise it returns failure. The outcome of the first pass alone never decides the
     * result.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        // Captured once. It becomes the retried instance's start_time and is also the reference
        // time the finally block passes to checkTaskOutOfDate.
        LocalDateTime execStartTime = LocalDateTime.now();

        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        // Declared outside the try so the catch and finally blocks can read them. Both stay null
        // until a failed instance is picked, so an earlier failure skips the instance update in
        // catch and the task check in finally.
        String taskId = null, bInstanceId = null;
        String message = null;

        // Starts as SUCCEED, and sub-task threads set it to FAILED, hence the atomic reference.
        // The outer catch also sets FAILED, so that finally never finishes the task after an
        // error.
        AtomicReference<InstanceStatus> bInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);

        try {
            // 处理执行超时的数据备份实例
            message = "1、数据备份异常实例补偿机制任务处理执行超时数据备份实例...";
            LOGGER.info(message);
            omsLogger.info(message);

            // Selects instances in pending, running or retrying status whose start_time is at or
            // before now minus TASK_TIMEOUT_MINUTES, fetching only the id and PowerJob instance
            // id, with at most 10000 rows and offset 0. For example, with a 30-minute timeout, an
            // instance started at 09:20 is selected at 10:00.
            List<Map<String, Object>> bInstanceTimeOutList = AsyncBackupUtils.doSearchBackupInstance(
                    Filter.AND(
                            Filter.OR(
                                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                    Filter.equal("status", InstanceStatus.RETRYING.getV())
                            ),
                            Filter.lessOrEqual("start_time",
                                    LocalDateTime.now().minusMinutes(BackupConstants.TASK_TIMEOUT_MINUTES)
                                            .format(BackupConstants.DATE_SECOND_DTF))
                    ),
                    Arrays.asList("id", "pj_instance_id"),
                    10000, 0, ""
            );
            if (CollectionUtils.isNotEmpty(bInstanceTimeOutList)) {
                // When no client is available, the whole timeout pass is skipped, and those
                // instances stay in their current status until a later run.
                PowerJobClient powerJobClient = PowerJobUtils.getClientAsync();
                if (!Objects.isNull(powerJobClient)) {
                    for (Map<String, Object> bInstanceTimeOut : bInstanceTimeOutList) {
                        String bInstanceTimeOutId = MapUtils.getString(bInstanceTimeOut, "id");
                        // Each instance has its own try block, so a failing update or stop call is
                        // logged and the loop and the retry pass still go on.
                        try {
                            AsyncBackupUtils.doUpdateBackupInstance(bInstanceTimeOutId, new HashMap<String, Object>(){{
                                put("status", InstanceStatus.FAILED.getV());
                                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                put("description", String.format("实例执行时间超出最大预设阈值【%s】分钟，强制失败", BackupConstants.TASK_TIMEOUT_MINUTES));
                            }});
                            // The record is set to FAILED before the PowerJob calls, so it is
                            // failed even if stopping throws. If the update itself throws, no stop
                            // or cancel is attempted for that instance.
                            powerJobClient.stopInstance(MapUtils.getLong(bInstanceTimeOut, "pj_instance_id"));
                            powerJobClient.cancelInstance(MapUtils.getLong(bInstanceTimeOut, "pj_instance_id"));
                            message = String.format("数据备份异常实例补偿机制任务处理执行超时数据备份实例【%s】成功", bInstanceTimeOutId);
                            LOGGER.info(message);
                            omsLogger.info(message);
                        } catch (Exception e) {
                            message = String.format("数据备份异常实例补偿机制任务处理执行超时数据备份实例【%s】失败", bInstanceTimeOutId);
                            LOGGER.error(message, e);
                            omsLogger.error(message, e);
                        }
                    }
                }
            }

            message = "2、数据备份异常实例补偿机制任务查询【失败】状态数据备份实例信息...";
            LOGGER.info(message);
            omsLogger.info(message);
            // Also returns the instances that the first pass just force-failed, so a timed-out
            // instance can be retried in the same run. All columns are fetched because the
            // configurations, strategies and counters are read below.
            List<Map<String, Object>> bInstanceList = AsyncBackupUtils.doSearchBackupInstance(
                    Filter.equal("status", InstanceStatus.FAILED.getV()), Collections.singletonList("*"),
                    10000, 0, "");
            if (CollectionUtils.isEmpty(bInstanceList)) {
                message = "数据备份异常实例补偿机制任务没有查找到【失败】状态的数据备份实例";
                LOGGER.info(message);
                omsLogger.info(message);
                // Returns with taskId still null, so the finally block does nothing.
                return new ProcessResult(true, message);
            }

            // Each run retries exactly one instance. With three failed instances, nextInt(3)
            // yields an index from 0 to 2, so the choice does not follow query order.
            Random random = new Random();
            Map<String, Object> bInstance = bInstanceList.get(random.nextInt(bInstanceList.size()));
            taskId = MapUtils.getString(bInstance, "task_id");
            bInstanceId = MapUtils.getString(bInstance, "id");

            message = String.format("3、数据备份异常实例补偿机制任务执行数据备份任务【%s】备份实例【%s】重试...", taskId, bInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Sets the status to RETRYING, which the first pass watches, so a retry that hangs
            // past the timeout is force-failed by a later run. The end_time is cleared while the
            // retry is running.
            AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>(){{
                put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                put("end_time", null);
                put("status", InstanceStatus.RETRYING.getV());
                put("description", "实例重试执行中...");
            }});

            // Seeded from the instance's stored counts and handed to every sub-task across all
            // super tables. They are read back only on the failure path.
            AtomicLong atomicDataPreBackupCnt = new AtomicLong(MapUtils.getLongValue(bInstance, "data_pre_backup_cnt"));
            AtomicLong atomicDataBackupCnt = new AtomicLong(MapUtils.getLongValue(bInstance, "data_backup_cnt"));

            // 获取数据源配置信息
            Map<String, Object> srcConfigs = MapUtils.getMap(bInstance, "source_configuration");
            // The source configuration is expected to hold url, username, password and an objects
            // list of {database, tables} entries. The target configuration is passed through to
            // table creation and to new records.
            Map<String, Object> dstConfigs = MapUtils.getMap(bInstance, "target_configuration");

            String dsUrl = MapUtils.getString(srcConfigs, "url");
            String dsUser = MapUtils.getString(srcConfigs, "username");
            String dsPassword = MapUtils.getString(srcConfigs, "password");

            List<Map<String, Object>> dsObjects = (List<Map<String, Object>>)MapUtils.getObject(srcConfigs, "objects");
            for (Map<String, Object> dsObject : dsObjects) {
                String dsDatabase = MapUtils.getString(dsObject, "database");
                List<String> dsStables = (List<String>)MapUtils.getObject(dsObject, "tables");
                for (String dsStable : dsStables) {

                    // 数据源超级表下子表列表
                    List<String> dsTables = TDengineUtils.getTableListInStable(srcConfigs, dsDatabase, dsStable);
                    if (CollectionUtils.isEmpty(dsTables)) {
                        LOGGER.info("数据备份任务【{}】备份实例【{}】超级表【{}.{}】没有子表",
                                taskId, bInstanceId, dsDatabase, dsStable);

                        // With no child tables, this deletes the instance's records for this
                        // database that belong to this super table, or that have no super table
                        // and are not succeeded. The loop then moves on without creating anything
                        // on the target.
                        AsyncBackupUtils.doDeleteBackupRecord(
                                Filter.AND(
                                        Filter.equal("task_id", taskId),
                                        Filter.equal("instance_id", bInstanceId),
                                        Filter.equal("source_database", dsDatabase),
                                        Filter.OR(
                                                Filter.equal("source_stable", dsStable),
                                                Filter.AND(
                                                        Filter.equalNull("source_stable"),
                                                        Filter.notEqual("status", RecordStatus.SUCCEED.getV())
                                                )
                                        )
                                ), true
                        );
                        continue;
                    }

                    // 目标端数据库、超级表创建
                    TDengineUtils.dbCreate(
                            dstConfigs, dsDatabase, taskId, bInstanceId, true);
                    TDengineUtils.stableCreate(
                            srcConfigs, dstConfigs, dsDatabase, dsStable, taskId, bInstanceId, true);
                    TDengineUtils.syncStableSchema(
                            srcConfigs, dstConfigs, dsDatabase, dsStable, taskId, bInstanceId);

                    // Sized to the child-table count. Every table counts down exactly once:
                    // succeeded records do so directly, and submitted tasks do so in their finally
                    // block. If a lookup or create throws first, the exception leaves the loop
                    // before the wait.
                    CountDownLatch countDownLatch = new CountDownLatch(dsTables.size());
                    for (final String dsTable : dsTables) {
                        LocalDateTime now = LocalDateTime.now();
                        Map<String, Object> bRecord = null;
                        // Looks up this instance's existing record for the table, if any, so the
                        // retry resumes rather than duplicates.
                        List<Map<String, Object>> bRecordList = AsyncBackupUtils.doSearchBackupRecord(
                                Filter.AND(
                                        Filter.equal("instance_id", bInstanceId),
                                        Filter.equal("source_database", dsDatabase),
                                        Filter.equal("source_table", dsTable)
                                ),
                                Collections.singletonList("*"),
                                1, 0, "");
                        if (CollectionUtils.isNotEmpty(bRecordList)) {
                            bRecord = bRecordList.get(0);
                            RecordStatus bRecordStatus = RecordStatus.of(MapUtils.getIntValue(bRecord, "status"));
                            // Tables already backed up are skipped, so the retry redoes only
                            // unfinished tables, and no task is submitted for them.
                            if (bRecordStatus.equals(RecordStatus.SUCCEED)) {
                                countDownLatch.countDown();
                                continue;
                            } else {
                                String bRecordId = MapUtils.getString(bRecord, "id");
                                // Only start_time is refreshed in the store, while status and
                                // counts are kept. The sub-task still receives the map as read
                                // above, with the old start_time.
                                AsyncBackupUtils.doUpdateBackupRecord(bRecordId, new HashMap<String, Object>(){{
                                    put("start_time", now.format(BackupConstants.DATE_SECOND_DTF));
                                }});
                            }

                        } else {
                            // Effectively final copies, because taskId and bInstanceId are
                            // reassigned in this method and cannot be captured by anonymous
                            // classes or lambdas.
                            String finalTaskId = taskId;
                            String finalBInstanceId = bInstanceId;
                            String bRecordId = IdGenerator.nextId();
                            // The new record starts PENDING with zero counts and is linked to both
                            // this PowerJob run and the backup task and instance. Its source
                            // configuration is narrowed to this one table, and strategies and
                            // target are copied from the instance.
                            AsyncBackupUtils.doCreateBackupRecord(new ArrayList<Map<String, Object>>(){{
                                add(new HashMap<String, Object>(){{
                                    put("id", bRecordId);
                                    // 关联PowerJob任务和实例
                                    put("pj_task_id", pjTaskId);
                                    put("pj_instance_id", pjInstanceId);
                                    // 关联数据备份任务和实例
                                    put("task_id", finalTaskId);
                                    put("instance_id", finalBInstanceId);
                                    put("source_database", dsDatabase);
                                    put("source_stable", dsStable);
                                    put("source_table", dsTable);
                                    put("source_type", MapUtils.getIntValue(bInstance, "source_type"));
                                    put("source_configuration", new HashMap<String, Object>() {{
                                        put("url", dsUrl);
                                        put("username", dsUser);
                                        put("password", dsPassword);
                                        put("database", dsDatabase);
                                        put("stable", dsStable);
                                        put("table", dsTable);
                                    }});
                                    put("source_strategy_type", MapUtils.getIntValue(bInstance, "source_strategy_type"));
                                    put("source_strategy_configuration", MapUtils.getMap(bInstance, "source_strategy_configuration"));
                                    put("target_type", MapUtils.getIntValue(bInstance, "target_type"));
                                    put("target_configuration", MapUtils.getMap(bInstance, "target_configuration"));
                                    put("target_strategy_type", MapUtils.getIntValue(bInstance, "target_strategy_type"));
                                    put("target_strategy_configuration", MapUtils.getMap(bInstance, "target_strategy_configuration"));
                                    put("start_time", now.format(BackupConstants.DATE_SECOND_DTF));
                                    put("status", RecordStatus.PENDING.getV());
                                    put("data_pre_backup_cnt", 0);
                                    put("data_backup_cnt", 0);
                                }});
                            }});
                            // Re-reads the record by its generated id so the sub-task gets the
                            // stored form. If nothing was stored, get(0) throws and the outer
                            // catch fails the instance.
                            bRecordList = AsyncBackupUtils.doSearchBackupRecord(
                                    Filter.equal("id", bRecordId),
                                    Collections.singletonList("*"),
                                    1, 0, "");
                            // 重新获取创建的备份任务记录
                            bRecord = bRecordList.get(0);
                        }

                        // 提交执行子任务
                        Map<String, Object> finalBRecord = bRecord;
                        String finalTaskId = taskId;
                        String finalBInstanceId = bInstanceId;
                        // Tables of one super table run concurrently on the shared executor. The
                        // next super table starts only after the latch wait that follows this
                        // loop.
                        TaskExecutorService.getExecutorService()
                                .execute(() -> {
                                    try {
                                        DataBackupRetrySubTask subTask = new DataBackupRetrySubTask(
                                                finalBRecord, atomicDataPreBackupCnt, atomicDataBackupCnt);
                                        // Runs synchronously on the executor thread, so reaching
                                        // the next line means this table succeeded.
                                        subTask.run();

                                        String msg = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】数据备份成功",
                                                finalTaskId, finalBInstanceId, dsDatabase, dsTable);
                                        LOGGER.info(msg);
                                        omsLogger.info(msg);
                                    } catch (Exception e) {
                                        // One failing table flips the shared status and writes its
                                        // message to the instance at once. The other tables keep
                                        // running, and the last failure to write wins the
                                        // description.
                                        bInstanceStatus.set(InstanceStatus.FAILED);
                                        Throwable rootCause = ExceptionUtils.getRootCause(e);
                                        String msg = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】数据备份失败, 详情：%s",
                                                finalTaskId, finalBInstanceId, dsDatabase, dsTable,
                                                rootCause != null ? rootCause.getMessage() : e.getMessage());
                                        AsyncBackupUtils.doUpdateBackupInstance(finalBInstanceId, new HashMap<String, Object>(){{
                                            put("status", InstanceStatus.FAILED.getV());
                                            put("description", msg);
                                        }});
                                        LOGGER.error(msg, e);
                                        omsLogger.error(msg, e);
                                        // The finally block still counts down after this return,
                                        // so the waiting thread is released.
                                        return;
                                    } finally {
                                        countDownLatch.countDown();
                                    }
                                });
                    }

                    // 等待子任务执行完成
                    countDownLatch.await();
                }
            }

            // 更新任务实例结果数据
            Tuple<Long, Long> stats = AsyncBackupUtils.doSumBackupRecordStats(bInstanceId);
            // The stats are computed before this check but used only on the success path. A failed
            // retry leaves its records in place for the next run.
            if (bInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                message = String.format("数据备份任务【%s】备份实例【%s】执行失败", taskId, bInstanceId);
                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>(){{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    // Keeps the pre-backup count at least the backup count. For example, 40
                    // pre-backed and 55 backed up gives 55. The description keeps the last
                    // sub-task failure message.
                    put("data_pre_backup_cnt", Math.max(atomicDataPreBackupCnt.get(), atomicDataBackupCnt.get()));
                    put("data_backup_cnt", atomicDataBackupCnt.get());
                }});

                LOGGER.info(message);
                omsLogger.info(message);

                return new ProcessResult(false, message);
            }

            message = String.format("数据备份任务【%s】备份实例【%s】执行成功", taskId, bInstanceId);
            // Both counts come from the second item of the instance's summed record stats, and the
            // description is cleared. Next, records that backed up zero rows are deleted, but only
            // on this success path.
            AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>(){{
                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.SUCCEED.getV());
                put("data_pre_backup_cnt", stats.getItem2());
                put("data_backup_cnt", stats.getItem2());
                put("description", "");
            }});

            // 删除备份数据量为0的备份记录
            AsyncBackupUtils.doDeleteBackupRecord(Filter.AND(Filter.equal("instance_id", bInstanceId), Filter.lessOrEqual("data_backup_cnt", 0)), true);

            LOGGER.info(message);
            omsLogger.info(message);

            return new ProcessResult(true, message);
        } catch (Exception e) {
            // Also catches an interrupted latch wait and any failure from the searches or updates
            // above. It is logged at info level with the stack trace.
            message = String.format("数据备份异常实例补偿机制任务执行失败, 详情: %s", e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);

            bInstanceStatus.set(InstanceStatus.FAILED);
            if (StringUtils.isNotBlank(bInstanceId)) {
                // The description is left untouched, so it may still show the retrying message or
                // a sub-task's failure text.
                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }

            return new ProcessResult(false, message);
        } finally {

            // 实例执行成功且任务已超过调度期限时，更新任务状态为【已完成】
            if (bInstanceStatus.get().equals(InstanceStatus.SUCCEED)
                    && StringUtils.isNotBlank(taskId)) {
                // Runs on every exit, but acts only after a successful retry with a known task:
                // the early return leaves taskId null, and both failure paths set FAILED.
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(
                        Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    // Copies the task row into a new map before reading the schedule type and
                    // configuration from it.
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                            // Only the task status is changed to FINISHED, and only when its
                            // schedule has expired relative to execStartTime.
                            AsyncTaskUtils.doUpdateBackupTask(taskId, new HashMap<String, Object>(){{
                                put("status", TaskStatus.FINISHED.getV());
                            }});
                        }
                    }
                }
            }
        }
    }
}
