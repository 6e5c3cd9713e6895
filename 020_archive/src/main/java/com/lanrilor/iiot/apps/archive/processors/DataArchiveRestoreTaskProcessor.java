/*
 * Restores previously archived data for one archive task when run as a PowerJob job. It reads
 * task_id from the job parameters and looks up the task's archive instances that succeeded. It
 * records a new restore instance as PENDING, then replays each instance's archive records in
 * parallel through DataArchiveRestoreSubTask on the shared executor, handling one archive instance
 * at a time. A status shared across the worker threads decides whether the restore instance closes
 * as SUCCEED or FAILED; on success, a task in RESTORING goes back to PENDING. On every exit path
 * the task is then marked FINISHED if its schedule has expired, and the per-run Meta is flushed
 * and closed.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.DataArchiveConstants;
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

public class DataArchiveRestoreTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRestoreTaskProcessor.class);

    /**
     * Runs one restore pass and returns success only if the archived records of every succeeded
     * archive instance were replayed without an exception.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        LocalDateTime exeStartTime = LocalDateTime.now();

        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        // The job parameters are parsed as a JSON object here and again below; a missing task_id
        // key yields a null taskId, which is then used in every filter.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");

        String rInstanceId = IdGenerator.nextId();

        LocalDateTime mockCurTime = null;
        // A non-blank value must match DATE_SECOND_DTF; the parse runs before the try block, so a
        // malformed value leaves process with an exception before any restore instance is written.
        String strMockCurTime = JSON.parseObject(taskContext.getJobParams()).getString("mock_current_time");
        if (StringUtils.isNotBlank(strMockCurTime)) {
            mockCurTime = LocalDateTime.parse(strMockCurTime, DataArchiveConstants.DATE_SECOND_DTF);
        }

        LOGGER.info("数据归档任务【{}】实例【{}】数据恢复开始...", taskId, rInstanceId);
        omsLogger.info("数据归档任务【{}】实例【{}】数据恢复开始...", taskId, rInstanceId);

        Meta meta = null;
        try {
            // Each run gets its own Meta bound to the current thread's context; the outer finally
            // unbinds, flushes and closes it, but only when creation got this far.
            meta = Startup.meta.createNewMeta();
            BaseContextHandler.setMeta(meta);

            LOGGER.info("数据归档任务【{}】实例【{}】查询成功执行归档实例信息...", taskId, rInstanceId);
            omsLogger.info("数据归档任务【{}】实例【{}】查询成功执行归档实例信息...", taskId, rInstanceId);
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            // Only archive instances in SUCCEED status qualify, and only their id column is
            // fetched because it is all the record lookup below needs.
            List<Map<String, Object>> aInstanceList = aInstanceRs.search(
                    Filter.AND(
                            Filter.equal("task_id", taskId),
                            Filter.equal("status", InstanceStatus.SUCCEED.getV())
                    ),
                    Collections.singletonList("id"),
                    10000,
                    0,
                    ""
            );
            // With nothing to restore the job still reports success, no restore instance row is
            // created, and the finally block still applies the expiry check.
            if (CollectionUtils.isEmpty(aInstanceList)) {
                LOGGER.info("数据归档任务【{}】实例【{}】查询到任务尚无成功执行归档实例", taskId, rInstanceId);
                omsLogger.info("数据归档任务【{}】实例【{}】查询到任务尚无成功执行归档实例", taskId, rInstanceId);
                return new ProcessResult(true, String.format("数据归档任务【%s】实例【%s】查询到任务尚无成功执行归档实例", taskId, rInstanceId));
            }

            LOGGER.info("数据归档任务【{}】实例【{}】创建新恢复实例...", taskId, rInstanceId);
            omsLogger.info("数据归档任务【{}】实例【{}】创建新恢复实例...", taskId, rInstanceId);
            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            // The restore instance starts as PENDING with the scheduler's job and instance ids so
            // the run can be traced back to its PowerJob execution.
            rInstanceRs.create(new ArrayList<Map<String, Object>>() {{
                add(new HashMap<String, Object>() {{
                    put("id", rInstanceId);
                    put("task_id", taskId);
                    put("pj_task_id", pjTaskId);
                    put("pj_instance_id", pjInstanceId);
                    put("start_time", exeStartTime.format(DataArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.PENDING.getV());
                }});
            }});
            // The row is read back after create so each subtask receives the full stored record
            // rather than the partial map built above.
            List<Map<String, Object>> rInstanceList = rInstanceRs.search(
                    Filter.equal("id", rInstanceId),
                    Collections.singletonList("*"),
                    1, 0, ""
            );
            Map<String, Object> rInstance = rInstanceList.get(0);

            // Shared by all worker lambdas; it starts as SUCCEED and is only ever set to FAILED,
            // so a single failing record fails the whole restore.
            AtomicReference<InstanceStatus> rInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
            // Copies meta into an effectively final variable so the lambdas can capture it.
            Meta finalMeta = meta;

            RecordSet aRecordRecordSet = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_record");
            // Archive instances are handled one after another; only the records within one
            // instance run concurrently.
            for (Map<String, Object> aInstance : aInstanceList) {
                String aInstanceId = MapUtils.getString(aInstance, "id");

                List<Map<String, Object>> aRecordList = aRecordRecordSet.search(
                        Filter.equal("instance_id", aInstanceId),
                        Collections.singletonList("*"),
                        100000, 0, ""
                );

                if (CollectionUtils.isNotEmpty(aRecordList)) {
                    // The latch count equals the record count, for example 3 records give a count
                    // of 3, and each task counts down once so await returns after all 3 finish.
                    CountDownLatch countDownLatch = new CountDownLatch(aRecordList.size());
                    for (Map<String, Object> aRecord : aRecordList) {
                        // Database and table names are read on the submitting thread and serve
                        // only for the log messages.
                        Map<String, Object> sourceConfigs = MapUtils.getMap(aRecord, "source_configuration");
                        String dsDatabase = MapUtils.getString(sourceConfigs, "database");
                        String dsTable = MapUtils.getString(sourceConfigs, "table");

                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                DataArchiveRestoreSubTask dataRestoreSubTask = new DataArchiveRestoreSubTask(finalMeta, rInstance, aRecord);
                                dataRestoreSubTask.run();
                                LOGGER.info("数据归档任务【{}】实例【{}】针对归档实例【{}】表【{}.{}】数据恢复成功", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                                omsLogger.info("数据归档任务【{}】实例【{}】针对归档实例【{}】表【{}.{}】数据恢复成功", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable);
                            } catch (Exception e1) {
                                // Failure is recorded rather than rethrown, so the other records
                                // of this instance keep running.
                                rInstanceStatus.set(InstanceStatus.FAILED);
                                LOGGER.error("数据归档任务【{}】实例【{}】针对归档实例【{}】表【{}.{}】数据恢复失败，详情:\n", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable, e1);
                                omsLogger.error("数据归档任务【{}】实例【{}】针对归档实例【{}】表【{}.{}】数据恢复失败，详情:\n", taskId, rInstanceId, aInstanceId, dsDatabase, dsTable, e1);
                            } finally {
                                // Counting down in finally means a throwing subtask cannot leave
                                // await blocked.
                                countDownLatch.countDown();
                            }
                        });
                    }
                    // Blocks this processor thread until every record of the current archive
                    // instance is done; an interrupt while waiting goes to the catch block below.
                    countDownLatch.await();
                }
            }

            // Safe to read without further synchronization here, since await has already returned
            // for every submitted task.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            } else {
                rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                }});

                RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
                List<Map<String, Object>> taskList = taskRs.search(
                        Filter.equal("id", taskId),
                        Collections.singletonList("*"),
                        1, 0, ""
                );
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    // Only a task currently in RESTORING is moved back to PENDING, and only after
                    // a fully successful restore; any other status is left as it is.
                    if (TaskStatus.of(MapUtils.getIntValue(task, "status")).equals(TaskStatus.RESTORING)) {
                        // The change goes through the model's updateTask method instead of a
                        // direct field update.
                        taskRs.browse(taskId).call("updateTask", new Object[]{
                                new HashMap<String, Object>() {{
                                    put("status", TaskStatus.PENDING.getV());
                                }}
                        });
                    }
                }
            }

            LOGGER.info("数据归档任务【{}】实例【{}】数据恢复结束...", taskId, rInstanceId);
            omsLogger.info("数据归档任务【{}】实例【{}】数据恢复结束...", taskId, rInstanceId);

            // A run that hit record failures but threw no exception still returns false.
            if (rInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                return new ProcessResult(false, String.format("数据归档任务【%s】实例【%s】数据恢复失败", taskId, rInstanceId));
            }

            return new ProcessResult(true, String.format("数据归档任务【%s】实例【%s】数据恢复成功", taskId, rInstanceId));
        } catch (Exception e) {
            // Any exception from the steps above, including from the latch wait, lands here and
            // closes the restore instance as FAILED with an end time.
            LOGGER.info("数据归档任务【{}】实例【{}】数据恢复发生异常, 详情:\n", taskId, rInstanceId, e);
            omsLogger.info("数据归档任务【{}】实例【{}】数据恢复发生异常, 详情:\n", taskId, rInstanceId, e);

            RecordSet rInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_restore_instance");
            rInstanceRs.browse(rInstanceId).update(new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(DataArchiveConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.FAILED.getV());
            }});

            // The exception message is passed back in the result so it shows up in the scheduler.
            return new ProcessResult(false, String.format("数据归档任务【%s】实例【%s】数据恢复发生异常, 详情: %s", taskId, rInstanceId, e.getMessage()));
        } finally {
            // 任务调度已过期时将任务标记为已完成
            try {
            // Runs on every exit path, including the early return and the exception path, and
            // comes after any PENDING reset above, so an expired schedule ends with the task
            // FINISHED.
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
                    // CommonUtils.checkTaskOutOfDate alone decides expiry, based on the task's
                    // schedule type and schedule configuration.
                    if (CommonUtils.checkTaskOutOfDate(scheduleType, scheduleConfigs)) {
                        taskRs.browse(taskId).call("updateTask", new Object[]{
                                new HashMap<String, Object>() {{
                                    put("status", TaskStatus.FINISHED.getV());
                                }}
                        });
                    }
                }
            }

            } finally {
            // The inner finally makes sure the context is unbound and the Meta is flushed and
            // closed even if the expiry check throws.
            if (!Objects.isNull(meta)) {
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
            }
        }
    }
}
