/*
 * Runs as a PowerJob basic processor that repairs archive-restore instances in three stages within
 * one invocation. First it marks each pending, running or retrying restore instance as failed when
 * its start time is older than the timeout threshold, then stops and cancels its PowerJob
 * instance. Next it picks one failed restore instance at random and marks it retrying. It then
 * replays the restore of each archive record from the task's successful archive instances,
 * skipping records whose restore record already succeeded. Records of one archive instance go to a
 * shared executor and are joined with a latch, while the worker threads report through shared
 * atomic counters and a shared status reference. The final status decides the instance's closing
 * update, whether the task is reset from restoring to pending, and, in the finally block, whether
 * an out-of-date task is marked finished.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.RestoreRecordStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveRestoreRetrySubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveRestoreUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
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
 * Keeps no state apart from the logger, so each invocation holds its state in the locals of
 * process and in the lambdas it spawns.
 */
public class DataArchiveRestoreRetryTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    /**
     * Returns true when no failed instance is found, when the chosen instance has no successful
     * archive instance, or when every record restore succeeds. Returns false when any worker
     * thread fails or when an exception escapes the steps.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();

        // Captured once before any work, so the retry's start_time and the out-of-date check in
        // finally both use the same moment.
        LocalDateTime execStartTime = LocalDateTime.now();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();

        // Stays null until a failed instance is picked; the catch and finally blocks test it for
        // blankness to know whether an instance was chosen.
        String taskId = null;
        String rInstanceId = null;

        String message = null;
        // Starts as SUCCEED and only ever moves to FAILED, set by any worker thread or by the
        // outer catch. The AtomicReference lets executor threads write it and the calling thread
        // read it after the latch.
        AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
        try {
            /**
             * 0、后台自动触发对正在运行的实例状态进行检测，若存在超过最新预设阈值未执行结束的，则强制杀掉实例
             */
            message = "1、数据归档恢复异常实例补偿机制任务处理执行超时数据归档恢复实例...";
            LOGGER.info(message);
            omsLogger.info(message);

            int overTimeThresholdMin = ArchiveConstants.TASK_TIMEOUT_MINUTES;
            // An instance is overdue when its start_time is at or before now minus the threshold.
            // For example, with a 60-minute threshold at 10:30:00 the bound is 09:30:00, so a run
            // that started at exactly 09:30:00 counts. Only id and pj_instance_id are read from
            // the rows.
            List<Map<String, Object>> rInstanceTimeOutList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreInstance(
                    Filter.AND(
                            Filter.OR(
                                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                    Filter.equal("status", InstanceStatus.RETRYING.getV())
                            ),
                            Filter.lessOrEqual("start_time", LocalDateTime.now()
                                    .minusMinutes(overTimeThresholdMin).format(ArchiveConstants.DATE_SECOND_DTF))
                    ),
                    Arrays.asList("id", "pj_instance_id"),
                    10000,
                    0,
                    ""
            );

            if (CollectionUtils.isNotEmpty(rInstanceTimeOutList)) {
                // With no client, the overdue instances are left untouched for this run.
                PowerJobClient powerJobClient = PowerJobUtils.getClientAsync();
                if (!Objects.isNull(powerJobClient)) {
                    for (Map<String, Object> rInstanceTimeOut : rInstanceTimeOutList) {
                        String rInstanceTimeOutId = MapUtils.getString(rInstanceTimeOut, "id");
                        // Each overdue instance has its own try, so a failed update or stop call
                        // on one does not prevent the rest from being handled.
                        try {
                            // 更新归档恢复实例
                            AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                                    rInstanceTimeOutId,
                                    new HashMap<String, Object>(){{
                                        // The status is written as failed before the PowerJob
                                        // instance is stopped, so an instance forced here can be
                                        // picked by the failed-instance search below in the same
                                        // run.
                                        put("status", InstanceStatus.FAILED.getV());
                                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                        put("description", String.format("实例执行时间超出最大预设阈值【%s】分钟，强制失败", overTimeThresholdMin));
                                    }}
                            );
                            // Both stop and cancel are sent for the same PowerJob instance id read
                            // from the row.
                            powerJobClient.stopInstance(MapUtils.getLong(rInstanceTimeOut, "pj_instance_id"));
                            powerJobClient.cancelInstance(MapUtils.getLong(rInstanceTimeOut, "pj_instance_id"));

                            message = String.format("数据归档恢复异常实例补偿机制任务处理执行超时数据归档恢复实例【%s】成功", rInstanceTimeOutId);
                            LOGGER.info(message);
                            omsLogger.info(message);
                        } catch (Exception e) {
                            message = String.format("数据归档恢复异常实例补偿机制任务处理执行超时数据归档恢复实例【%s】失败", rInstanceTimeOutId);
                            LOGGER.error(message, e);
                            omsLogger.error(message, e);
                        }
                    }
                }
            }

            /**
             * 1、查询状态为【失败】的数据归档恢复实例信息
             */
            message = "2、数据归档恢复异常实例补偿机制任务查询异常数据归档恢复实例信息...";
            LOGGER.info(message);
            omsLogger.info(message);

            List<Map<String, Object>> rInstanceList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreInstance(Filter.equal("status", InstanceStatus.FAILED.getV()),
                    Collections.singletonList("*"),
                    10000,
                    0,
                    ""
            );

            // 1.1、如果查询不到，则直接return
            if (CollectionUtils.isEmpty(rInstanceList)) {
                message = "数据归档恢复异常实例补偿机制任务没有查找到【失败】状态的数据归档恢复实例";
                LOGGER.info(message);
                omsLogger.info(message);

                // Returns before taskId is set, so finally skips the out-of-date task check.
                return new ProcessResult(true, message);
            }

            // 随机抽取查询其中一条失败的归档恢复实例
            Random random = new Random();
            // Only one failed instance is retried per invocation. nextInt(size) yields an index
            // from 0 to size-1, for example 0, 1 or 2 for three rows; an empty list never reaches
            // here because of the return above.
            Map<String, Object> rInstance = rInstanceList.get(random.nextInt(rInstanceList.size()));

            // 1.2、查询有查询到，则进行数据归档恢复重试
            taskId = MapUtils.getString(rInstance, "task_id");
            rInstanceId = MapUtils.getString(rInstance, "id");

            message = String.format("3、数据归档恢复异常实例补偿机制任务执行数据归档任务【%s】恢复实例【%s】重试...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // 更新实例状态为重试中
            AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                    rInstanceId,
                    new HashMap<String, Object>(){{
                        // end_time is cleared and start_time is reset to the invocation start, so
                        // the row reads as an in-progress retry.
                        put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                        put("end_time", null);
                        put("status", InstanceStatus.RETRYING.getV());
                        put("description", "实例重试执行中...");
                    }}
            );

            // Seeded with the counts already stored on the instance and then shared with every sub
            // task; these values are written back only on the failed path below.
            AtomicLong atomicDataPreRestoreCnt = new AtomicLong(MapUtils.getLongValue(rInstance, "data_pre_restore_cnt"));
            AtomicLong atomicDataRestoreCnt = new AtomicLong(MapUtils.getLongValue(rInstance, "data_restore_cnt"));

            // 查询实例对应的归档任务在该恢复实例创建之前执行成功的归档实例
            String strCreateDate = MapUtils.getString(rInstance, "create_date");
            // Only successful archive runs of the same task created at or before the restore
            // instance's create_date are replayed, requested in create_date order.
            List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                    Filter.AND(
                            Filter.equal("task_id", taskId),
                            Filter.equal("status", InstanceStatus.SUCCEED.getV()),
                            Filter.lessOrEqual("create_date", strCreateDate)
                    ),
                    Collections.singletonList("*"),
                    10000,
                    0,
                    "create_date"
            );

            // 没有查询到则直接跳过本次恢复
            if (CollectionUtils.isEmpty(aInstanceList)) {
                // With no archive data to restore, the instance is closed as succeeded.
                // rInstanceStatus stays SUCCEED and taskId is set, so finally still runs the
                // out-of-date check for the task.
                message = String.format("数据归档恢复实例【%s】没有相应的执行成功的数据归档实例", rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);

                // 更新数据归档恢复实例状态
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                        rInstanceId,
                        new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.SUCCEED.getV());
                            put("description", "该数据归档恢复实例没有相应的成功执行的数据归档实例");
                        }}
                );
                return new ProcessResult(true, "数据归档恢复异常实例补偿机制任务执行成功");
            }

            /**
             * 执行数据恢复操作
             */
            for (Map<String, Object> aInstance : aInstanceList) {
                // Archive instances are processed one after another because the latch below is
                // awaited before the next one starts; only the records inside one instance run in
                // parallel.
                String aInstanceId = MapUtils.getString(aInstance, "id");
                List<Map<String, Object>> aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                        Filter.equal("instance_id", aInstanceId),
                        Collections.singletonList("*"),
                        1000000,
                        0,
                        "create_date"
                );

                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    // Sized to the record count, so it reaches zero only when every record has
                    // been skipped as already restored or its worker has finished, whether it
                    // succeeded or failed.
                    CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());
                    for (Map<String, Object> aRecord : aRecordList) {
                        String aRecordId = MapUtils.getString(aRecord, "id");
                        String dsDatabase = MapUtils.getString(aRecord, "source_database");
                        String dsTable = MapUtils.getString(aRecord, "source_table");

                        LocalDateTime now = LocalDateTime.now();
                        Map<String, Object> rRecord = null;

                        // Restore records are matched by archive record id only, and just the
                        // first match is used.
                        List<Map<String, Object>> rRecordList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreRecord(
                                Filter.equal("archive_record_id", aRecordId),
                                Collections.singletonList("*"),
                                1,
                                0,
                                ""
                        );

                        if (CollectionUtils.isNotEmpty(rRecordList)) {
                            // 针对已恢复过的归档记录，更新其恢复记录的开始时间
                            rRecord = rRecordList.get(0);
                            RestoreRecordStatus rRecordStatus = RestoreRecordStatus.of(MapUtils.getIntValue(rRecord, "status"));
                            // Records that already succeeded are skipped. The latch must still be
                            // counted down here, or await would never return.
                            if (rRecordStatus.equals(RestoreRecordStatus.SUCCEED)){
                                // 此前该表恢复成功，则直接跳过
                                countDownLatch.countDown();
                                continue;
                            }
                            // 此前该表恢复失败，则对其进行重新恢复
                            String rRecordId = MapUtils.getString(rRecord, "id");
                            // A record that did not succeed is reused rather than recreated; only
                            // its start_time is refreshed before the retry.
                            AsyncArchiveRestoreUtils.doUpdateArchiveRestoreRecord(
                                    rRecordId,
                                    new HashMap<String, Object>(){{
                                        put("start_time", now.format(ArchiveConstants.DATE_SECOND_DTF));
                                    }}
                            );
                        } else {
                            // 针对第一次进行数据归档恢复的归档任务，需要生成相关的数据归档恢复记录
                            String finalTaskId = taskId;
                            String finalRInstanceId = rInstanceId;
                            String rRecordId = IdGenerator.nextId();
                            // The new record starts as pending with zero counts. It is linked to
                            // the PowerJob job and instance running now and to the restore
                            // instance.
                            AsyncArchiveRestoreUtils.doCreateArchiveRestoreRecord(
                                    new ArrayList<Map<String, Object>>(){{
                                        add(new HashMap<String, Object>(){{
                                            put("id", rRecordId);
                                            put("pj_task_id", pjTaskId);
                                            put("pj_instance_id", pjInstanceId);
                                            put("task_id", finalTaskId);
                                            put("instance_id", finalRInstanceId);
                                            put("archive_record_id", aRecordId);
                                            put("start_time", now.format(ArchiveConstants.DATE_SECOND_DTF));
                                            put("status", RestoreRecordStatus.PENDING.getV());
                                            put("data_pre_restore_cnt", 0);
                                            put("data_restore_cnt", 0);
                                        }});
                                    }}
                            );

                            // Re-read by the generated id, so the sub task receives the row as
                            // stored rather than the map built above.
                            rRecordList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreRecord(
                                    Filter.equal("id", rRecordId),
                                    Collections.singletonList("*"),
                                    1,
                                    0,
                                    ""
                            );

                            rRecord = rRecordList.get(0);
                        }

                        Map<String, Object> finalRRecord = rRecord;
                        String finalTaskId = taskId;
                        String finalRInstanceId = rInstanceId;
                        // Each record runs on the shared executor, and the worker gets the archive
                        // record, its restore record and the two shared counters.
                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                // 针对当前归档记录执行数据归档恢复操作
                                DataArchiveRestoreRetrySubTask subTask = new DataArchiveRestoreRetrySubTask(
                                        aRecord,
                                        finalRRecord,
                                        atomicDataPreRestoreCnt,
                                        atomicDataRestoreCnt
                                );

                                subTask.run();
                                String msg = String.format("数据归档任务【%s】恢复实例【%s】针对【%s.%s】数据恢复成功", finalTaskId, finalRInstanceId, dsDatabase, dsTable);
                                LOGGER.info(msg);
                                omsLogger.info(msg);
                            } catch (Exception e) {

                                // 线程任务执行异常，标记该数据归档恢复实例执行失败
                                rInstanceStatus.set(InstanceStatus.FAILED);
                                // The message uses the root cause text when one exists, otherwise
                                // the exception's own message.
                                Throwable rootCause = ExceptionUtils.getRootCause(e);
                                String msg = String.format("数据归档任务【%s】恢复实例【%s】针对【%s.%s】数据恢复失败, 详情：%s",
                                        finalTaskId, finalRInstanceId, dsDatabase, dsTable,
                                        rootCause != null ? rootCause.getMessage() : e.getMessage());

                                // 更新数据归档恢复实例状态为失败
                                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                                        finalRInstanceId,
                                        new HashMap<String, Object>(){{
                                            put("status", InstanceStatus.FAILED.getV());
                                            put("description", msg);
                                        }}
                                );

                                LOGGER.error(msg, e);
                                omsLogger.error(msg, e);
                            } finally {
                                // Placed in finally so the latch drops even when the sub task or
                                // the status update throws.
                                countDownLatch.countDown();
                            }
                        });
                    }

                    // Blocks the processor thread until every record of this archive instance is
                    // done.
                    countDownLatch.await();
                }
            }

            // 更新恢复实例预恢复、实际恢复数据量及实例状态
            Tuple<Long, Long> stats = AsyncArchiveRestoreUtils.doSumArchiveRestoreRecordStats(rInstanceId);
            // The failed path stores the running atomic counters, while the success path stores
            // the sums returned for the instance's restore records.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                String finalTaskId = taskId;
                String finalRInstanceId = rInstanceId;
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                        rInstanceId,
                        new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.FAILED.getV());
                            put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                            put("data_restore_cnt", atomicDataRestoreCnt.get());
                        }}
                );

                message = String.format("数据归档任务【%s】恢复实例【%s】执行失败", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);

                return new ProcessResult(false, message);
            } else {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                        rInstanceId,
                        new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.SUCCEED.getV());
                            // The pre-restore count is capped at the restored count. For example,
                            // sums of 120 and 100 store 100 and 100, while sums of 80 and 100
                            // store 80 and 100.
                            put("data_pre_restore_cnt", stats.getItem1() > stats.getItem2() ? stats.getItem2() : stats.getItem1());
                            put("data_restore_cnt", stats.getItem2());
                            put("description", "");
                        }}
                );

                message = String.format("数据归档任务【%s】恢复实例【%s】执行成功", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);

                // 重置任务配置状态
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                // A task left in RESTORING goes back to PENDING only after a successful restore;
                // any other status is kept.
                if (CollectionUtils.isNotEmpty(taskList) && TaskStatus.of(MapUtils.getIntValue(taskList.get(0), "status")).equals(TaskStatus.RESTORING)) {
                    AsyncTaskUtils.doUpdateArchiveTask(taskId, new HashMap<String, Object>() {{
                        put("status", TaskStatus.PENDING.getV());
                    }});
                }

                return new ProcessResult(true, message);
            }
        } catch (Exception e) {
            // Any exception from the steps above ends up here, including one from a latch wait or
            // a status update on the calling thread.
            message = String.format("数据归档恢复异常实例补偿机制任务执行失败，详情: %s", e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);
            // Setting FAILED here makes finally skip the out-of-date check.
            rInstanceStatus.set(InstanceStatus.FAILED);
            // Updates only when a failed instance had already been chosen; an error during overdue
            // handling leaves no instance to close.
            if (StringUtils.isNotBlank(rInstanceId)) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(
                        rInstanceId,
                        new HashMap<String, Object>(){{
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.FAILED.getV());
                        }}
                );
            }
            return new ProcessResult(false, message);
        } finally {
            // Runs after every return in the try, including the early ones, but acts only when an
            // instance was chosen and no failure was recorded.
            if (rInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(Filter.equal("id", taskId),
                        Collections.singletonList("*"),
                        1,
                        0,
                        ""
                );
                if (CollectionUtils.isNotEmpty(taskList)) {
                    // Copied into a new map before the schedule type and configuration are read.
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // When the check reports the task's schedule as out of date relative to
                        // the execution start, the task is marked finished, overriding the pending
                        // reset made on the success path.
                        if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                            AsyncTaskUtils.doUpdateArchiveTask(taskId,
                                    new HashMap<String, Object>(){{
                                        put("status", TaskStatus.FINISHED.getV());
                                    }});
                        }
                    }
                }

            }
        }

    }
}
