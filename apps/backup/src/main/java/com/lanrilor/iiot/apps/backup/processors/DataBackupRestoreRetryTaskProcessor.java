/*
 * Retries failed data backup restores as a PowerJob job, in two stages. First it forces restore
 * instances that have stayed pending, running or retrying past the timeout to FAILED, and stops
 * and cancels their PowerJob instances. Then it picks one FAILED restore instance at random and
 * marks it RETRYING. It walks the task's successful backup instances created no later than that
 * restore instance, oldest start first, handing each backup record to a shared executor as a
 * subtask and waiting for all of them before moving to the next backup instance. The subtasks
 * share two counters and one status holder, so any one failure fails the whole retry; the final
 * block may then mark the task FINISHED once its schedule has expired.
 */
package com.lanrilor.iiot.apps.backup.processors;

import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.tasks.DataBackupRestoreRetrySubTask;
import com.lanrilor.iiot.apps.backup.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupRestoreUtils;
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
 * Holds no per-run fields, only the static logger, so all state of one run lives inside process
 * and is shared with worker threads only through final locals and atomics.
 */
public class DataBackupRestoreRetryTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreRetryTaskProcessor.class);

    /**
     * Returns success when there is nothing to retry, when no backup exists to restore from, or
     * when every record is restored; it returns failure otherwise, and the outer catch turns
     * exceptions into a failed result.
     */
    @Override
    public ProcessResult process(final TaskContext taskContext) throws Exception {
        // Every message goes both to the class logger and to this OmsLogger, so it shows in the
        // application log and in the PowerJob instance log.
        final OmsLogger omsLogger = taskContext.getOmsLogger();
        // Captured once: it becomes the retried instance's start_time and the reference time for
        // the expiry check in the finally block.
        final LocalDateTime execStartTime = LocalDateTime.now();
        // The job id and instance id are stored on newly created restore records, so each record
        // can be traced to the run that made it.
        final Long pjTaskId = taskContext.getJobId();
        final Long pjInstanceId = taskContext.getInstanceId();


        // Both stay null until a failed instance is chosen; the catch and finally blocks check
        // them with isNotBlank, so a failure before selection touches no instance or task.
        String taskId = null;
        String rInstanceId = null;

        String message = null;
        // Starts as SUCCEED and is only ever set to FAILED, by a subtask thread or by the outer
        // catch; the AtomicReference makes those cross-thread writes visible to this thread after
        // the latch wait.
        final AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);

        try {

            // 0、超时数据备份恢复实例处理
            {
                // The cutoff is now minus TASK_TIMEOUT_MINUTES; with 60 minutes at 12:00, any
                // pending, running or retrying instance started at or before 11:00 is selected, up
                // to 10000 rows with only id and pj_instance_id fetched.
                message = "1、数据备份恢复异常实例补偿机制任务处理执行超时数据备份恢复实例...";
                LOGGER.info(message);
                omsLogger.info(message);

                // 查询超时部分异常实例
                final List<Map<String, Object>> rInstanceTimeOutList = AsyncBackupRestoreUtils.doSearchBackupRestoreInstance(Filter.AND(
                        Filter.OR(Filter.equal("status", InstanceStatus.PENDING.getV()),
                                Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                Filter.equal("status", InstanceStatus.RETRYING.getV())),
                        Filter.lessOrEqual("start_time", LocalDateTime.now().minusMinutes(BackupConstants.TASK_TIMEOUT_MINUTES).format(BackupConstants.DATE_SECOND_DTF))
                ), Arrays.asList("id", "pj_instance_id"), 10000, 0, "");

                // 更新超时异常任务到失败
                if (CollectionUtils.isNotEmpty(rInstanceTimeOutList)) {
                    // If no client is returned, the timed-out instances are left untouched until a
                    // later run.
                    final PowerJobClient powerJobClient = PowerJobUtils.getClientAsync();
                    if (!Objects.isNull(powerJobClient)) {
                        for (final Map<String, Object> rInstanceTimeOut : rInstanceTimeOutList) {
                            final String rInstanceTimeOutId = MapUtils.getString(rInstanceTimeOut, "id");
                            // Each instance has its own try, so one failure is logged and the loop
                            // goes on; the row is marked FAILED before PowerJob is called, so it
                            // stays FAILED even if the stop or cancel call throws.
                            try {
                                // 更新数据恢复任务实例状态
                                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceTimeOutId, new HashMap<String, Object>() {{
                                    put("status", InstanceStatus.FAILED.getV());
                                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                                    put("description", String.format("实例执行时间超出最大预设阈值【%s】分钟，强制失败", BackupConstants.TASK_TIMEOUT_MINUTES));
                                }});
                                // powerjob 数据备份恢复异常实例终止
                                powerJobClient.stopInstance(MapUtils.getLong(rInstanceTimeOut, "pj_instance_id"));
                                // Stop and then cancel are both sent for the same PowerJob
                                // instance id.
                                powerJobClient.cancelInstance(MapUtils.getLong(rInstanceTimeOut, "pj_instance_id"));
                                message = String.format("数据备份恢复异常实例补偿机制任务处理执行超时数据备份恢复实例【%s】成功", rInstanceTimeOutId);
                                LOGGER.info(message);
                                omsLogger.info(message);
                            } catch (final Exception e) {
                                message = String.format("数据备份恢复异常实例补偿机制任务处理执行超时数据备份恢复实例【%s】失败", rInstanceTimeOutId);
                                LOGGER.error(message, e);
                                omsLogger.error(message, e);
                            }
                        }
                    }
                }
            }

            // 1、查询异常实例
            {
                // Instances forced to FAILED in the first stage are also found by this query, so
                // they can be picked for retry in the same run.
                message = "2、数据备份恢复异常实例补偿机制任务查询异常数据备份恢复实例信息...";
                LOGGER.info(message);
                omsLogger.info(message);

                // 1.1、查询失败状态的数据备份恢复实例列表
                final List<Map<String, Object>> rInstanceList = AsyncBackupRestoreUtils.doSearchBackupRestoreInstance(Filter.equal("status", InstanceStatus.FAILED.getV()), Collections.singletonList("*"), 10000, 0, "");
                // With no failed instance, taskId stays null, so the finally block makes no task
                // update.
                if (CollectionUtils.isEmpty(rInstanceList)) {
                    message = "数据备份恢复异常实例补偿机制任务没有查找到【失败】状态的数据恢复实例";
                    LOGGER.info(message);
                    omsLogger.info(message);
                    return new ProcessResult(true, message);
                }

                // 1.2、随机选择一个异常实例
                final Random random = new Random();
                // Only one failed instance is retried per run and the rest wait for later runs;
                // nextInt(size) picks an index from 0 to size-1, so with 3 failed instances the
                // index is 0, 1 or 2.
                final Map<String, Object> rInstance = rInstanceList.get(random.nextInt(rInstanceList.size()));

                // 1.3、获取数据备份恢复实例的基本配置
                taskId = MapUtils.getString(rInstance, "task_id");
                rInstanceId = MapUtils.getString(rInstance, "id");

                message = String.format("3、数据备份恢复异常实例补偿机制任务执行数据备份任务【%s】恢复实例【%s】重试...", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);

                // 1.4、更新数据恢复实例状态
                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    // end_time is cleared and start_time reset, and the RETRYING status makes the
                    // instance a target of the timeout stage in later runs if this retry hangs.
                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                    put("end_time", null);
                    put("status", InstanceStatus.RETRYING.getV());
                    put("description", "实例重试执行中...");
                }});

                // 1.5、获取上次数据恢复实例预恢复数据条目数、恢复数据条目数
                final AtomicLong atomicDataPreRestoreCnt = new AtomicLong(MapUtils.getLongValue(rInstance, "data_pre_restore_cnt"));
                final AtomicLong atomicDataRestoreCnt = new AtomicLong(MapUtils.getLongValue(rInstance, "data_restore_cnt"));

                // 1.6、查询恢复实例创建时间之前执行成功的数据备份实例
                final String strCreateDate = MapUtils.getString(rInstance, "create_date");
                final List<Map<String, Object>> bInstanceList = AsyncBackupUtils.doSearchBackupInstance(Filter.AND(
                        Filter.equal("task_id", taskId),
                        Filter.equal("status", InstanceStatus.SUCCEED.getV()),
                        Filter.lessOrEqual("create_date", strCreateDate)
                ), Collections.singletonList("*"), 10000, 0, "start_time");
                // With no usable backup the instance is closed as SUCCEED, and since taskId is now
                // set the finally block still runs the task expiry check.
                if (CollectionUtils.isEmpty(bInstanceList)) {
                    message = String.format("数据备份恢复实例【%s】没有相应的执行成功的数据备份实例", rInstanceId);
                    LOGGER.info(message);
                    omsLogger.info(message);

                    // 1.6.1、更新数据恢复实例状态
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                        put("description", "该数据备份恢复实例没有相应的成功执行的数据备份实例");
                    }});

                    return new ProcessResult(true, "数据备份恢复异常实例补偿机制任务执行成功");
                }

                // 2、循环处理请求的数据
                for (final Map<String, Object> bInstance : bInstanceList) {
                    final String bInstanceId = MapUtils.getString(bInstance, "id");

                    // 2.1、查询数据备份目标信息
                    final List<Map<String, Object>> bRecordList = AsyncBackupUtils.doSearchBackupRecord(
                            Filter.equal("instance_id", bInstanceId),
                            Collections.singletonList("*"),
                            1_000_000,
                            0,
                            "create_date"
                    );
                    // The latch is sized to the record count, so each record must count down
                    // exactly once: skipped records do it right away and submitted ones do it in
                    // the subtask's finally. If anything throws before submission, control leaves
                    // through the outer catch and the await is never reached.
                    if (CollectionUtils.isNotEmpty(bRecordList)) {
                        final CountDownLatch countDownLatch = new CountDownLatch(bRecordList.size());
                        for (final Map<String, Object> bRecord : bRecordList) {
                            final String bRecordId = MapUtils.getString(bRecord, "id");
                            // 数据来源信息、目标信息
                            final Map<String, Object> srcConfigs = MapUtils.getMap(bRecord, "source_configuration");
                            final Map<String, Object> dstConfigs = MapUtils.getMap(bRecord, "target_configuration");

                            final String dsDatabase = MapUtils.getString(srcConfigs, "database");
                            final String dsStable = MapUtils.getString(srcConfigs, "stable");
                            final String dsTable = MapUtils.getString(srcConfigs, "table");

                            // 2.2、创建远端库
                            // 远端创建数据库
                            TDengineUtils.dbCreate(dstConfigs, dsDatabase, taskId, rInstanceId, false);
                            // 远端创建超级表
                            TDengineUtils.stableCreate(dstConfigs, srcConfigs, dsDatabase, dsStable, taskId, rInstanceId, false);

                            final LocalDateTime now = LocalDateTime.now();
                            Map<String, Object> rRecord = null;
                            // 2.3、查询是否有现成的恢复记录
                            final List<Map<String, Object>> rRecordList = AsyncBackupRestoreUtils.doSearchBackupRestoreRecord(Filter.equal("backup_record_id", bRecordId), Collections.singletonList("*"), 1, 0, "");
                            if (CollectionUtils.isNotEmpty(rRecordList)) {
                                rRecord = rRecordList.get(0);
                                // 2.3.1、如果成功则跳过
                                final RecordStatus rRecordStatus = RecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
                                // Records already restored are skipped and counted down here,
                                // because no subtask will count them down.
                                if (rRecordStatus.equals(RecordStatus.SUCCEED)) {
                                    countDownLatch.countDown();
                                    continue;
                                }
                                // 2.3.2、如果未成功，更新重启时刻
                                final String rRecordId = MapUtils.getString(rRecord, "id");
                                // Only start_time is refreshed; the status and counts are left for
                                // the subtask to update.
                                AsyncBackupRestoreUtils.doUpdateBackupRestoreRecord(rRecordId, new HashMap<String, Object>() {{
                                    put("start_time", now.format(BackupConstants.DATE_SECOND_DTF));
                                }});
                            } else {
                                // 2.3.3、如果无，则新建记录
                                final String finalTaskId = taskId;
                                final String finalRInstanceId = rInstanceId;
                                // The new record starts PENDING with zero counts and is read back
                                // by id, so the subtask receives the stored row; if the read-back
                                // finds nothing, get(0) throws and the outer catch fails the
                                // instance.
                                final String rRecordId = IdGenerator.nextId();
                                // 记录创建
                                AsyncBackupRestoreUtils.doCreateBackupRestoreRecord(new ArrayList<Map<String, Object>>() {{
                                    add(new HashMap<String, Object>() {{
                                        put("id", rRecordId);
                                        put("pj_task_id", pjTaskId);
                                        put("pj_instance_id", pjInstanceId);
                                        put("task_id", finalTaskId);
                                        put("instance_id", finalRInstanceId);
                                        put("backup_record_id", bRecordId);
                                        put("start_time", now.format(BackupConstants.DATE_SECOND_DTF));
                                        put("status", RecordStatus.PENDING.getV());
                                        put("data_pre_restore_cnt", 0);
                                        put("data_restore_cnt", 0);
                                    }});
                                }});
                                final List<Map<String, Object>> rRecordList_ = AsyncBackupRestoreUtils.doSearchBackupRestoreRecord(Filter.equal("id", rRecordId), Collections.singletonList("*"), 1, 0, "");
                                rRecord = rRecordList_.get(0);
                            }

                            // 提交数据恢复子任务
                            final Map<String, Object> finalRRecord = rRecord;
                            final String finalTaskId = taskId;
                            final String finalRInstanceId = rInstanceId;
                            // The subtask runs on the shared executor while this thread goes on to
                            // submit the rest and then blocks at the await.
                            TaskExecutorService.getExecutorService().execute(() -> {
                                try {
                                    // Each subtask gets its backup record, its restore record and
                                    // the two counters shared by all subtasks of this instance.
                                    final DataBackupRestoreRetrySubTask subTask = new DataBackupRestoreRetrySubTask(bRecord, finalRRecord, atomicDataPreRestoreCnt, atomicDataRestoreCnt);
                                    subTask.run();
                                    // 数据恢复成功
                                    final String msg = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】数据恢复成功",
                                            finalTaskId, bInstanceId, dsDatabase, dsTable);
                                    LOGGER.info(msg);
                                    omsLogger.info(msg);
                                } catch (final Exception e) {
                                    // One failed record fails the whole retry, but the other
                                    // records still run; the instance row gets FAILED with this
                                    // message at once, and when several fail at the same time the
                                    // last write decides the description.
                                    rInstanceStatus.set(InstanceStatus.FAILED);
                                    // The root cause's message is preferred; if there is none, the
                                    // exception's own message is used.
                                    final Throwable rootCause = ExceptionUtils.getRootCause(e);
                                    final String msg = String.format("数据备份任务【%s】恢复实例【%s】针对表【%s.%s】数据恢复失败, 详情：%s",
                                            finalTaskId, finalRInstanceId, dsDatabase, dsTable, (rootCause != null ? rootCause : e).getMessage());
                                    // 更新数据恢复实例状态
                                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(finalRInstanceId, new HashMap<String, Object>() {{
                                        put("status", InstanceStatus.FAILED.getV());
                                        put("description", msg);
                                    }});
                                    LOGGER.error(msg, e);
                                    omsLogger.error(msg, e);
                                } finally {
                                    // 计数
                                    countDownLatch.countDown();
                                }
                            });
                        }
                        // 线程阻塞
                        countDownLatch.await();
                    }
                }

                // 3 总计实例恢复数据
                final Tuple<Long, Long> stats = AsyncBackupRestoreUtils.doSumBackupRestoreRecordStats(rInstanceId);

                // 3.1、如果任务失败
                if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                    message = String.format("数据备份任务【%s】恢复实例【%s】执行失败", taskId, rInstanceId);
                    // 更新数据恢复实例状态
                    AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                        put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                        put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                        put("data_restore_cnt", atomicDataRestoreCnt.get());
                    }});
                    LOGGER.info(message);
                    omsLogger.info(message);
                    return new ProcessResult(false, message);
                }

                // 3.2、如果任务成功
                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                    // The pre-restore count is capped at the restored count: stats (120, 100)
                    // store 100 and 100, while stats (80, 100) store 80 and 100.
                    put("data_pre_restore_cnt", stats.getItem1() > stats.getItem2() ? stats.getItem2() : stats.getItem1());
                    put("data_restore_cnt", stats.getItem2());
                    // Clearing the description removes the failure message left by earlier
                    // attempts.
                    put("description", "");
                }});
                message = String.format("数据备份任务【%s】恢复实例【%s】执行成功", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);

                // 重置任务配置状态
                final List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    final Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (TaskStatus.of(MapUtils.getIntValue(task, "status")).equals(TaskStatus.RESTORING)) {
                        AsyncTaskUtils.doUpdateBackupTask(taskId, new HashMap<String, Object>() {{
                            put("status", TaskStatus.PENDING.getV());
                        }});
                    }
                }

                return new ProcessResult(true, message);
            }
        } catch (final Exception e) {
            // 处理异常
            message = String.format("数据备份恢复异常实例补偿机制任务执行失败, 详情: %s", e.getMessage());
            LOGGER.error(message, e);
            omsLogger.error(message, e);
            rInstanceStatus.set(InstanceStatus.FAILED);
            // An instance is updated only if one was chosen before the exception.
            if (StringUtils.isNotBlank(rInstanceId)) {
                // 更新数据恢复实例状态
                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
            return new ProcessResult(false, message);
        } finally {
            // 更新数据恢复任务状态
            if (rInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                final List<Map<String, Object>> taskList;
                taskList = AsyncTaskUtils.doSearchBackupTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    final Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        final ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        final Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // 任务已过期则结束
                        if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                            AsyncTaskUtils.doUpdateBackupTask(taskId, new HashMap<String, Object>() {{
                                put("status", TaskStatus.FINISHED.getV());
                            }});
                        }
                    }
                }
            }
        }
    }
}
