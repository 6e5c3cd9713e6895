/*
 * Runs one restore of a backup task: it reads the task id from the job parameters and collects
 * that task's successful backup instances. It then replaces any earlier restore instance with a
 * new one and restores every backup record of each backup instance on a shared executor. Backup
 * instances are handled one after another, and the records inside each run in parallel behind a
 * latch. Worker threads report failure through a shared status reference, and the per-table row
 * counters are shared too. After the restore the status, counts and end time are written back, and
 * the parent task's status may be adjusted.
 */
package com.lanrilor.iiot.apps.backup.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.tasks.DataBackupRestoreSubTask;
import com.lanrilor.iiot.apps.backup.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupRestoreUtils;
import com.lanrilor.iiot.apps.backup.utils.AsyncBackupUtils;
import com.lanrilor.iiot.apps.backup.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.backup.utils.CommonUtils;
import com.lanrilor.iiot.apps.backup.utils.TDengineUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * Worker processor that turns one scheduled job run into one restore instance, tracking its
 * progress in the restore instance store.
 */
public class DataBackupRestoreTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupRestoreTaskProcessor.class);

    /**
     * Returns success only when every sub-task finished without an exception and the final writes
     * succeeded. Any exception on the main thread is caught and reported as a failed result, not
     * rethrown.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {

        OmsLogger omsLogger = taskContext.getOmsLogger();

        LocalDateTime execStartTime = LocalDateTime.now();

        // Scheduler job and run ids are copied onto the restore instance so the stored instance
        // can be matched to this run.
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();

        // This parse happens before the try block, so malformed job parameters are thrown out of
        // process instead of producing a failed result. A missing key leaves taskId null.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");
        String rInstanceId = IdGenerator.nextId();
        String message = null;

        // Starts as SUCCEED and is only ever moved to FAILED, either by worker threads or by the
        // outer catch. An atomic reference is used because the lambdas below write it from other
        // threads.
        AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
        try {
            message = String.format("1、数据备份任务【%s】恢复实例【%s】查询成功执行备份实例信息...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Only backup instances in SUCCEED status count, read in one page of at most 10000
            // rows from offset 0.
            List<Map<String, Object>> bInstanceList = AsyncBackupUtils.doSearchBackupInstance(Filter.AND(Filter.equal("task_id", taskId), Filter.equal("status", InstanceStatus.SUCCEED.getV())), Collections.singletonList("*"), 10000, 0, "");

            // Having nothing to restore is reported as success, and the status stays SUCCEED, so
            // the finally block still runs its out-of-date check.
            if (CollectionUtils.isEmpty(bInstanceList)) {
                message = String.format("数据备份任务【%s】恢复实例【%s】查询到尚无成功执行备份实例", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            message = String.format("2、数据备份任务【%s】恢复实例【%s】创建新恢复实例...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Earlier restore instances and records of this task are deleted first, so the task
            // keeps only the restore instance created here.
            AsyncBackupRestoreUtils.doDeleteBackupRestoreInstance(Filter.equal("task_id", taskId), true);
            AsyncBackupRestoreUtils.doDeleteBackupRestoreRecord(Filter.equal("task_id", taskId), true);
            AsyncBackupRestoreUtils.doCreateBackupRestoreInstance(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("id", rInstanceId);
                    put("task_id", taskId);
                    put("pj_task_id", pjTaskId);
                    put("pj_instance_id", pjInstanceId);
                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.PENDING.getV());
                    put("data_pre_restore_cnt", 0);
                    put("data_restore_cnt", 0);
                }});
            }});

            // The new instance is read back as a map to hand to each sub-task; if the search
            // returns nothing, get(0) throws and the outer catch marks the instance failed.
            List<Map<String, Object>> rInstanceList = AsyncBackupRestoreUtils.doSearchBackupRestoreInstance(Filter.equal("id", rInstanceId), Collections.singletonList("*"), 1, 0, "");
            Map<String, Object> rInstance = rInstanceList.get(0);

            message = String.format("3、数据备份任务【%s】恢复实例【%s】执行数据恢复...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                put("status", InstanceStatus.RUNNING.getV());
            }});

            // These counters are shared by all sub-tasks across all backup instances and are
            // written only on the failure path below.
            AtomicLong atomicDataPreRestoreCnt = new AtomicLong(0);
            AtomicLong atomicDataRestoreCnt = new AtomicLong(0);

            for (Map<String, Object> bInstance : bInstanceList) {

                String bInstanceId = MapUtils.getString(bInstance, "id");

                // Records are read in one page of at most 100000 rows, so records past that are
                // not restored.
                List<Map<String, Object>> bRecordList = AsyncBackupUtils.doSearchBackupRecord(Filter.equal("instance_id", bInstanceId), Collections.singletonList("*"), 100000, 0, "");
                if (CollectionUtils.isNotEmpty(bRecordList)) {
                    // wait until every record of this backup instance has been restored
                    CountDownLatch countDownLatch = new CountDownLatch(bRecordList.size());
                    for (Map<String, Object> bRecord : bRecordList) {

                        Map<String, Object> finalBRecord = bRecord;

                        MapUtils.getString(bRecord, "id");

                        Map<String, Object> srcConfigs = MapUtils.getMap(finalBRecord, "source_configuration");
                        Map<String, Object> dstConfigs = MapUtils.getMap(finalBRecord, "target_configuration");

                        String dsDatabase = MapUtils.getString(srcConfigs, "database");
                        String dsStable = MapUtils.getString(srcConfigs, "stable");
                        String dsTable = MapUtils.getString(srcConfigs, "table");

                        // The target database and supertable are created on the calling thread
                        // before the sub-task is submitted, one record at a time.
                        TDengineUtils.dbCreate(dstConfigs, dsDatabase, taskId, rInstanceId, false);
                        TDengineUtils.stableCreate(dstConfigs, srcConfigs, dsDatabase, dsStable, taskId, rInstanceId, false);

                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                DataBackupRestoreSubTask subTask = new DataBackupRestoreSubTask(rInstance, finalBRecord, atomicDataPreRestoreCnt, atomicDataRestoreCnt);
                                subTask.run();
                                String msg = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】数据恢复成功", taskId, rInstanceId, bInstanceId, dsDatabase, dsTable);
                                LOGGER.info(msg);
                                omsLogger.info(msg);
                            } catch (Exception e1) {
                                // One failing record marks the whole restore failed but does not
                                // stop the other sub-tasks; each failure overwrites the instance
                                // description with its own message.
                                rInstanceStatus.set(InstanceStatus.FAILED);
                                Throwable rootCause = ExceptionUtils.getRootCause(e1);
                                // The root cause's message is preferred because it is usually more
                                // specific than a wrapping exception's.
                                String msg = String.format("数据备份任务【%s】恢复实例【%s】针对备份实例【%s】表【%s.%s】数据恢复失败, 详情：%s", taskId, rInstanceId, bInstanceId, dsDatabase, dsTable, (rootCause != null ? rootCause : e1).getMessage());

                                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                                    put("status", InstanceStatus.FAILED.getV());
                                    put("description", msg);
                                }});

                                LOGGER.error(msg, e1);
                                omsLogger.error(msg, e1);
                            } finally {
                                // Counting down in finally lets await return even when a sub-task
                                // throws.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Blocks until all records of this backup instance are done, so the next
                    // backup instance starts only after this one completes.
                    countDownLatch.await();
                }
            }

            // Per-record stats are summed for this restore instance and used only on the success
            // path.
            Tuple<Long, Long> stats = AsyncBackupRestoreUtils.doSumBackupRestoreRecordStats(rInstanceId);

            // On failure the in-memory counters are stored instead of the summed stats, and the
            // result is returned as failed.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                message = String.format("数据备份任务【%s】恢复实例【%s】执行失败", taskId, rInstanceId);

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

            AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.SUCCEED.getV());
                // The pre-restore count is capped at the restored count, for example stats (120,
                // 100) store 100 and stats (80, 100) store 80.
                put("data_pre_restore_cnt", stats.getItem1() > stats.getItem2() ? stats.getItem2() : stats.getItem1());
                put("data_restore_cnt", stats.getItem2());
                put("description", "");
            }});

            message = String.format("数据备份任务【%s】恢复实例【%s】执行成功", taskId, rInstanceId);

            LOGGER.info(message);
            omsLogger.info(message);

            // A task that was in RESTORING goes back to PENDING only after a successful restore;
            // any other task status is left unchanged.
            List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isNotEmpty(taskList)) {
                Map<String, Object> task = new HashMap<>(taskList.get(0));
                if (TaskStatus.of(MapUtils.getIntValue(task, "status")).equals(TaskStatus.RESTORING)) {
                    AsyncTaskUtils.doUpdateBackupTask(taskId, new HashMap<String, Object>() {{
                        put("status", TaskStatus.PENDING.getV());
                    }});
                }
            }

            return new ProcessResult(true, message);
        } catch (Exception e) {
            message = String.format("数据备份任务【%s】恢复实例【%s】执行失败, 详情: %s", taskId, rInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);

            // Marking FAILED here keeps the finally block from possibly setting the task to
            // FINISHED.
            rInstanceStatus.set(InstanceStatus.FAILED);

            if (StringUtils.isNotBlank(rInstanceId)) {
                AsyncBackupRestoreUtils.doUpdateBackupRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }

            return new ProcessResult(false, message);
        } finally {
            // This block runs after every return above, but it acts only when no failure was
            // recorded, which covers both the success path and the early return with no backup
            // instances.
            if (rInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {

                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // The schedule type and configuration together with this run's start time
                        // decide whether the task has run its course; if so, it is set to
                        // FINISHED.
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
