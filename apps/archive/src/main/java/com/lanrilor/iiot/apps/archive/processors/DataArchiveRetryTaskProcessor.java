/*
 * Runs as a PowerJob processor that repairs abnormal archive instances in two phases. First it
 * forces every instance stuck in PENDING, RUNNING or RETRYING past the timeout into FAILED and
 * stops and cancels its PowerJob instance. Then it picks one FAILED instance at random and marks
 * it RETRYING. For each table of each datasource it reuses or creates an archive record and runs a
 * DataArchiveRetrySubTask on the shared executor. Sub tasks share two counters and one status
 * reference, which decide the instance's final state, and a successful retry may then close the
 * owning task.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveDimension;
import com.lanrilor.iiot.apps.archive.common.ArchiveRecordStatus;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveRetrySubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.DatasourceUtilFactory;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.PowerJobUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;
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
import java.util.concurrent.ConcurrentHashMap;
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
 * @description：数据归档异常实例补偿机制任务
 */
public class DataArchiveRetryTaskProcessor implements BasicProcessor {

    private final static Logger LOGGER = LoggerFactory.getLogger(DataArchiveRetryTaskProcessor.class);

    /**
     * Cache from "database.stable" (for example "db1.meters") to the primary key field that
     * TDengineUtils reports. It is static, so it lives across runs in the same JVM, and this class
     * never removes entries.
     */
    private final static ConcurrentHashMap<String, String> STABLE_2_PK_FIELD_MAP = new ConcurrentHashMap<>();

    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        // Taken once and reused as the retried instance's start_time and as the reference time for
        // the schedule check in the finally block.
        LocalDateTime execStartTime = LocalDateTime.now();

        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        String taskId = null;
        String aInstanceId = null;
        String message = null;
        // An AtomicReference because executor threads set it to FAILED from inside the lambda. It
        // starts as SUCCEED, and the finally block reads it to decide whether to close the task.
        AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
        try {
            message = "1、数据归档异常实例补偿机制任务处理执行超时数据归档实例...";
            LOGGER.info(message);
            omsLogger.info(message);
            // Matches instances whose status is PENDING, RUNNING or RETRYING and whose start_time
            // is at or before now minus TASK_TIMEOUT_MINUTES. For example, with a 60-minute
            // timeout at 12:00, anything started at 11:00 or earlier is selected. At most 10000
            // rows are returned, ordered by create_date, and only id and pj_instance_id are read.
            List<Map<String, Object>> aInstanceTimeOutList = AsyncArchiveUtils.doSearchArchiveInstance(
                    Filter.AND(
                            Filter.OR(
                                    Filter.equal("status", InstanceStatus.PENDING.getV()),
                                    Filter.equal("status", InstanceStatus.RUNNING.getV()),
                                    Filter.equal("status", InstanceStatus.RETRYING.getV())
                            ),
                            Filter.lessOrEqual("start_time", LocalDateTime.now().minusMinutes(ArchiveConstants.TASK_TIMEOUT_MINUTES).format(ArchiveConstants.DATE_SECOND_DTF))
                    ),
                    Arrays.asList("id", "pj_instance_id"),
                    10000, 0, "create_date");
            if (CollectionUtils.isNotEmpty(aInstanceTimeOutList)) {
                PowerJobClient powerJobClient = PowerJobUtils.getClientAsync();
                // With no client, none of the timed-out instances are touched in this run, not
                // even their status.
                if (!Objects.isNull(powerJobClient)) {
                    for (Map<String, Object> aInstanceTimeOut : aInstanceTimeOutList) {
                        String aInstanceTimeOutId = MapUtils.getString(aInstanceTimeOut, "id");
                        // Each instance has its own try, so one failing update or stop does not
                        // block the others or the retry phase.
                        try {
                            // The status is written before PowerJob is contacted. If stopInstance
                            // throws, the instance stays FAILED and cancelInstance is skipped.
                            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceTimeOutId, new HashMap<String, Object>() {{
                                put("status", InstanceStatus.FAILED.getV());
                                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                                put("description", String.format("实例执行时间超出最大预设阈值【%s】分钟，强制失败", ArchiveConstants.TASK_TIMEOUT_MINUTES));
                            }});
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
            // Instances that phase 1 has just forced to FAILED match this query too, so one of
            // them may be retried in the same run.
            List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(Filter.equal("status", InstanceStatus.FAILED.getV()),
                    Collections.singletonList("*"), 10000, 0, "");
            if (CollectionUtils.isEmpty(aInstanceList)) {
                message = "数据归档异常实例补偿机制任务没有查找到【失败】状态的数据归档实例";
                LOGGER.info(message);
                omsLogger.info(message);
                // The finally block still runs here, but taskId is null, so the task check is
                // skipped.
                return new ProcessResult(true, message);
            }

            // 从集合中随机取一个
            Random random = new Random();
            // Only one instance is retried per run. nextInt(size) yields 0 to size-1, so with 3
            // failed instances the index is 0, 1 or 2.
            Map<String, Object> aInstance = aInstanceList.get(random.nextInt(aInstanceList.size()));
            taskId = MapUtils.getString(aInstance, "task_id");
            aInstanceId = MapUtils.getString(aInstance, "id");
            message = String.format("3、数据归档异常实例补偿机制任务执行数据归档任务【%s】归档实例【%s】重试...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // Clearing end_time and setting start_time to execStartTime puts the instance back
            // under the phase 1 timeout rule if this retry hangs.
            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {{
                put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                put("end_time", null);
                put("status", InstanceStatus.RETRYING.getV());
                put("description", "实例重试执行中...");
            }});

            // Both counters are seeded from the instance's stored counts, so sub tasks add to
            // earlier progress. They are shared across every table of every datasource.
            AtomicLong atomicDataPreArchiveCnt = new AtomicLong(MapUtils.getLongValue(aInstance, "data_pre_archive_cnt"));
            AtomicLong atomicDataArchiveCnt = new AtomicLong(MapUtils.getLongValue(aInstance, "data_archive_cnt"));

            // 数据源配置检查
            ArchiveDimension archiveDim = ArchiveDimension.of(MapUtils.getIntValue(aInstance, "archive_dimension", ArchiveDimension.DIM_BUSINESS_DATA.getV()));
            // The dimension defaults to business data when the instance has no archive_dimension
            // value. The factory then supplies the datasource list for that dimension and task.
            IDatasourceUtils datasourceUtils = DatasourceUtilFactory.create(archiveDim, taskId);
            List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();

            for (Map<String, Object> datasource : datasourceList) {
                String dsUrl = MapUtils.getString(datasource, "url");
                String dsUser = MapUtils.getString(datasource, "user");
                String dsPassword = MapUtils.getString(datasource, "password");
                String dsDatabase = MapUtils.getString(datasource, "database");
                // Each tuple holds the super table in item1 and the child table in item2.
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                // A datasource with no tables creates no latch and is skipped.
                if (CollectionUtils.isEmpty(tables)) {
                    continue;
                }

                // Counted down once per table, either directly when the record already succeeded
                // or in the worker's finally block.
                CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                for (Tuple<String, String> table : tables) {
                    String dsStable = table.getItem1();
                    String dsTable = table.getItem2();
                    String key = String.format("%s.%s", dsDatabase, dsStable);
                    // The check and the put are separate steps, so concurrent runs may both query
                    // the same key; the later put overwrites the earlier one.
                    if (!STABLE_2_PK_FIELD_MAP.containsKey(key)) {
                        String pk = TDengineUtils.getPrimaryKeyField(dsUrl, dsUser, dsPassword, dsDatabase, dsStable);
                        STABLE_2_PK_FIELD_MAP.put(key, pk);
                    }
                    String stablePKField = STABLE_2_PK_FIELD_MAP.get(key);
                    // Used as the record's start_time for this attempt.
                    LocalDateTime now = LocalDateTime.now();

                    Map<String, Object> aRecord = null;
                    // Looks for the record that an earlier attempt left for this exact instance,
                    // database, super table and table.
                    List<Map<String, Object>> aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                            Filter.AND(
                                    Filter.equal("instance_id", aInstanceId),
                                    Filter.equal("source_database", dsDatabase),
                                    Filter.equal("source_stable", dsStable),
                                    Filter.equal("source_table", dsTable)
                            ),
                            Collections.singletonList("*"),
                            1, 0, "");

                    if (CollectionUtils.isNotEmpty(aRecordList)) {
                        aRecord = aRecordList.get(0);
                        int aRecordStatusValue = MapUtils.getIntValue(aRecord, "status");
                        // A table that already succeeded is not archived again. The latch is
                        // counted down here because no task is submitted for it.
                        if (ArchiveRecordStatus.of(aRecordStatusValue).equals(ArchiveRecordStatus.SUCCEED)) {
                            countDownLatch.countDown();
                            continue;
                        }
                        String aRecordId = MapUtils.getString(aRecord, "id");
                        // Only start_time is reset. The record's status and counts are left for
                        // the sub task to use.
                        AsyncArchiveUtils.doUpdateArchiveRecord(aRecordId, new HashMap<String, Object>() {{
                            put("start_time", now.format(ArchiveConstants.DATE_SECOND_DTF));
                        }});
                    } else {
                        // Effectively-final copies, so the anonymous map initializer below can
                        // read them.
                        String finalTaskId = taskId;
                        String finalAInstanceId = aInstanceId;
                        String aRecordId = IdGenerator.nextId();
                        // Builds a PENDING record with zero counts. It combines this table's
                        // connection details with the source and target strategy and configuration
                        // copied from the instance.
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
                                put("source_configuration", new HashMap<String, Object>() {{
                                    put("url", dsUrl);
                                    put("user", dsUser);
                                    put("password", dsPassword);
                                    put("database", dsDatabase);
                                    put("stable", dsStable);
                                    put("table", dsTable);
                                }});
                                put("archive_dimension", MapUtils.getIntValue(aInstance, "archive_dimension"));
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
                        // Re-reads the record so the sub task receives its stored form. If the
                        // search returns nothing, get(0) throws and the outer catch fails the
                        // instance.
                        aRecordList = AsyncArchiveUtils.doSearchArchiveRecord(
                                Filter.AND(
                                        Filter.equal("instance_id", aInstanceId),
                                        Filter.equal("source_database", dsDatabase),
                                        Filter.equal("source_stable", dsStable),
                                        Filter.equal("source_table", dsTable)
                                ),
                                Collections.singletonList("*"),
                                1, 0, "");
                        aRecord = aRecordList.get(0);
                    }
                    // Effectively-final copies for the lambda, because aRecord, taskId and
                    // aInstanceId are reassigned.
                    Map<String, Object> finalARecord = aRecord;
                    String finalTaskId = taskId;
                    String finalAInstanceId = aInstanceId;
                    // Tables of one datasource run concurrently on the shared executor.
                    // Datasources run one after another because of the await below.
                    TaskExecutorService.getExecutorService().execute(() -> {
                        try {
                            DataArchiveRetrySubTask subTask = new DataArchiveRetrySubTask(finalARecord, stablePKField, atomicDataPreArchiveCnt, atomicDataArchiveCnt);
                            subTask.run();
                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档成功", finalTaskId, finalAInstanceId, dsDatabase, dsTable);
                            LOGGER.info(msg);
                            omsLogger.info(msg);
                        } catch (Exception e1) {
                            // One failing table marks the whole instance FAILED, but the other
                            // tables keep running.
                            aInstanceStatus.set(InstanceStatus.FAILED);
                            // 无嵌套异常时根因为空，退回到异常本身
                            Throwable rootCause = ExceptionUtils.getRootCause(e1);
                            // getRootCause returns null when there is no nested cause, so the
                            // exception's own message is used instead.
                            String descMsg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s", finalTaskId, finalAInstanceId, dsDatabase, dsTable, (rootCause == null ? e1 : rootCause).getMessage());
                            AsyncArchiveUtils.doUpdateArchiveInstance(finalAInstanceId, new HashMap<String, Object>() {{
                                // Trimmed to at most 490 characters, so a 600-character text keeps
                                // its first 490. When several tables fail, the last write wins.
                                put("description", descMsg.substring(0, Math.min(descMsg.length(), 490)));
                            }});
                            // The log entry carries the root-cause stack trace frames joined by
                            // newlines, while the stored description keeps only the message.
                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s", finalTaskId, finalAInstanceId, dsDatabase, dsTable, String.join("\n", ExceptionUtils.getRootCauseStackTrace(e1)));
                            LOGGER.error(msg, e1);
                            omsLogger.error(msg, e1);
                        } finally {
                            // Counting down in finally lets await return even when a sub task
                            // throws.
                            countDownLatch.countDown();
                        }
                    });
                }
                // Waits with no timeout until every table of this datasource has finished.
                countDownLatch.await();
            }

            // 记录最终状态给目标数据归档实例
            Tuple<Long, Long> stats = AsyncArchiveUtils.doSumArchiveRecordStats(aInstanceId);
            // On failure the counts come from the in-memory counters, not from the record sums.
            // The pre-archive count is raised to at least the archived count; for example, pre 80
            // and archived 100 store 100 for both.
            if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    put("data_pre_archive_cnt", Math.max(atomicDataPreArchiveCnt.get(), atomicDataArchiveCnt.get()));
                    put("data_archive_cnt", atomicDataArchiveCnt.get());
                }});

                message = String.format("数据归档任务【%s】归档实例【%s】执行失败", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            // On success both counts take item2 of the summed record stats, and the description is
            // cleared.
            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.SUCCEED.getV());
                put("data_pre_archive_cnt", stats.getItem2());
                put("data_archive_cnt", stats.getItem2());
                put("description", "");
            }});
            // 移除非法归档信息记录
            AsyncArchiveUtils.doDeleteArchiveRecord(Filter.AND(Filter.equal("instance_id", aInstanceId), Filter.lessOrEqual("data_archive_cnt", 0)), true);

            message = String.format("数据归档任务【%s】归档实例【%s】执行成功", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            return new ProcessResult(true, message);
        } catch (Exception e) {
            message = String.format("数据归档异常实例补偿机制任务执行失败，详情: %s", e.getMessage());
            LOGGER.error(message, e);
            omsLogger.error(message, e);
            // Setting FAILED makes the finally block skip closing the task.
            aInstanceStatus.set(InstanceStatus.FAILED);
            // The instance is updated only if the exception happened after an instance was
            // selected. Its description is not changed here.
            if (StringUtils.isNotBlank(aInstanceId)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
            return new ProcessResult(false, message);
        } finally {
            // Runs on every return path but acts only when the retry succeeded and a task was
            // selected. An exception thrown here replaces the returned result.
            if (aInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    // A copy of the first row, so the stored result is not changed.
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // The task is set to FINISHED only when CommonUtils judges its schedule to
                        // be out of date relative to execStartTime.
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
