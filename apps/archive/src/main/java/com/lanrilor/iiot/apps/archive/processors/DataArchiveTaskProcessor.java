/*
 * Runs one scheduled data-archive job under PowerJob. It loads the archive task named in the job
 * parameters and checks that the task exists, uses a TDengine source, is enabled and is in
 * archiving status. It then derives a query time window from the task's source strategy and the
 * latest prior archive instance, and records a new archive instance. One sub-task per child table
 * of each datasource is queued on a shared executor, and a latch per datasource makes datasources
 * run one after another. Any sub-task failure flips a shared status to FAILED, which decides how
 * the instance is closed. On success, the task is marked finished once its schedule has run out.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ArchiveDimension;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.snest.engine.utils.Tuple;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveSubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveRestoreUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncArchiveUtils;
import com.lanrilor.iiot.apps.archive.utils.AsyncTaskUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.DatasourceUtilFactory;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.TDengineUtils;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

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
 * 数据归档任务 处理器
 */
public class DataArchiveTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTaskProcessor.class);

    /***
     * 存放Stable同主键映射表  key:database.stable value:primary_key
     */
    private final static ConcurrentHashMap<String, String> STABLE_2_PK_FIELD_MAP =
            new ConcurrentHashMap<String, String>();


    /**
     * Returns false, before any instance is created, when the task is missing, not TDengine,
     * disabled or not archiving. Returns true without archiving when the window is inverted or
     * fully empty. Otherwise the result follows the outcome of the per-table sub-tasks.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        // Every progress message goes both to the local SLF4J log and to PowerJob's OmsLogger, so
        // it shows in the job console as well as the worker log.
        OmsLogger omsLogger = taskContext.getOmsLogger();

        // 开始执行时间
        LocalDateTime execStartTime = LocalDateTime.now();

        // 数据归档PowerJob任务ID
        Long pjTaskId = taskContext.getJobId();
        // 数据归档PowerJob任务实例ID
        Long pjInstanceId = taskContext.getInstanceId();

        // 数据归档任务ID
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");
        // 数据归档任务实例ID
        String archiveInstanceId = IdGenerator.nextId();

        // 模拟当前时间
        LocalDateTime mockCurTime = null;
        // The job params JSON is parsed a second time here. A non-blank mock_current_time must
        // parse with DATE_SECOND_DTF. It only shifts the "yesterday" boundary inside
        // getArchiveTimeRange; the retention-policy branch there reads the real clock instead.
        String strMockCurTime = JSON.parseObject(taskContext.getJobParams()).getString("mock_current_time");
        if (StringUtils.isNotBlank(strMockCurTime)) {
            mockCurTime = LocalDateTime.parse(strMockCurTime, ArchiveConstants.DATE_SECOND_DTF);
        }

        String message = null;
        // Held in an AtomicReference because sub-task lambdas on executor threads set FAILED
        // concurrently. It starts as SUCCEED, so the early-return paths below also leave it
        // SUCCEED when the finally block reads it.
        AtomicReference<InstanceStatus> archiveInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);

        try {
            message = String.format("1、数据归档任务【%s】归档实例【%s】查询所属任务信息...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Looks up the task by id with all columns, a limit of 1, offset 0 and no sort order.
            List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(Filter.equal("id", taskId),
                    Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskList)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务不存在", taskId, archiveInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            // Only the first row is used; every later read of task configuration comes from this
            // map.
            Map<String, Object> task = taskList.get(0);

            message = String.format("2、数据归档任务【%s】归档实例【%s】校验任务信息...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Any source type other than TDENGINE ends the run with a failure result. For
            // TDengine, the business_data entry is removed from the source_configuration map held
            // inside the task. The configuration copied onto the new instance further down
            // therefore lacks it.
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));
            if (!srcType.equals(SourceType.TDENGINE)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到数据源类型【%s】暂未支持",
                        taskId, archiveInstanceId, srcType.getL2());
                LOGGER.error(message);
                omsLogger.error(message);
                return new ProcessResult(false, message);
            } else {
                Map<String, Object> srcConfigs = MapUtils.getMap(task, "source_configuration");
                if (MapUtils.isNotEmpty(srcConfigs)) {
                    srcConfigs.remove("business_data");
                }
            }

            // is_enable is read as a string and interpreted by CommonUtils.parseBoolean.
            if (!CommonUtils.parseBoolean(MapUtils.getString(task, "is_enable"))) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务已失效", taskId, archiveInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            // Only tasks whose status is ARCHIVING go on; any other status is reported with its
            // label and returns false.
            TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(task, "status"));
            if (!taskStatus.equals(TaskStatus.ARCHIVING)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到任务已处于【%s】状态，无法执行数据归档",
                        taskId, archiveInstanceId, taskStatus.getL());
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            message = String.format("3、数据归档任务【%s】归档实例【%s】查询最新一次历史数据归档实例...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            /***
             * 存在成功的还原实例时，删除该任务所有成功的归档实例和还原实例，重新归档；
             * 否则取最新一次归档实例，作为本次归档范围的计算依据
             */
            Map<String, Object> archiveInstanceLast = null;

            // Both searches fetch only ids, capped at 100000 rows. When this branch runs,
            // archiveInstanceLast stays null. The window is then computed as if the task had never
            // run before.
            List<Map<String, Object>> restoreInstanceList = AsyncArchiveRestoreUtils.doSearchArchiveRestoreInstance(
                    Filter.AND(Filter.equal("task_id", taskId), Filter.equal("status", InstanceStatus.SUCCEED.getV())),
                    Collections.singletonList("id"), 100000, 0, "");
            if (CollectionUtils.isNotEmpty(restoreInstanceList)) {
                List<Map<String, Object>> archiveInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                        Filter.AND(Filter.equal("task_id", taskId), Filter.equal("status", InstanceStatus.SUCCEED.getV())),
                        Collections.singletonList("id"), 100000, 0, "");

                // Every successful archive instance of the task is deleted by id, followed by
                // every successful restore instance found above.
                List<String> archiveInstanceIds = archiveInstanceList.stream()
                        .map(m -> MapUtils.getString(m, "id"))
                        .collect(Collectors.toList());
                AsyncArchiveUtils.doDeleteArchiveInstance(Filter.in("id", archiveInstanceIds), true);

                List<String> restoreInstanceIds = restoreInstanceList.stream()
                        .map(m -> MapUtils.getString(m, "id"))
                        .collect(Collectors.toList());
                AsyncArchiveRestoreUtils.doDeleteArchiveRestoreInstance(Filter.in("id", restoreInstanceIds), true);
            } else {
                // Otherwise the newest archive instance by create_date is taken, whatever its
                // status. A failed or pending instance still supplies the previous query_end_time.
                List<Map<String, Object>> archiveInstanceList = AsyncArchiveUtils.doSearchArchiveInstance(
                        Filter.equal("task_id", taskId), Collections.singletonList("*"), 1, 0, "create_date DESC");
                if (CollectionUtils.isNotEmpty(archiveInstanceList)) {
                    archiveInstanceLast = archiveInstanceList.get(0);
                }
            }

            message = String.format("4、数据归档任务【%s】归档实例【%s】获取数据归档范围...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Either element of the tuple may be null. A null start means no lower bound. Both
            // null means the custom window has not begun yet.
            Tuple<LocalDateTime, LocalDateTime> timeRange = getArchiveTimeRange(task, archiveInstanceLast, mockCurTime);

            // A null bound becomes an empty string. That empty string is what gets stored on the
            // instance and handed to every sub-task as its query_start_time or query_end_time.
            String strStartTime = !Objects.isNull(timeRange.getItem1()) ? timeRange.getItem1().format(ArchiveConstants.DATE_TIME_DTF) : "";
            String strEndTime = !Objects.isNull(timeRange.getItem2()) ? timeRange.getItem2().format(ArchiveConstants.DATE_TIME_DTF) : "";

            // Both exits return true, so the scheduler sees success and no instance is written.
            // Example: a repeating FULL_TIME_RANGE task whose last instance ended at day D-1 end,
            // run again on day D. Its start is day D 00:00 and its end is day D-1 end, so start is
            // after end.
            if (StringUtils.isNotBlank(strStartTime) && StringUtils.isNotBlank(strEndTime)
                    && timeRange.getItem1().isAfter(timeRange.getItem2())) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到归档起始时间【%s】> 归档结束时间【%s】",
                        taskId, archiveInstanceId, strStartTime, strEndTime);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            } else if (StringUtils.isBlank(strStartTime) && StringUtils.isBlank(strEndTime)) {
                message = String.format("数据归档任务【%s】归档实例【%s】查询到归档查询起始时间 > 昨天最大时间",
                        taskId, archiveInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            message = String.format("数据归档任务【%s】归档实例【%s】获取数据归档范围，查询字段【time】，查询范围:【%s ~ %s】",
                    taskId, archiveInstanceId, strStartTime, strEndTime);
            LOGGER.info(message);
            omsLogger.info(message);

            message = String.format("5、数据归档任务【%s】归档实例【%s】创建新数据归档实例...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // The instance is created as PENDING with both counts at zero. It carries a snapshot
            // of the task's source and target settings plus the computed window strings.
            // start_time is the moment process began.
            AsyncArchiveUtils.doCreateArchiveInstance(new ArrayList<Map<String, Object>>() {
                {
                    add(new HashMap<String, Object>() {
                        {
                            put("id", archiveInstanceId);
                            put("task_id", taskId);
                            put("pj_task_id", pjTaskId);
                            put("pj_instance_id", pjInstanceId);
                            put("source_type", MapUtils.getIntValue(task, "source_type"));
                            put("source_configuration", MapUtils.getMap(task, "source_configuration"));
                            put("archive_dimension", MapUtils.getIntValue(task, "archive_dimension"));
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

            message = String.format("6、数据归档任务【%s】归档实例【%s】执行...", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);

            // Switched to RUNNING just before any table work is queued.
            AsyncArchiveUtils.doUpdateArchiveInstance(archiveInstanceId, new HashMap<String, Object>() {{
                put("status", InstanceStatus.RUNNING.getV());
            }});

            // Shared by every sub-task of this run. They are read back only on the failure path;
            // success uses the summed record stats.
            final AtomicLong atomicDataPreArchiveCnt = new AtomicLong(0L);
            final AtomicLong atomicDataArchiveCnt = new AtomicLong(0L);

            // A missing archive_dimension defaults to DIM_BUSINESS_DATA. The factory builds the
            // datasource lister for that dimension and task. Each returned map supplies url, user,
            // password, database and a tables list.
            ArchiveDimension archiveDim = ArchiveDimension.of(MapUtils.getIntValue(task, "archive_dimension",
                    ArchiveDimension.DIM_BUSINESS_DATA.getV()));
            IDatasourceUtils datasourceUtils = DatasourceUtilFactory.create(archiveDim, taskId);
            List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();

            for (Map<String, Object> datasource : datasourceList) {
                String dsUrl = MapUtils.getString(datasource, "url");
                String dsUser = MapUtils.getString(datasource, "user");
                String dsPassword = MapUtils.getString(datasource, "password");
                String dsDatabase = MapUtils.getString(datasource, "database");

                // Unchecked cast: each tuple is read as (super table, child table) by the loop
                // below.
                List<Tuple<String, String>> tables =
                        (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");

                LOGGER.info("数据归档任务【{}】归档实例【{}】获取数据库【{}】下子表列表:【{}】",
                        taskId, archiveInstanceId, dsDatabase, CommonUtils.formatTableList(tables));

                // Checking for null or empty here also keeps tables.size() from being called on a
                // null list.
                if (CollectionUtils.isEmpty(tables)) {
                    continue;
                }

                // One latch per datasource, sized to its table count. Each sub-task counts down in
                // its finally block, so the await below returns only after every table of this
                // datasource has finished, pass or fail.
                CountDownLatch countDownLatch = new CountDownLatch(tables.size());

                for (Tuple<String, String> table : tables) {
                    String dsStable = table.getItem1();
                    String dsTable = table.getItem2();

                    // The primary-key field is resolved on the calling thread before submission.
                    // It is cached per database.stable in the static map, so later tables and
                    // later runs in the same JVM skip the TDengine lookup.
                    String key = String.format("%s.%s", dsDatabase, dsStable);
                    if (!STABLE_2_PK_FIELD_MAP.containsKey(key)) {
                        String pk = TDengineUtils.getPrimaryKeyField(dsUrl, dsUser, dsPassword, dsDatabase, dsStable);
                        STABLE_2_PK_FIELD_MAP.put(key, pk);
                    }

                    String stablePKField = STABLE_2_PK_FIELD_MAP.get(key);

                    // Each table becomes its own job on the shared executor. The lambda captures
                    // the effectively final locals of this iteration, so each sub-task's
                    // configuration names exactly one child table with the common window strings.
                    TaskExecutorService.getExecutorService().execute(() -> {
                        try {
                            DataArchiveSubTask subTask = new DataArchiveSubTask(new HashMap<String, Object>() {
                                {
                                    put("pj_task_id", pjTaskId);
                                    put("pj_instance_id", pjInstanceId);
                                    put("task_id", taskId);
                                    put("instance_id", archiveInstanceId);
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
                                    put("archive_dimension", MapUtils.getIntValue(task, "archive_dimension"));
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
                                    put("target_strategy_configuration", MapUtils.getMap(task,
                                            "target_strategy_configuration"));
                                }
                            }, stablePKField, atomicDataPreArchiveCnt, atomicDataArchiveCnt);
                            // run() executes synchronously on the executor thread, so anything it
                            // throws is handled by the catch below.
                            subTask.run();

                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档成功",
                                    taskId, archiveInstanceId, dsDatabase, dsTable);
                            LOGGER.info(msg);
                            omsLogger.info(msg);
                        } catch (Exception e) {
                            // One failing table marks the whole instance failed, but the remaining
                            // tables keep running.
                            archiveInstanceStatus.set(InstanceStatus.FAILED);

                            // 异常无 cause 时根因为空，退回使用异常本身
                            Throwable rootCause = ExceptionUtils.getRootCause(e);
                            String descMsg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s",
                                    taskId, archiveInstanceId, dsDatabase, dsTable,
                                    (rootCause != null ? rootCause : e).getMessage());

                            AsyncArchiveUtils.doUpdateArchiveInstance(archiveInstanceId, new HashMap<String, Object>() {{
                                // The description is cut to at most 490 characters; a
                                // 600-character message keeps only its first 490. Each failing
                                // table overwrites the field, so the last one to write remains.
                                put("description", descMsg.substring(0, Math.min(descMsg.length(), 490)));
                            }});

                            // The full root-cause stack trace, joined with newlines, goes only to
                            // the logs and never to the instance record.
                            String msg = String.format("数据归档任务【%s】归档实例【%s】针对表【%s.%s】数据归档失败, 详情：%s",
                                    taskId, archiveInstanceId, dsDatabase, dsTable,
                                    String.join("\n",
                                            ExceptionUtils.getRootCauseStackTrace(e)));
                            LOGGER.error(msg, e);
                            omsLogger.error(msg, e);
                        } finally {
                            // Counting down in finally keeps the await from hanging when a
                            // sub-task throws.
                            countDownLatch.countDown();
                        }
                    });
                }

                // An InterruptedException from this wait propagates to the outer catch, which
                // marks the instance FAILED.
                countDownLatch.await();
            }

            // Sums the archive records written for this instance. Only the second element is read,
            // on the success path.
            Tuple<Long, Long> stats = AsyncArchiveUtils.doSumArchiveRecordStats(archiveInstanceId);

            LOGGER.info("数据归档任务【{}】归档实例【{}】更新实例状态...", taskId, archiveInstanceId);

            // On failure the pre-archive count is the larger of the two counters, so it is never
            // below the archived count; pre 80 and archived 100 gives 100 for both. The
            // description from the sub-task is kept, and this path returns before the record
            // cleanup.
            if (archiveInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(archiveInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    put("data_pre_archive_cnt", Math.max(atomicDataPreArchiveCnt.get(), atomicDataArchiveCnt.get()));
                    put("data_archive_cnt", atomicDataArchiveCnt.get());
                }});

                message = String.format("数据归档任务【%s】归档实例【%s】执行失败", taskId, archiveInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                // On success both counts take the summed stat, and any stale description is
                // cleared.
                AsyncArchiveUtils.doUpdateArchiveInstance(archiveInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                    put("data_pre_archive_cnt", stats.getItem2());
                    put("data_archive_cnt", stats.getItem2());
                    put("description", "");
                }});
            }

            // 清理归档数量不大于0的归档记录
            AsyncArchiveUtils.doDeleteArchiveRecord(Filter.AND(Filter.equal("instance_id", archiveInstanceId), Filter.lessOrEqual("data_archive_cnt", 0)), true);

            message = String.format("数据归档任务【%s】归档实例【%s】执行成功", taskId, archiveInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            return new ProcessResult(true, message);
        } catch (Exception e) {
            message = String.format("数据归档任务【%s】归档实例【%s】执行失败, 详情: %s",
                    taskId, archiveInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);
            archiveInstanceStatus.set(InstanceStatus.FAILED);
            if (StringUtils.isNotBlank(archiveInstanceId)) {
                AsyncArchiveUtils.doUpdateArchiveInstance(archiveInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            }
            return new ProcessResult(false, message);
        } finally {
            // Runs on every return path. The status is FAILED only after a sub-task failure or the
            // outer catch, so early returns for a missing, disabled or unsupported task still
            // reach this check. The task is re-read fresh and set FINISHED when
            // CommonUtils.checkTaskOutOfDate judges its schedule over, relative to execStartTime.
            if (archiveInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchArchiveTask(Filter.equal("id", taskId),
                        Collections.singletonList("*"), 1, 0, "");
                if (CollectionUtils.isNotEmpty(taskList)) {
                    Map<String, Object> task = new HashMap<>(taskList.get(0));
                    if (MapUtils.isNotEmpty(task)) {
                        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                        Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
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

    /**
     * 根据归档任务配置信息，计算归档区间
     *
     * @param task               数据归档任务信息
     * @param archiveInstanceLast 数据归档实例信息
     * @param mockCurTime        模拟当前时间
     * @return 归档查询起止时间
     */
    private Tuple<LocalDateTime, LocalDateTime> getArchiveTimeRange(Map<String, Object> task,
                                                                    Map<String, Object> archiveInstanceLast, LocalDateTime mockCurTime) {
        // 昨天最大时间
        LocalDateTime yesterday = Objects.isNull(mockCurTime)
                ? LocalDateTime.now().minusDays(1).with(LocalTime.MAX)
                : mockCurTime.minusDays(1).with(LocalTime.MAX);
        // Both bounds start null, and a bound left null stays open. "yesterday" is the previous
        // day at LocalTime.MAX, taken from the real clock or the mock time. A mock time of day D
        // 10:15 gives day D-1 at 23:59:59.999999999.
        LocalDateTime queryStartTime = null;
        LocalDateTime queryEndTime = null;

        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));

        // Any other strategy type throws DataArchiveException, which process catches and records
        // as a failed instance.
        switch (srcStrategyType) {
            case FULL_TIME_RANGE:
                // 如果是重复性任务并且存在数据归档任务实例列表，就在原来基础上增量追加，否则，计算全部历史
                if (!ScheduleType.SINGLE_TIME.equals(scheduleType) && MapUtils.isNotEmpty(archiveInstanceLast)) {
                    // The prior instance's query_end_time is parsed with DATE_TIME_DTF. The new
                    // start is midnight of the following day: a prior end of day D-1 23:59:59.999
                    // gives a start of day D 00:00.
                    Map<String, Object> archiveSrcStrategyConfigs = MapUtils.getMap(archiveInstanceLast,
                            "source_strategy_configuration");
                    String strQueryEndTime = MapUtils.getString(archiveSrcStrategyConfigs, "query_end_time");
                    queryStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF)
                            .plusDays(1).with(LocalTime.MIN);
                }
                // The end is always yesterday's end. A second run on the same day therefore yields
                // start after end and the early success return in process.
                queryEndTime = yesterday;
                break;
            case CUSTOM_TIME_RANGE: {
                LocalDateTime qStartTime = null;
                // Single-time tasks always start at the configured start. The configured value
                // with ":00.000" appended must parse with DATE_TIME_DTF, so a minute-level setting
                // starts at second zero of that minute.
                if (ScheduleType.SINGLE_TIME.equals(scheduleType)) {
                    String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
                    qStartTime = LocalDateTime.parse(strQueryStartTime + ":00.000", ArchiveConstants.DATE_TIME_DTF);
                } else if (MapUtils.isNotEmpty(archiveInstanceLast)) {
                    Map<String, Object> archiveSrcStrategyConfigs = MapUtils.getMap(archiveInstanceLast,
                            "source_strategy_configuration");
                    String strQueryEndTime = MapUtils.getString(archiveSrcStrategyConfigs, "query_end_time");
                    qStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF)
                            .plusDays(1).with(LocalTime.MIN);
                } else {
                    String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
                    qStartTime = LocalDateTime.parse(strQueryStartTime + ":00.000", ArchiveConstants.DATE_TIME_DTF);
                }

                // The configured end gets ":59.999" appended, so the whole final minute is
                // included.
                String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
                LocalDateTime qEndTime = LocalDateTime.parse(strQueryEndTime + ":59.999",
                        ArchiveConstants.DATE_TIME_DTF);
                // Clamps to the past. If yesterday's end lies strictly inside the configured
                // window, the end is cut to yesterday. If it is past the configured end, the full
                // window is used. Otherwise both bounds stay null. Once a repeating task's
                // continued start passes the configured end, start comes after end and process
                // returns early.
                if (yesterday.isAfter(qStartTime) && yesterday.isBefore(qEndTime)) {
                    queryStartTime = qStartTime;
                    queryEndTime = yesterday;
                } else if (yesterday.isAfter(qEndTime)) {
                    queryStartTime = qStartTime;
                    queryEndTime = qEndTime;
                }
                break;
            }
            case RETENTION_POLICY:
                // retention_policy is a number of days, with
                // ArchiveConstants.DEFAULT_RETENTION_POLICY as the default. The end is the real
                // current time minus that many days, at LocalTime.MAX: 30 days on day D gives day
                // D-30 end. A single-time task keeps a null start, so it takes all older data.
                int retentionPolicy = MapUtils.getIntValue(srcStrategyConfigs, "retention_policy", ArchiveConstants.DEFAULT_RETENTION_POLICY);
                if (ScheduleType.SINGLE_TIME.equals(scheduleType)) {
                    queryEndTime = LocalDateTime.now().minusDays(retentionPolicy).with(LocalTime.MAX);
                } else {
                    // Repeating tasks start the day after the previous instance's end when one
                    // exists. Without one, the start stays null, meaning all history up to the end.
                    if (MapUtils.isNotEmpty(archiveInstanceLast)) {
                        if (MapUtils.isNotEmpty(archiveInstanceLast)) {
                            Map<String, Object> archiveSrcStrategyConfigs = MapUtils.getMap(archiveInstanceLast,
                                    "source_strategy_configuration");
                            String strQueryEndTime = MapUtils.getString(archiveSrcStrategyConfigs, "query_end_time");
                            queryStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF)
                                    .plusDays(1).with(LocalTime.MIN);
                        }
                    }
                    // The end is recomputed on every run. A repeat on the same day starts the day
                    // after the previous end, which lies after this end, so process returns early.
                    queryEndTime = LocalDateTime.now().minusDays(retentionPolicy).with(LocalTime.MAX);
                }
                break;
            default:
                throw new DataArchiveException(String.format("系统暂未支持源端策略类型:【%s】", srcStrategyType.getL()));
        }

        // Either slot may be null; process turns a null slot into an empty string.
        return new Tuple<>(queryStartTime, queryEndTime);
    }
}
