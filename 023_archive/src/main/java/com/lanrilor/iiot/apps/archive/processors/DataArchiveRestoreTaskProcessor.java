/*
 * Runs a scheduled job that restores a data-archive task's archived data from every archive
 * instance that finished successfully. It first records a new restore instance as PENDING, then
 * walks each archive instance in turn and runs one restore sub-task per archive record on the
 * shared executor. All sub-tasks share one Meta and one status holder. After the run, the restore
 * instance gets an end time and a final status, and a successful restore moves a RESTORING task
 * back to PENDING. On every exit the task is checked against its schedule and marked FINISHED when
 * out of date, and the Meta is flushed and closed.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.models.Startup;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveRestoreSubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

public class DataArchiveRestoreTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreTaskProcessor.class);

    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        LocalDateTime exeStartTime = LocalDateTime.now();

        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        // The task id is read from the job's JSON parameters before the try block, so a failure
        // here leaves the method before any Meta is created or any record is written.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");

        // The restore instance id is generated up front so every log line, including the early
        // return, can name it even when no instance record is ever created.
        String rInstanceId = IdGenerator.nextId();
        String message = null;
        Meta meta = null;
        try {
            // A fresh Meta is bound to the current thread's context; the finally block removes it,
            // flushes it and closes it.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);

            message = String.format("1、数据归档任务【%s】数据恢复实例【%s】查询成功执行数据归档实例信息...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            // Only archive instances of this task with SUCCEED status count as restore sources;
            // just their ids are fetched, at most 10000 rows from offset 0.
            List<Map<String, Object>> aInstanceList = aInstanceRs.search(
                    Filter.AND(
                            Filter.equal("task_id", taskId),
                            Filter.equal("status", InstanceStatus.SUCCEED.getV())
                    ),
                    Collections.singletonList("id"),
                    10000, 0, ""
            );
            // With nothing to restore the job reports success without creating a restore instance,
            // but the finally block still runs its schedule check and Meta cleanup.
            if (CollectionUtils.isEmpty(aInstanceList)) {
                message = String.format("数据归档任务【%s】数据恢复实例【%s】查询到尚无成功执行数据归档实例", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            message = String.format("2、数据归档任务【%s】数据恢复实例【%s】创建新数据恢复实例...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            // The restore instance starts as PENDING with the job's start time, linked to both the
            // archive task and the scheduler's job and instance ids.
            rInstanceRs.create(
                    new ArrayList<Map<String, Object>>(){
                        {
                            add(new HashMap<String, Object>(){
                                {
                                    put("id", rInstanceId);
                                    put("task_id", taskId);
                                    put("pj_task_id", pjTaskId);
                                    put("pj_instance_id", pjInstanceId);
                                    put("start_time", exeStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                                    put("status", InstanceStatus.PENDING.getV());
                                }
                            });
                        }
                    }
            );
            // The stored row is read back in full so every sub-task receives the record as
            // persisted, not the map used to create it.
            List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                    Filter.equal("id", rInstanceId),
                    Collections.singletonList("*"),
                    1, 0, ""
            );
            Map<String, Object> rInstance = rInstanceList.get(0);

            message = String.format("3、数据归档任务【%s】数据恢复实例【%s】执行数据恢复...", taskId, rInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Shared across worker threads: it starts as SUCCEED, and any failing sub-task sets it
            // to FAILED; nothing sets it back, so one failure makes the whole restore fail.
            AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
            // The lambda needs an effectively final reference, and meta itself is reassigned
            // inside the try.
            Meta finalMeta = meta;

            RecordSet aRecordRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            // Archive instances are handled one after another; only the records inside one
            // instance run in parallel.
            for (Map<String, Object> aInstance : aInstanceList) {
                String aInstanceId = MapUtils.getString(aInstance, "id");

                // Up to 100000 archive records are loaded per archive instance, with every column,
                // since each sub-task needs the full record.
                List<Map<String, Object>> aRecordList = aRecordRs.search(
                        Filter.equal("instance_id", aInstanceId),
                        Collections.singletonList("*"),
                        100000, 0, ""
                );

                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    // The latch count equals the number of records, for example 3 records give a
                    // count of 3, and each task counts down once.
                    CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());
                    for (Map<String, Object> aRecord : aRecordList) {
                        // The source database and table are read only to label this record's
                        // success or failure messages.
                        Map<String, Object> srcConfigs = MapUtils.getMap(aRecord, "source_configuration");
                        String dsDatabase = MapUtils.getString(srcConfigs, "database");
                        String dsTable = MapUtils.getString(srcConfigs, "table");

                        TaskExecutorService.getExecutorService().execute(
                                () -> {
                                    try {
                                        // Every sub-task gets the same Meta and restore-instance
                                        // map, plus its own archive record.
                                        DataArchiveRestoreSubTask dataRestoreSubTask
                                                = new DataArchiveRestoreSubTask(
                                                        finalMeta, rInstance, aRecord
                                        );
                                        dataRestoreSubTask.run();

                                        String msg = String.format("数据归档任务【%s】数据恢复实例【%s】针对数据归档实例【%s】表【%s.%s】数据恢复成功", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                                        LOGGER.info(msg);
                                        omsLogger.info(msg);
                                    } catch (Exception e1) {
                                        // The exception is logged and recorded in the shared
                                        // status instead of being rethrown, so the other sub-tasks
                                        // keep running.
                                        rInstanceStatus.set(InstanceStatus.FAILED);

                                        String msg = String.format("数据归档任务【%s】数据恢复实例【%s】针对数据归档实例【%s】表【%s.%s】数据恢复失败", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                                        LOGGER.error(msg, e1);
                                        omsLogger.error(msg, e1);
                                    } finally {
                                        // Counting down in finally means the await below is
                                        // released even when a sub-task throws.
                                        countDownLatch.countDown();
                                    }
                                }
                        );
                    }
                    // Blocks until all of this instance's records are done before the next archive
                    // instance starts; an interrupt here falls through to the catch block.
                    countDownLatch.await();
                }
            }
            // The restore instance's end time and final status are written once, after every
            // archive instance has been processed.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                // 任务未执行成功, 回写数据恢复实例状态
                rInstanceRs.browse(rInstanceId).update(
                        new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", InstanceStatus.FAILED.getV());
                            }
                        }
                );
            } else {
                // 任务执行成, 回写数据恢复实例状态
                rInstanceRs.browse(rInstanceId).update(
                        new HashMap<String, Object>() {
                            {
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", InstanceStatus.SUCCEED.getV());
                            }
                        }
                );

                // The task is reloaded by id; it is changed only if it still exists and is
                // RESTORING.
                RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
                List<Map<String, Object>> taskList = taskRs.search(
                        Filter.equal("id", taskId),
                        Collections.singletonList("*"),
                        1, 0, ""
                );
                if (CollectionUtils.isNotEmpty(taskList)) {
                    // A copy of the returned row is used for the status check.
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (TaskStatus.of(MapUtils.getIntValue(task, "status")).equals(TaskStatus.RESTORING)) {
                        // 任务分离待数据恢复状态, 回写数据归档任务状态
                        taskRs.browse(taskId).call(
                                "updateTask",
                                new Object[] {
                                        new HashMap<String, Object>() {
                                            {
                                                put("status", TaskStatus.PENDING.getV());
                                            }
                                        }
                                }
                        );
                    }
                }
            }
            // The result reported to the scheduler matches the status just written to the restore
            // instance.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                message = String.format("数据归档任务【%s】数据恢复实例【%s】执行失败", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                message = String.format("数据归档任务【%s】数据恢复实例【%s】执行成功", taskId, rInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }
        } catch (Exception e) {
            // Any exception from the steps above, including an interrupted wait, ends here and
            // reports failure to the scheduler.
            message = String.format("数据归档任务【%s】数据恢复实例【%s】数据恢复发生异常, 详情: %s", taskId, rInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);

            // 任务未执行成功, 回写数据恢复实例状态
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            // The restore instance is marked FAILED with the current time as its end time.
            rInstanceRs.browse(rInstanceId).update(
                    new HashMap<String, Object>() {
                        {
                            put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                            put("status", InstanceStatus.FAILED.getV());
                        }
                    }
            );

            return new ProcessResult(false, message);
        } finally {
            // Runs on every exit path, including the early return and the catch block, and reloads
            // the task to check whether its schedule has ended.
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            List<Map<String, Object>> taskList = taskRs.search(
                    Filter.equal("id", taskId),
                    Collections.singletonList("*"),
                    1, 0, ""
            );
            if (CollectionUtils.isNotEmpty(taskList)) {
                Map<String, Object> task = new HashMap<>(taskList.get(0));
                if (MapUtils.isNotEmpty(task)) {
                    ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                    Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                    // When the task's schedule type and configuration are judged out of date, the
                    // task is set to FINISHED through updateTask, after any PENDING change made
                    // above.
                    if (CommonUtils.checkTaskOutOfDate(scheduleType, scheduleConfigs)) {
                        // 任务符合执行结束条件, 回写数据归档任务状态
                        taskRs.browse(taskId).call(
                                "updateTask",
                                new Object[] {
                                        new HashMap<String, Object>() {
                                            {
                                                put("status", TaskStatus.FINISHED.getV());
                                            }
                                        }
                                }
                        );
                    }
                }
            }
            // Cleanup happens only when the Meta was created: the thread's context entry is
            // removed, then pending changes are flushed before the Meta is closed.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }
}
