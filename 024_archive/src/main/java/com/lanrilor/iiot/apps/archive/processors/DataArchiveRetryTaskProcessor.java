/*
 * Compensates for archive instances that went wrong, as a PowerJob processor, in three stages.
 * First it force-fails instances stuck in pending, running or retrying for 1440 minutes or more
 * and stops and cancels their PowerJob instances. Then it picks one random FAILED instance, marks
 * it RETRYING, finds or creates an archive record for every table of every business datasource,
 * and runs a DataArchiveRetrySubTask per table on a shared executor. The worker threads share a
 * status reference and two counters with this thread, which reads them after each datasource's
 * latch releases. Finally it writes the instance outcome, prunes empty records on success, and may
 * mark the owning task FINISHED.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.common.Tuple;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveRetrySubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.BusinessDataDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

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
 * <p> 【数据归档异常实例补偿机制】任务 Processor 实现
 *
 */
public class DataArchiveRetryTaskProcessor implements BasicProcessor {


    /**
     * Each message is written both here and to the PowerJob OmsLogger, so it shows in local logs
     * and in the job's online log.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);



    /**
     * Returns a failed result when any table's sub-task fails or an exception escapes. It returns
     * success when nothing is FAILED or every table archives.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        final OmsLogger omsLogger = taskContext.getOmsLogger();
        // Captured once: it becomes the retried instance's new start_time and is passed to the
        // out-of-date check in the finally block.
        final LocalDateTime execStartTime = LocalDateTime.now();

        // These PowerJob ids of the current run are written into newly created records, so those
        // records point at this retry run.
        final Long pjTaskId = taskContext.getJobId();
        final Long pjInstanceId = taskContext.getInstanceId();

        // Declared outside the try so the catch and finally blocks can read them. They stay null
        // when no failed instance is picked, which makes both blocks skip their instance and task
        // updates.
        String taskId = null;
        String aInstanceId = null;

        String message = null;
        // Starts as SUCCEED and only becomes FAILED in a worker's catch or the outer catch. It is
        // an AtomicReference because executor threads set it.
        AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
        try {

            message = "1、数据归档异常实例补偿机制任务处理执行超时数据归档实例...";
            LOGGER.info(message);
            omsLogger.info(message);
            // Matches instances whose start_time is at or before now minus 1440 minutes. For a run
            // at 10:00, one started 09:30 the previous day qualifies, but one started 10:30 does
            // not. Returns only id and pj_instance_id, at most 10000 rows from offset 0, ordered
            // by create_date.
            List<Map<String, Object>> aInstanceTimeOutList = AsyncArchiveUtils.doSearchArchiveInstance(
                    Filter.AND(new Filter[]{
                            Filter.OR(new Filter[]{
                                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                    Filter.equal("status", InstanceStatus.RETRYING.getV())
                            }),
                            Filter.lessOrEqual("start_time", LocalDateTime.now().minusMinutes(1440L).format(ArchiveConstants.DATE_SECOND_DTF))
                    }), Arrays.asList("id", "pj_instance_id"), 10000, 0, "create_date");
            if (CollectionUtils.isNotEmpty(aInstanceTimeOutList)) {
                PowerJobClient powerJobClient = PowerJobUtils.getClient();
                // With no client, stale instances are left untouched for this run and stay
                // eligible next time.
                if (!Objects.isNull(powerJobClient)) {
                    for (Map<String, Object> aInstanceTimeOut : aInstanceTimeOutList) {
                        final String aInstanceTimeOutId = MapUtils.getString(aInstanceTimeOut, "id");
                        // The try is per instance, so one failing update or PowerJob call does not
                        // stop the rest of the loop.
                        try {
                            // The database is set to FAILED before the PowerJob calls, so the
                            // instance stays failed even if stop or cancel throws. It can then be
                            // picked up by stage two of this same run.
                            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceTimeOutId, new HashMap<String, Object>() {{
                                put("status", InstanceStatus.FAILED.getV());
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("description", String.format("实例执行时间超出最大预设阈值【%s】分钟，强制失败", 1440));
                            }});
                            // The same pj_instance_id is first stopped, then cancelled.
                            powerJobClient.stopInstance(MapUtils.getLong(aInstanceTimeOut, "pj_instance_id"));
                            powerJobClient.cancelInstance(MapUtils.getLong(aInstanceTimeOut, "pj_instance_id"));
                            message = String.format("数据归档异常实例补偿机制任务处理执行超时数据归档实例【%s】成功", aInstanceTimeOutId);
                            LOGGER.info(message);
                            omsLogger.info(message);
                        } catch (Exception e) {
                            message = String.format("数据归档异常实例补偿机制任务处理执行超时数据归档实例【%s】失败", aInstanceTimeOutId);
                            LOGGER.error(message, e);
                            omsLogger.error(message, e);
                        }
                    }
                }
            }

            message = "2、数据归档异常实例补偿机制任务查询【失败】状态数据归档实例信息...";
            LOGGER.info(message);
            omsLogger.info(message);
            // All columns are fetched because the record-creation step later copies the source and
            // target settings from the chosen row.
            List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                    Filter.equal("status", InstanceStatus.FAILED.getV()), Collections.singletonList("*"), 10000, 0, "");
            if (CollectionUtils.isEmpty(aInstanceList)) {
                message = "数据归档异常实例补偿机制任务没有查找到【失败】状态的数据归档实例";
                LOGGER.info(message);
                omsLogger.info(message);
                // The finally block still runs, but with taskId null it does nothing.
                return new ProcessResult(true, message);
            }
            // Only one failed instance is retried per run, chosen uniformly at random among the up
            // to 10000 rows returned.
            Random random = new Random();
            Map<String, Object> aInstance = aInstanceList.get(random.nextInt(aInstanceList.size()));
            taskId = MapUtils.getString(aInstance, "task_id");
            aInstanceId = MapUtils.getString(aInstance, "id");

            message = String.format("3、数据归档异常实例补偿机制任务执行数据归档任务【%s】归档实例【%s】重试...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Clears end_time and marks the instance RETRYING. If this run dies before the end,
            // the instance stays RETRYING and stage one of a later run force-fails it after 1440
            // minutes.
            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {{
                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                put("end_time", null);
                put("status", InstanceStatus.RETRYING.getV());
                put("description", "实例重试执行中...");
            }});

            // Seeded with the instance's stored counts, so sub-tasks add onto earlier totals. The
            // same two counters are shared by every table of every datasource.
            AtomicLong atomicDataPreArchiveCnt = new AtomicLong(MapUtils.getLongValue(aInstance, "data_pre_archive_cnt"));
            AtomicLong atomicDataArchiveCnt = new AtomicLong(MapUtils.getLongValue(aInstance, "data_archive_cnt"));
            IDatasourceUtils datasourceUtils = new BusinessDataDatasourceUtils(taskId);
            List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();
            for (Map<String, Object> datasource : datasourceList) {
                final String dsUrl = MapUtils.getString(datasource, "url");
                final String dsUser = MapUtils.getString(datasource, "user");
                final String dsPassword = MapUtils.getString(datasource, "password");
                final String dsDatabase = MapUtils.getString(datasource, "database");
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                // One latch per datasource, sized to its table count. Every table path must count
                // down exactly once: the SUCCEED skip does it directly, submitted tasks do it in
                // finally. Otherwise await never returns. A null tables list throws here and lands
                // in the outer catch.
                CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                for (Tuple<String, String> table : tables) {
                    final String dsStable = table.getItem1();
                    final String dsTable = table.getItem2();

                    LocalDateTime now = LocalDateTime.now();
                    Map<String, Object> aRecord = null;
                    // Looks for this instance's existing record for the same database, stable and
                    // table, at most one row.
                    List<Map<String, Object>> aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                            Filter.AND(new Filter[]{
                                    Filter.equal("instance_id", aInstanceId),
                                    Filter.equal("source_database", dsDatabase),
                                    Filter.equal("source_stable", dsStable),
                                    Filter.equal("source_table", dsTable)
                            }), Collections.singletonList("*"), 1, 0, "");
                    if (CollectionUtils.isNotEmpty(aRecordList)) {
                        aRecord = aRecordList.get(0);
                        int aRecordStatusValue = MapUtils.getIntValue(aRecord, "status");
                        // Tables whose record already succeeded are skipped, so the retry only
                        // redoes tables that failed or never finished.
                        if (ArchiveRecordStatus.of(aRecordStatusValue).equals(ArchiveRecordStatus.SUCCEED)) {
                            countDownLatch.countDown();
                            continue;
                        }
                        String aRecordId = MapUtils.getString(aRecord, "id");
                        // Only start_time is reset on an existing record. Its status and counts
                        // are left as they are for the sub-task.
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>() {{
                            put("start_time", now.format(ArchiveConstants.DATE_SECOND_DTF));
                        }});
                    } else {
                        // Final copies are needed because taskId and aInstanceId are reassigned
                        // earlier and so cannot be captured by the anonymous classes.
                        final String finalTaskId = taskId;
                        final String finalAInstanceId = aInstanceId;
                        // A new record combines this datasource's connection details with the
                        // instance's source and target types and configurations. It starts PENDING
                        // with all three counts at zero.
                        final String aRecordId = IdGenerator.nextId();
                        AsyncArchiveUtils.doCreateArchiveRecord(new ArrayList<Map<String, Object>>() {{
                            add(new HashMap<String, Object>() {{
                                put("id", aRecordId);
                                put("pj_task_id", pjTaskId);
                                put("pj_instance_id", pjInstanceId);
                                put("task_id", finalTaskId);
                                put("instance_id", finalAInstanceId);
                                put("source_database", dsDatabase);
                                put("source_stable", dsStable);
                                put("source_table", dsTable);
                                put("source_type", MapUtils.getIntValue(aInstance, "source_type"));
                                put("source_configuration", new HashMap<String, Object>(){{
                                    put("url", dsUrl);
                                    put("user", dsUser);
                                    put("password", dsPassword);
                                    put("database", dsDatabase);
                                    put("stable", dsStable);
                                    put("table", dsTable);
                                }});
                                put("source_strategy_type", MapUtils.getIntValue(aInstance, "source_strategy_type"));
                                put("source_strategy_configuration", MapUtils.getMap(aInstance, "source_strategy_configuration"));
                                put("target_type", MapUtils.getIntValue(aInstance, "target_type"));
                                put("target_configuration", MapUtils.getMap(aInstance, "target_configuration"));
                                put("target_strategy_type", MapUtils.getIntValue(aInstance, "target_strategy_type"));
                                put("target_strategy_configuration", MapUtils.getMap(aInstance, "target_strategy_configuration"));

                                put("start_time", now.format(ArchiveConstants.DATE_SECOND_DTF));
                                put("status", ArchiveRecordStatus.PENDING.getV());
                                put("data_pre_archive_cnt", 0);
                                put("data_archive_cnt", 0);
                                put("data_delete_cnt", 0);
                            }});
                        }});
                        // Re-queried so aRecord holds the stored row rather than the map just
                        // built. An empty result makes get(0) throw, which the outer catch turns
                        // into a failed instance.
                        aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                                Filter.AND(new Filter[]{
                                        Filter.equal("instance_id", aInstanceId),
                                        Filter.equal("source_database", dsDatabase),
                                        Filter.equal("source_stable", dsStable),
                                        Filter.equal("source_table", dsTable)
                                }), Collections.singletonList("*"), 1, 0, "");
                        aRecord = aRecordList.get(0);
                    }

                    final Map<String, Object> finalARecord = aRecord;
                    final String finalTaskId = taskId;
                    final String finalAInstanceId = aInstanceId;
                    // Sub-tasks for the tables of one datasource run in parallel on the shared
                    // executor pool and add their counts to the shared atomics.
                    TaskExecutorService.getExecutorService().execute(() -> {
                        try {
                            DataArchiveRetrySubTask subTask = new DataArchiveRetrySubTask(finalARecord, atomicDataPreArchiveCnt, atomicDataArchiveCnt);
                            subTask.run();
                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档成功", finalTaskId, finalAInstanceId, dsDatabase, dsTable);
                            LOGGER.info(msg);
                            omsLogger.info(msg);
                        } catch (Exception e) {
                            // One table's failure marks the whole run FAILED and immediately
                            // writes FAILED and the message to the instance, while the other
                            // tables keep running.
                            aInstanceStatus.set(InstanceStatus.FAILED);
                            // getRootCause returns null when the exception has no cause
                            Throwable rootCause = ExceptionUtils.getRootCause(e);
                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s",
                                    finalTaskId, finalAInstanceId, dsDatabase, dsTable, (rootCause != null ? rootCause : e).getMessage());
                            AsyncArchiveUtils.doUpdateArchiveInstance(finalAInstanceId, new HashMap<String, Object>(){{
                                put("status", InstanceStatus.FAILED.getV());
                                put("description", msg);
                            }});
                            LOGGER.error(msg, e);
                            omsLogger.error(msg, e);
                        } finally {
                            // Counting down in finally keeps the latch consistent whether the
                            // sub-task succeeded or threw.
                            countDownLatch.countDown();
                        }
                    });
                }
                // Datasources are handled one after another; the next starts only when every table
                // of this one has finished. An interrupt here goes to the outer catch.
                countDownLatch.await();
            }

            // Sums the archive records of this instance; only the second item is used, and only on
            // the success path.
            com.lanrilor.snest.engine.utils.Tuple<Long, Long> stats = AsyncArchiveUtils.doSumArchiveRecordStats(aInstanceId);
            if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>(){{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    // The pre-archive count is never written below the archive count. For example,
                    // counters of 80 and 100 store 100 for both.
                    put("data_pre_archive_cnt", Math.max(atomicDataPreArchiveCnt.get(), atomicDataArchiveCnt.get()));
                    put("data_archive_cnt", atomicDataArchiveCnt.get());
                }});
                message = String.format("数据归档任务【%s】归档实例【%s】执行失败", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>(){{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                    // On success both counts come from the summed record stats rather than the
                    // in-memory counters, and the description is cleared.
                    put("data_pre_archive_cnt", stats.getItem2());
                    put("data_archive_cnt", stats.getItem2());
                    put("description", "");
                }});
                // 【数据删除】
                AsyncArchiveUtils.doDeleteArchiveRecord(Filter.AND(new Filter[]{
                        Filter.equal("instance_id", aInstanceId),
                        Filter.lessOrEqual("data_archive_cnt", 0)
                }), true);
                message = String.format("数据归档任务【%s】归档实例【%s】执行成功", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }
        } catch (Exception e) {
            message = String.format("数据归档异常实例补偿机制任务执行失败，详情: %s", e.getMessage());
            LOGGER.error(message, e);
            omsLogger.error(message, e);
            // Setting FAILED here stops the finally block from touching the task.
            aInstanceStatus.set(InstanceStatus.FAILED);
            // The instance is only updated if one was already picked; failures in stage one or two
            // leave every instance as it was.
            if (StringUtils.isNotBlank(aInstanceId)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>(){{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
            return new ProcessResult(false, message);
        } finally {
            //【额外步骤】，最后根据【数据归档实例是否成功】来判断【数据归档任务】是否修改为非执行中状态（如果【数据归档实例】不是成功，还不能确定【数据归档任务】已完成）
            if (aInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(
                        Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    // Works on a copy of the first row returned.
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // The task is marked FINISHED only when CommonUtils.checkTaskOutOfDate
                        // reports true for this run's start time and the task's schedule type and
                        // configuration. Otherwise its status is left unchanged.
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
