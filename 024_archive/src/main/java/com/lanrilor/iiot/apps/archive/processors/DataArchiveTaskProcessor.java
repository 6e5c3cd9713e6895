/*
 * Runs one scheduled archive job: it loads the archive task named in the job parameters, checks
 * that it is enabled, in ARCHIVING status and of source type TDENGINE, works out a time window
 * from the task's strategy and the newest earlier instance, records a new archive instance, and
 * hands each source table to a DataArchiveSubTask on a shared executor. process drives the whole
 * flow and calls getArchiveTimeRange once. The sub-tasks share two AtomicLong counters and an
 * AtomicReference status flag that any failing table sets to FAILED. Datasources are handled one
 * after another, the tables of each in parallel, and the instance is then marked SUCCEED or FAILED
 * with its counts. When the run ends with the flag still at SUCCEED, the task is reloaded and
 * switched to FINISHED if its schedule is out of date.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.common.Tuple;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveSubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveRestoreUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.BusinessDataDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * Worker processor entry point with no fields besides the logger, so each call to process keeps
 * all of its state in locals and the lambdas that capture them.
 */
public class DataArchiveTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTaskProcessor.class);

    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        // Taken before any work is done. It becomes the instance start_time and is what
        // checkTaskOutOfDate compares against in finally, so it follows the real clock even when a
        // mock time is given.
        LocalDateTime execStartTime = LocalDateTime.now();
        // The PowerJob job and instance ids are stored on the instance record and in every
        // sub-task configuration.
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        // task_id comes from the job's JSON parameters. The same parameter string is parsed again
        // below for the mock time.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");
        // Generated up front so that every log line, the created record, each sub-task and the
        // failure updates all refer to the same instance id.
        String aInstanceId = IdGenerator.nextId();
        LocalDateTime mockCurTime = null;
        // Optional override parsed with DATE_SECOND_DTF. It only shifts the yesterday boundary in
        // getArchiveTimeRange. A value that does not match the format throws, and the outer catch
        // turns that into a failed result.
        String strMockCurTime = JSON.parseObject(taskContext.getJobParams()).getString("mock_current_time");
        if (StringUtils.isNotBlank(strMockCurTime)) {
            mockCurTime = LocalDateTime.parse(strMockCurTime, ArchiveConstants.DATE_SECOND_DTF);
        }
        String message = null;

        // Shared across the table lambdas. Any failing table sets it to FAILED and nothing sets it
        // back, so a single failure fails the whole instance. Early returns leave it at SUCCEED,
        // so the finally block still checks the schedule after them.
        AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<InstanceStatus>(InstanceStatus.SUCCEED);
        try {
            message = String.format("1、数据归档任务【%s】归档实例【%s】查询所属任务信息...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // Limit 1, offset 0 and no ordering, so only the first match for the id is used.
            List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(
                    Filter.equal("id", taskId),
                    Collections.singletonList("*"),
                    1,
                    0,
                    ""
            );
            // A missing task ends the run with a failure result before any instance is created.
            if (CollectionUtils.isEmpty(taskList)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务不存在", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            Map<String, Object> task = taskList.get(0);

            message = String.format("2、数据归档任务【%s】归档实例【%s】校验任务信息...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // SourceType.of maps the stored integer. Only TDENGINE continues; any other type ends
            // the run with a failure result that names the type.
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));
            if (!srcType.equals(SourceType.TDENGINE)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到数据源类型【%s】暂未支持", taskId, aInstanceId, srcType.getL2());
                LOGGER.error(message);
                omsLogger.error(message);
                return new ProcessResult(false, message);
            }
            // MapUtils.getMap returns the map held inside task. Removing business_data here
            // therefore also strips it from the source_configuration that step 5 copies into the
            // new instance record.
            Map<String, Object> srcConfigs = MapUtils.getMap(task, "source_configuration"); // 源端配置
            if (MapUtils.isNotEmpty(srcConfigs)) {
                srcConfigs.remove("business_data");
            }
            // 判断任务是否失效
            if (!CommonUtils.parseBoolean(MapUtils.getString(task, "is_enable"))) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务已失效", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            // 判断任务状态
            TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(task, "status"));
            // Only a task in ARCHIVING proceeds; the failure message names the current status
            // label.
            if (!taskStatus.equals(TaskStatus.ARCHIVING)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务已处于【%s】状态，无法执行数据归档", taskId, aInstanceId, taskStatus.getL());
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            message = String.format("3、数据归档任务【%s】归档实例【%s】查询最新一次历史数据归档实例...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            Map<String, Object> aInstanceLast = null;
            // 存在已成功的归档恢复实例时，删除归档恢复实例和对应的归档实例
            List<Map<String, Object>> rInstanceList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreInstance(
                    Filter.AND(
                            Filter.equal("task_id", taskId),
                            Filter.equal("status", InstanceStatus.SUCCEED.getV())
                    ),
                    Collections.singletonList("id"),
                    100000,
                    0,
                    ""
            );
            // When any succeeded restore exists, every succeeded archive instance of the task (up
            // to 100000) is deleted along with those restore instances. aInstanceLast then stays
            // null, so the window below is computed as for a first run.
            if (CollectionUtils.isNotEmpty(rInstanceList)) {
                List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                        Filter.AND(
                                Filter.equal("task_id", taskId),
                                Filter.equal("status", InstanceStatus.SUCCEED.getV())
                        ),
                        Collections.singletonList("id"),
                        100000,
                        0,
                        ""
                );
                List<String> aInstanceIds = aInstanceList.stream()
                        .map(m -> MapUtils.getString(m, "id"))
                        .collect(Collectors.toList());
                // 先删除归档实例，再删除归档恢复实例
                AsyncArchiveUtils.doDeleteArchiveInstance(
                        Filter.in("id", aInstanceIds),
                        true
                );
                List<String> rInstanceIds = rInstanceList.stream()
                        .map(m -> MapUtils.getString(m, "id"))
                        .collect(Collectors.toList());
                AsyncArchiveRestoreUtils.doDeleteArchiveRestoreInstance(
                        Filter.in("id", rInstanceIds),
                        true
                );
            } else {
                // Without restores, the newest instance of any status is taken by create_date
                // DESC. Its stored query_end_time decides where a periodic window resumes.
                List<Map<String, Object>> aInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                        Filter.equal("task_id", taskId),
                        Collections.singletonList("*"),
                        1,
                        0,
                        "create_date DESC"
                );
                if (CollectionUtils.isNotEmpty(aInstanceList)) {
                    aInstanceLast = aInstanceList.get(0);
                }
            }

            message = String.format("4、数据归档任务【%s】归档实例【%s】获取数据归档范围...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // Either end may be null. getArchiveTimeRange leaves the start null for a first or
            // single-time full-range run, and leaves both null when a custom window has not begun
            // by yesterday.
            Tuple<LocalDateTime, LocalDateTime> timeRange = getArchiveTimeRange(task, aInstanceLast, mockCurTime);
            // Null ends become empty strings, and those strings are what gets stored in the
            // instance and passed to each sub-task.
            String strStartTime = !Objects.isNull(timeRange.getItem1()) ? timeRange.getItem1().format(ArchiveConstants.DATE_TIME_DTF) : "";
            String strEndTime = !Objects.isNull(timeRange.getItem2()) ? timeRange.getItem2().format(ArchiveConstants.DATE_TIME_DTF) : "";
            // Worked case: a daily full-range task whose last instance ended at the end of day D-1
            // is run again on day D. The start becomes D 00:00 and the end becomes the end of D-1,
            // so start is after end and the run reports success without creating an instance.
            if (StringUtils.isNotBlank(strStartTime) && StringUtils.isNotBlank(strEndTime)) {
                if (timeRange.getItem1().isAfter(timeRange.getItem2())) {
                    message = String.format("数据归档任务【%s】归档实例【%s】查询到归档起始时间【%s】> 归档结束时间【%s】", taskId, aInstanceId, strStartTime, strEndTime);
                    LOGGER.info(message);
                    omsLogger.info(message);
                    return new ProcessResult(true, message); // 成功状态
                }
            } else if (StringUtils.isBlank(strStartTime) && StringUtils.isBlank(strEndTime)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到备份查询起始时间 > 昨天最大时间", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message); // 成功状态
            }
            message = String.format("数据归档任务【%s】归档实例【%s】获取数据归档范围，查询字段【time】，查询范围:【%s ~ %s】", taskId, aInstanceId, strStartTime, strEndTime);
            LOGGER.info(message);
            omsLogger.info(message);


            message = String.format("5、数据归档任务【%s】归档实例【%s】创建新数据归档实例...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // The instance is created as PENDING with zero counts and a strategy configuration
            // reduced to the computed window. It is moved to RUNNING just before the tables start.
            AsyncArchiveUtils.doCreateArchiveInstance(new ArrayList<Map<String, Object>>() {
                {
                    add(new HashMap<String, Object>() {
                        {
                            put("id", aInstanceId);
                            put("task_id", taskId);
                            put("pj_task_id", pjTaskId);
                            put("pj_instance_id", pjInstanceId);
                            put("source_type", MapUtils.getIntValue(task, "source_type"));
                            put("source_configuration", MapUtils.getMap(task, "source_configuration"));
                            put("source_strategy_type", MapUtils.getIntValue(task, "source_strategy_type"));
                            put("source_strategy_configuration", new HashMap<String, Object>() {
                                {
                                    put("query_start_time", strStartTime);
                                    put("query_end_time", strEndTime);
                                }
                            });
                            put("target_type", MapUtils.getIntValue(task, "target_type"));
                            put("target_configuration", MapUtils.getMap(task, "target_configuration"));
                            put("target_strategy_type", MapUtils.getIntValue(task, "target_strategy_type"));
                            put("target_strategy_configuration", MapUtils.getMap(task, "target_strategy_configuration"));
                            put("status", InstanceStatus.PENDING.getV());
                            put("data_pre_archive_cnt", 0);
                            put("data_archive_cnt", 0);
                            put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                        }
                    });
                }
            });

            message = String.format("6、数据归档任务【%s】归档实例【%s】执行...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {
                {
                    put("status", InstanceStatus.RUNNING.getV());
                }
            });
            // Shared by the sub-tasks of every datasource; each sub-task receives these same two
            // counter objects.
            AtomicLong atomicDataPreArchiveCnt = new AtomicLong(0l);
            AtomicLong atomicDataArchiveCnt = new AtomicLong(0l);
            // Each datasource entry supplies connection fields plus a tables list of (stable,
            // table) tuples, read below by key.
            IDatasourceUtils datasourceUtils = new BusinessDataDatasourceUtils(taskId);
            List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();
            for (Map<String, Object> datasource : datasourceList) {
                String dsUrl = MapUtils.getString(datasource, "url");
                String dsUser = MapUtils.getString(datasource, "user");
                String dsPassword = MapUtils.getString(datasource, "password");
                String dsDatabase = MapUtils.getString(datasource, "database");
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                // One latch per datasource, sized to its table count. An empty table list gives a
                // zero latch, and await then returns at once.
                CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                for (Tuple<String, String> table : tables) {
                    String dsStable = table.getItem1();
                    String dsTable = table.getItem2();
                    // Each table runs on the shared executor. Its sub-task gets its own
                    // source_configuration naming one stable and table, plus the same window
                    // strings, while the target settings are the task's own maps.
                    TaskExecutorService.getExecutorService().execute(
                            () -> {
                                try {
                                    DataArchiveSubTask subTask = new DataArchiveSubTask(
                                            new HashMap<String, Object>() {
                                                {
                                                    put("pj_task_id", pjTaskId);
                                                    put("pj_instance_id", pjInstanceId);
                                                    put("task_id", taskId);
                                                    put("instance_id", aInstanceId);
                                                    put("source_type", MapUtils.getIntValue(task, "source_type"));
                                                    put("source_configuration", new HashMap<String, Object>() {
                                                        {
                                                            put("url", dsUrl);
                                                            put("user", dsUser);
                                                            put("password", dsPassword);
                                                            put("database", dsDatabase);
                                                            put("stable", dsStable);
                                                            put("table", dsTable);
                                                        }
                                                    });
                                                    put("source_strategy_type", MapUtils.getIntValue(task, "source_strategy_type"));
                                                    put("source_strategy_configuration", new HashMap<String, Object>() {
                                                        {
                                                            put("query_start_time", strStartTime);
                                                            put("query_end_time", strEndTime);
                                                        }
                                                    });
                                                    put("target_type", MapUtils.getIntValue(task, "target_type"));
                                                    put("target_configuration", MapUtils.getMap(task, "target_configuration"));
                                                    put("target_strategy_type", MapUtils.getIntValue(task, "target_strategy_type"));
                                                    put("target_strategy_configuration", MapUtils.getMap(task, "target_strategy_configuration"));
                                                }
                                            },
                                            atomicDataPreArchiveCnt,
                                            atomicDataArchiveCnt
                                    );
                                    // A table counts as archived when run returns without
                                    // throwing. This code never touches the counters itself; it
                                    // only hands them to the sub-task.
                                    subTask.run();
                                    String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档成功", taskId, aInstanceId, dsDatabase, dsTable);
                                    LOGGER.info(msg);
                                    omsLogger.info(msg);
                                } catch (Exception e1) {
                                    // The other tables keep running. This one sets the shared flag
                                    // and at once writes FAILED, with its own table in the
                                    // description, to the instance.
                                    aInstanceStatus.set(InstanceStatus.FAILED);
                                    // getRootCause yields null when e1 has no nested cause, and in
                                    // that case e1's own message goes into the description.
                                    Throwable rootCause = ExceptionUtils.getRootCause(e1);
                                    String msg = String.format(
                                            "数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s",
                                            taskId,
                                            aInstanceId,
                                            dsDatabase,
                                            dsTable,
                                            Objects.isNull(rootCause) ? e1.getMessage() : rootCause.getMessage()
                                    );
                                    AsyncArchiveUtils.doUpdateArchiveInstance(
                                            aInstanceId,
                                            new HashMap<String, Object>() {
                                                {
                                                    put("status", InstanceStatus.FAILED.getV());
                                                    put("description", msg);
                                                }
                                            }
                                    );
                                    LOGGER.error(msg, e1);
                                    omsLogger.error(msg, e1);
                                } finally {
                                    // Counting down in finally releases the latch whether the
                                    // table succeeded or threw, so a failed table still lets await
                                    // return.
                                    countDownLatch.countDown();
                                }
                            }
                    );
                }
                // Blocking here makes datasources run one after another, while the tables within
                // one datasource run in parallel.
                countDownLatch.await();
            }

            // Record stats are summed only after every table has finished. Only the second item is
            // used, and only in the success branch.
            com.lanrilor.snest.engine.utils.Tuple<Long, Long> stats = AsyncArchiveUtils.doSumArchiveRecordStats(aInstanceId);
            LOGGER.info("数据归档任务【{}】归档实例【{}】更新实例状态...", taskId, aInstanceId);
            // In the failure branch the counts come from the in-memory counters, and the
            // pre-archive count is raised to at least the archived count. For example, pre 80 and
            // archived 100 stores 100 for both.
            if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                        put("data_pre_archive_cnt", Math.max(atomicDataPreArchiveCnt.get(), atomicDataArchiveCnt.get()));
                        put("data_archive_cnt", atomicDataArchiveCnt.get());
                    }
                });
                message = String.format("数据归档任务【%s】归档实例【%s】执行失败", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                // In the success branch both counts come from the summed record stats. Setting
                // description to an empty string replaces any text a failed write left earlier.
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.SUCCEED.getV());
                        put("data_pre_archive_cnt", stats.getItem2());
                        put("data_archive_cnt", stats.getItem2());
                        put("description", "");
                    }
                });
                // 删除归档数量为0的归档记录
                AsyncArchiveUtils.doDeleteArchiveRecord(
                        Filter.AND(Filter.equal("instance_id", aInstanceId), Filter.lessOrEqual("data_archive_cnt", 0)),
                        true
                );
            }

            message = String.format("数据归档任务【%s】归档实例【%s】执行成功", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            return new ProcessResult(true, message);
        } catch (Exception e) {
            // Any exception not handled per table lands here, such as a bad mock time, an
            // unsupported strategy or a datasource lookup failure. The instance gets FAILED and an
            // end time, but its counts are left as they were.
            message = String.format("数据归档任务【%s】归档实例【%s】执行失败, 详情: %s", taskId, aInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);
            // Setting the flag stops the finally block from closing the task after a failure.
            aInstanceStatus.set(InstanceStatus.FAILED);
            if (org.apache.commons.lang.StringUtils.isNotBlank(aInstanceId)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(aInstanceId, new HashMap<String, Object>() {
                    {
                        put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                        put("status", InstanceStatus.FAILED.getV());
                    }
                });
            }
            return new ProcessResult(false, message);
        } finally {
            // Runs after every return path, including the early returns that left the flag at
            // SUCCEED. The task is queried again instead of reusing the map loaded at the start.
            if (aInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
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
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                        // checkTaskOutOfDate receives the real start time of this run and the
                        // task's schedule. When it returns true the task moves to FINISHED, which
                        // the ARCHIVING check above then rejects on later runs.
                        if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                            AsyncTaskUtils.doUpdateArchiveTask(
                                    taskId,
                                    new HashMap<String, Object>() {
                                        {
                                            put("status", TaskStatus.FINISHED.getV());
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        }
    }

    /**
     * Computes the archive window as a (start, end) pair, either of which may be null. The end
     * never goes past yesterday, the last instant of the day before now or before the mock time.
     * Unsupported strategy types throw DataArchiveException.
     */
    private Tuple<LocalDateTime, LocalDateTime> getArchiveTimeRange(Map<String, Object> task, Map<String, Object> aInstanceLast,
                                                                    LocalDateTime mockCurTime) {
        // LocalTime.MAX sets the time to 23:59:59.999999999, so the window closes at the very end
        // of the previous day.
        LocalDateTime yesterday = Objects.isNull(mockCurTime) ?
                LocalDateTime.now().minusDays(1l).with(LocalTime.MAX) :
                mockCurTime.minusDays(1l).with(LocalTime.MAX);
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
        LocalDateTime queryStartTime = null;
        LocalDateTime queryEndTime = null;
        switch (srcStrategyType) {
            case FULL_TIME_RANGE:
                // Periodic runs with an earlier instance resume at midnight of the day after that
                // instance's query_end_time; for example, an end at any time on day D gives a
                // start of D+1 00:00. Otherwise the start stays null, and the end is always
                // yesterday.
                if (!ScheduleType.SINGLE_TIME.equals(scheduleType) && MapUtils.isNotEmpty(aInstanceLast)) {
                    Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(aInstanceLast, "source_strategy_configuration");
                    String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                    queryStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF).plusDays(1l).with(LocalTime.MIN);
                }
                queryEndTime = yesterday;
                break;
            case CUSTOM_TIME_RANGE:
                LocalDateTime qStartTime = null;
                // Periodic custom ranges advance from the last instance, just like the full range.
                // A single-time run, or a first run, takes the configured start instead.
                if (!ScheduleType.SINGLE_TIME.equals(scheduleType) && MapUtils.isNotEmpty(aInstanceLast)) {
                    Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(aInstanceLast, "source_strategy_configuration");
                    String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                    qStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF).plusDays(1l).with(LocalTime.MIN);
                } else {
                    // The configured start carries no seconds. Appending ':00.000' fills in
                    // seconds and milliseconds so that it parses with DATE_TIME_DTF at the start
                    // of its minute.
                    String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
                    qStartTime = LocalDateTime.parse(strQueryStartTime + ":00.000", ArchiveConstants.DATE_TIME_DTF);
                }
                String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
                // The configured end gets ':59.999', which makes the window inclusive through the
                // last millisecond of its minute.
                LocalDateTime qEndTime = LocalDateTime.parse(strQueryEndTime + ":59.999", ArchiveConstants.DATE_TIME_DTF);
                // Three outcomes. If yesterday is strictly inside the window, the end is clipped
                // to yesterday. If yesterday is after the end, the whole configured window is
                // kept. Otherwise both ends stay null and process returns early. Example: a run on
                // day D+1 with a window from D-3 to D+5 gets D-3 to the end of D.
                if (yesterday.isAfter(qStartTime) && yesterday.isBefore(qEndTime)) {
                    queryStartTime = qStartTime;
                    queryEndTime = yesterday;
                } else if (yesterday.isAfter(qEndTime)) {
                    queryStartTime = qStartTime;
                    queryEndTime = qEndTime;
                }
                break;
            // Only the two strategies above are handled. Any other type throws, and the catch in
            // process reports the run as failed.
            default:
                throw new DataArchiveException(String.format("系统暂未支持源端策略类型:【%s】", srcStrategyType.getL()));
        }
        return new Tuple<>(queryStartTime, queryEndTime);
    }

}
