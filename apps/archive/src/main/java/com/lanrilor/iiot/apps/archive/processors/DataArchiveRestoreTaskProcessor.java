/*
 * Restores previously archived data for one archive task as a PowerJob processor, taking the task
 * id from the job parameters. It finds the task's succeeded archive instances, deletes earlier
 * restore instances and records for the task, and creates a fresh restore instance that moves from
 * PENDING to RUNNING. For each archive instance, its records are handed to a shared executor as
 * DataArchiveRestoreSubTask runs, and a latch makes the loop wait until that instance's records
 * finish. Worker threads share two atomic counters and an atomic status, which later decide the
 * final instance state, the task's return to PENDING and the task's schedule check.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveRestoreSubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveRestoreUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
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

public class DataArchiveRestoreTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreTaskProcessor.class);

    public DataArchiveRestoreTaskProcessor() {
    }

    @Override
    public ProcessResult process(final TaskContext taskContext) throws Exception {
        final OmsLogger omsLogger = taskContext.getOmsLogger();

        LocalDateTime execStartTime = LocalDateTime.now();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();

        // This runs before the try block, so a malformed job parameter string propagates out of
        // process instead of reaching the catch that marks the instance failed.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");
        // The restore instance id is generated before any row is written, so it labels log lines
        // from step 1 onward and becomes the primary key inserted in step 2.
        String rInstanceId = IdGenerator.nextId();
        String message = null;

        // Starts as SUCCEED and only turns FAILED, from worker threads or the outer catch; the
        // finally block reads it, so the early empty-result return still counts as success there.
        AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
        try {
            //1、查询成功执行数据归档实例
            message = String.format("1、数据归档任务【%s】恢复实例【%s】查询成功执行数据归档实例信息...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Only ids are fetched, at most 10000 instances from offset 0, because each id is used
            // only to look up that instance's records.
            List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                    Filter.AND(
                            Filter.equal("task_id", taskId),
                            Filter.equal("status", InstanceStatus.SUCCEED.getV())
                    ),
                    Collections.singletonList("id"),
                    10000,
                    0,
                    ""
            );

            // Nothing to restore is a successful run; no restore instance is created, but the
            // finally block still runs its schedule check.
            if (CollectionUtils.isEmpty(aInstanceList)) {
                message = String.format("数据归档任务【%s】恢复实例【%s】查询到尚无成功执行数据归档实例", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            //2、创建新恢复实例
            message = String.format("2、数据归档任务【%s】恢复实例【%s】创建新恢复实例...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Deleting old restore instances and records first means that after this point the
            // task has only the instance created below.
            AsyncArchiveRestoreUtils.doDeleteArchiveRestoreInstance(Filter.equal("task_id", taskId), true);
            AsyncArchiveRestoreUtils.doDeleteArchiveRestoreRecord(Filter.equal("task_id", taskId), true);
            AsyncArchiveRestoreUtils.doCreateArchiveRestoreInstance(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("id", rInstanceId);
                    put("task_id", taskId);
                    put("pj_task_id", pjTaskId);
                    put("pj_instance_id", pjInstanceId);
                    put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.PENDING.getV());
                    put("data_pre_restore_cnt", 0);
                    put("data_restore_cnt", 0);
                }});
            }});

            // Reads the inserted row back with all columns so each sub-task gets the stored form;
            // if the row is not found, get(0) throws and the outer catch marks the run failed.
            List<Map<String, Object>> rInstanceList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreInstance(
                    Filter.equal("id", rInstanceId),
                    Collections.singletonList("*"),
                    1,
                    0,
                    ""
            );
            final Map<String, Object> rInstance = rInstanceList.get(0);

            //3、依据实例执行数据恢复
            message = String.format("3、数据归档任务【%s】恢复实例【%s】执行数据恢复...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                put("status", InstanceStatus.RUNNING.getV());
            }});

            // Counters are shared by every sub-task across all archive instances; their totals are
            // written only on the failure path.
            AtomicLong atomicDataPreRestoreCnt = new AtomicLong(0);
            AtomicLong atomicDataRestoreCnt = new AtomicLong(0);

            for (Map<String, Object> aInstance : aInstanceList) {
                String aInstanceId = MapUtils.getString(aInstance, "id");

                // Up to 100000 records are loaded per archive instance; each record describes one
                // source table to restore.
                List<Map<String, Object>> aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                        Filter.equal("instance_id", aInstanceId),
                        Collections.singletonList("*"),
                        100000,
                        0,
                        ""
                );
                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    // Sized to the record count so await returns only after every record of this
                    // archive instance is done. Archive instances are thus handled one after
                    // another, with records within one instance in parallel.
                    CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());
                    for (Map<String, Object> aRecord : aRecordList) {
                        // Database and table are read on the submitting thread only for log text;
                        // MapUtils returns null for a missing configuration instead of throwing.
                        Map<String, Object> srcConfigs = MapUtils.getMap(aRecord, "source_configuration");
                        String dsDatabase = MapUtils.getString(srcConfigs, "database");
                        String dsTable = MapUtils.getString(srcConfigs, "table");

                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                DataArchiveRestoreSubTask subTask = new DataArchiveRestoreSubTask(rInstance, aRecord, atomicDataPreRestoreCnt, atomicDataRestoreCnt);
                                subTask.run();

                                String msg = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】数据恢复成功", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                                LOGGER.info(msg);
                                omsLogger.info(msg);
                            } catch (Exception e1) {
                                // Any single failing record marks the whole restore failed, and
                                // other records keep running.
                                rInstanceStatus.set(InstanceStatus.FAILED);

                                // getRootCause returns null when the exception has no cause
                                Throwable rootCause = ExceptionUtils.getRootCause(e1);
                                String msg = String.format("数据归档任务【%s】恢复实例【%s】针对归档实例【%s】表【%s.%s】数据恢复失败, 详情：%s", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable, (rootCause != null ? rootCause : e1).getMessage());
                                // When several records fail, each writes its own description and
                                // the last write remains on the instance.
                                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                                    put("status", InstanceStatus.FAILED.getV());
                                    put("description", msg);
                                }});
                                LOGGER.error(msg, e1);
                                omsLogger.error(msg, e1);
                                // The return ends only this worker's lambda; the finally below
                                // still counts the latch down, so await cannot hang on a failed
                                // record.
                                return;
                            } finally {
                                countDownLatch.countDown();
                            }
                        });
                    }
                    countDownLatch.await();
                }
            }

            //4、更新恢复实例状态
            Tuple<Long, Long> stats = AsyncArchiveRestoreUtils.doSumArchiveRestoreRecordStats(rInstanceId);
            // The stats come from the summed restore records of this instance and are used only
            // when no record failed.
            LOGGER.info("数据归档任务【{}】恢复实例【{}】更新实例状态...", taskId, rInstanceId);
            // On failure the in-memory counters are stored, because records for failed tables may
            // not have been summed.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    put("data_pre_restore_cnt", atomicDataPreRestoreCnt.get());
                    put("data_restore_cnt", atomicDataRestoreCnt.get());
                }});

                message = String.format("数据归档任务【%s】恢复实例【%s】执行失败", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                    // The pre-restore count is capped at the restored count; for example item1 =
                    // 120 and item2 = 100 stores 100, while item1 = 80 and item2 = 100 stores 80.
                    put("data_pre_restore_cnt", stats.getItem1() > stats.getItem2() ? stats.getItem2() : stats.getItem1());
                    put("data_restore_cnt", stats.getItem2());
                    // Clears any description left from an earlier status update on this instance.
                    put("description", "");
                }});
            }

            message = String.format("数据归档任务【%s】恢复实例【%s】执行成功", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            //5、更新恢复任务状态
            List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(
                    Filter.equal("id", taskId),
                    Collections.singletonList("*"),
                    1,
                    0,
                    ""
            );
            // The task goes back to PENDING only if it is still RESTORING; any other status is
            // left as it is.
            if (CollectionUtils.isNotEmpty(taskList)) {
                // Copies the row into a new map before reading it, like the finally block below.
                Map<String, Object> task = new HashMap<>(taskList.get(0));

                if (TaskStatus.of(MapUtils.getIntValue(task, "status")).equals(TaskStatus.RESTORING)) {
                    AsyncTaskUtils.doUpdateArchiveTask(taskId, new HashMap<String, Object>() {{
                        put("status", TaskStatus.PENDING.getV());
                    }});
                }
            }

            return new ProcessResult(true, message);
        } catch (Exception e) {
            // Any exception from steps 1 to 5 outside the worker threads lands here, including a
            // missing restore row or an interrupted await.
            message = String.format("数据归档任务【%s】恢复实例【%s】执行失败, 详情: %s", taskId, rInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);

            // Setting FAILED here stops the finally block from running its schedule check after
            // this failure.
            rInstanceStatus.set(InstanceStatus.FAILED);

            // Only end time and status are written here; the counters and description keep
            // whatever was stored before.
            if (StringUtils.isNotBlank(rInstanceId)) {
                AsyncArchiveRestoreUtils.doUpdateArchiveRestoreInstance(rInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }

            return new ProcessResult(false, message);
        } finally {
            // Runs after every return in the try block, so the PENDING status set in step 5 can be
            // replaced with FINISHED below in the same run.
            if (rInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                //完成恢复实例存在定时任务场景下检测是否失效
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(
                        Filter.equal("id", taskId),
                        Collections.singletonList("*"),
                        1,
                        0,
                        ""
                );
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<String, Object> task = new HashMap<>(taskList.get(0));

                    if (MapUtils.isNotEmpty(task)) {
                        // Schedule type and configuration are read from the freshly fetched task
                        // row, not from anything cached during the run.
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");

                        // The check uses execStartTime, the moment this run began, not the current
                        // time after the restore finished.
                        if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                            AsyncTaskUtils.doUpdateArchiveTask(taskId, new HashMap<String, Object>() {{
                                put("status", TaskStatus.FINISHED.getV());
                            }});
                        }
                    }
                }
            }
        }
    }
}
