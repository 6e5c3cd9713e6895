/*
 * Runs one scheduled data-archive execution for a PowerJob worker. It loads the archive task named
 * in the job parameters, checks that the task is enabled, in ARCHIVING state and of the TDENGINE
 * source type, then derives a query time window from the task's source strategy and the task's
 * most recent earlier instance. When the window is not empty, it records a new PENDING instance,
 * hands one DataArchiveSubTask per table of each business datasource to the shared executor, waits
 * for each datasource's tables, and marks the instance SUCCEED or FAILED. A per-run Meta is bound
 * to the thread context first; the finally block re-reads the task to mark it FINISHED once its
 * schedule is out of date, then releases the Meta.
 */
package com.lanrilor.iiot.apps.archive.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.InstanceStatus;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.SourceStrategyType;
import com.lanrilor.iiot.apps.archive.common.SourceType;
import com.lanrilor.iiot.apps.archive.common.TaskStatus;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.iiot.apps.archive.models.Startup;
import com.lanrilor.iiot.apps.archive.tasks.DataArchiveSubTask;
import com.lanrilor.iiot.apps.archive.tasks.TaskExecutorService;
import com.lanrilor.iiot.apps.archive.utils.BusinessDataDatasourceUtils;
import com.lanrilor.iiot.apps.archive.utils.CommonUtils;
import com.lanrilor.iiot.apps.archive.utils.IDatasourceUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.IdGenerator;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.LocalDateTime;
import java.time.LocalTime;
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

/**
 * 数据归档任务处理器
 */
public class DataArchiveTaskProcessor implements BasicProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataArchiveTaskProcessor.class);

    /**
     * Returns a failed result for a missing, disabled, non-ARCHIVING or unsupported task. It
     * returns a successful result without creating an instance when the computed window has no
     * range, and otherwise the combined outcome of the per-table sub tasks. On every path the
     * finally block still runs the schedule check and closes the Meta.
     */
    @Override
    public ProcessResult process(TaskContext tc) throws Exception {
        OmsLogger omsLogger = tc.getOmsLogger();
        // Captured before any lookup, so the instance's start_time records when the worker picked
        // up the job rather than when the instance record was written.
        LocalDateTime execStartTime = LocalDateTime.now();
        // 中间件任务ID、当前任务实例ID、本系统任务ID
        Long pjTaskId = tc.getJobId();
        Long pjInstanceId = tc.getInstanceId();
        // The job parameters are JSON; task_id is this system's task identifier, separate from the
        // scheduler's job id and instance id read just above.
        String taskId = JSON.parseObject(tc.getJobParams()).getString("task_id");
        // 本系统任务实例ID
        String aInstanceId = IdGenerator.nextId();
        // 模拟当前时间
        LocalDateTime mockCurTime = null;
        // An optional mock_current_time, parsed with DATE_SECOND_DTF, replaces the clock when the
        // window is computed; a blank or absent value leaves mockCurTime null, so the real current
        // time is used.
        String strMockCurTime = JSON.parseObject(tc.getJobParams()).getString("mock_current_time");
        if (StringUtils.isNotBlank(strMockCurTime)) {
            mockCurTime = LocalDateTime.parse(strMockCurTime, ArchiveConstants.DATE_SECOND_DTF);
        }

        String message = null;
        Meta meta = null;
        try {
            // 自定义元对象构建
            meta = Startup.meta.createNewMeta();
            // The new Meta is bound to the current thread's context here and removed again in
            // finally; every record set below is obtained from this same Meta.
            BaseContextHandler.setMeta(meta);

            message = String.format("1、数据归档任务【%s】数据归档实例【%s】查询所属任务信息...",
                    taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 查询数据归档任务
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            // The query matches on both id and ARCHIVING status, so a task in any other status is
            // reported below as not existing.
            List<Map<String, Object>> taskList = taskRs.search(Filter.AND(Filter.equal("id", taskId),
                            Filter.equal("status", TaskStatus.ARCHIVING.getV())),
                    Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskList)) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到任务不存在", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            Map<String, Object> task = taskList.get(0);
            // 数据源类型
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));
            // Only the TDENGINE source type is handled; any other type ends the run as a failure,
            // with getL2 supplying the type's label for the message.
            if (!srcType.equals(SourceType.TDENGINE)) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到数据源类型【%s】暂未支持",
                        taskId, aInstanceId, srcType.getL2());
                LOGGER.error(message);
                omsLogger.error(message);
                return new ProcessResult(false, message);
            }
            // 数据源连接，移除业务数据源配置
            Map<String, Object> srcConfigs = MapUtils.getMap(task, "source_configuration");
            // getMap returns the map held in the task record, so removing business_data here also
            // drops it from the source_configuration saved on the new instance in step 5;
            // per-table connection details are taken from the datasource list built in step 6.
            if (MapUtils.isNotEmpty(srcConfigs)) {
                srcConfigs.remove("business_data");
            }

            message = String.format("2、数据归档任务【%s】数据归档实例【%s】校验任务信息...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 任务是否有效
            if (!CommonUtils.parseBoolean(MapUtils.getString(task, "is_enable"))) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到任务已失效", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            // 任务状态是否为归档中
            TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(task, "status"));
            if (!taskStatus.equals(TaskStatus.ARCHIVING)) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到任务处于【%s】状态", taskId, aInstanceId, taskStatus.getL());
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            message = String.format("3、数据归档任务【%s】数据归档实例【%s】查询最新一次历史数据归档实例...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 查询最新一条历史数据归档任务实例
            Map<String, Object> aInstanceLast = null;
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            // Sorting by create_date descending makes the first row the latest instance of this
            // task, whatever its status. With no history, aInstanceLast stays null and the window
            // comes from the strategy alone.
            List<Map<String, Object>> aInstanceList = aInstanceRs.search(Filter.equal("task_id", taskId),
                    Collections.singletonList("*"), 1, 0, "create_date DESC");
            if (CollectionUtils.isNotEmpty(aInstanceList)) {
                aInstanceLast = aInstanceList.get(0);
            }

            message = String.format("4、数据归档任务【%s】数据归档实例【%s】获取数据归档范围...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 数据开始/结束时间
            Tuple<LocalDateTime, LocalDateTime> timeRange = getArchiveTimeRange(task, aInstanceLast, mockCurTime);
            // A null bound becomes an empty string, and these strings are what get stored on the
            // instance and passed to every sub task.
            String strStartTime = !Objects.isNull(timeRange.getItem1()) ? timeRange.getItem1().format(ArchiveConstants.DATE_TIME_DTF) : "";
            String strEndTime = !Objects.isNull(timeRange.getItem2()) ? timeRange.getItem2().format(ArchiveConstants.DATE_TIME_DTF) : "";
            // A start later than the end and two empty bounds are both reported as success, with
            // no instance created. Any other combination goes on to archive, including a
            // FULL_TIME_RANGE run with no history, where only the end is set.
            if (StringUtils.isNotBlank(strStartTime) && StringUtils.isNotBlank(strEndTime)
                    && timeRange.getItem1().isAfter(timeRange.getItem2())) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到备份起始时间【%s】> 备份结束时间【%s】",
                        taskId, aInstanceId, strStartTime, strEndTime);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            } else if (StringUtils.isBlank(strStartTime) && StringUtils.isBlank(strEndTime)) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】查询到备份查询起始时间 > 昨天最大时间",
                        taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }
            message = String.format("数据归档任务【%s】数据归档实例【%s】获取数据归档范围，查询字段【time】，查询范围:【%s ~ %s】",
                    taskId, aInstanceId, strStartTime, strEndTime);
            LOGGER.info(message);
            omsLogger.info(message);

            message = String.format("5、数据归档任务【%s】数据归档实例【%s】创建新数据归档实例...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 新增数据归档实例
            aInstanceRs.create(new ArrayList<Map<String, Object>>() {{
                // The instance copies the task's source, target and strategy settings but replaces
                // source_strategy_configuration with the concrete query_start_time and
                // query_end_time. On the next run, getArchiveTimeRange reads that query_end_time
                // from the latest instance to choose its start day.
                add(new HashMap<String, Object>() {{
                    put("id", aInstanceId);
                    put("task_id", taskId);
                    put("pj_task_id", pjTaskId);
                    put("pj_instance_id", pjInstanceId);

                    put("source_type", MapUtils.getIntValue(task, "source_type"));
                    put("source_configuration", MapUtils.getMap(task, "source_configuration"));
                    put("source_strategy_type", MapUtils.getIntValue(task, "source_strategy_type"));
                    put("source_strategy_configuration", new HashMap<String, Object>() {{
                        put("query_start_time", strStartTime);
                        put("query_end_time", strEndTime);
                    }});
                    put("target_type", MapUtils.getIntValue(task, "target_type"));
                    put("target_configuration", MapUtils.getMap(task, "target_configuration"));
                    put("target_strategy_type", MapUtils.getIntValue(task, "target_strategy_type"));
                    put("target_strategy_configuration", MapUtils.getMap(task, "target_strategy_configuration"));

                    // The status starts as PENDING. It becomes FAILED or SUCCEED in the update
                    // after all datasources finish, or FAILED in the catch block.
                    put("status", InstanceStatus.PENDING.getV());
                    put("start_time", execStartTime.format(ArchiveConstants.DATE_SECOND_DTF));
                }});
            }});

            message = String.format("6、数据归档任务【%s】数据归档实例【%s】执行...", taskId, aInstanceId);
            LOGGER.info(message);
            omsLogger.info(message);
            // 数据归档实例状态
            AtomicReference<InstanceStatus> aInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);
            // 多表并行执行
            Meta finalMeta = meta;
            // The lambda below needs an effectively final reference, which meta is not because it
            // is assigned inside the try, hence finalMeta. The datasource list is built for this
            // task id; each entry carries url, user, password, database and a list of (stable,
            // table) pairs under tables.
            IDatasourceUtils datasourceUtils = new BusinessDataDatasourceUtils(meta, taskId);
            List<Map<String, Object>> datasourceList = datasourceUtils.getDatasourceList();
            // Datasources are processed one after another; only the tables of one datasource run
            // in parallel, because the loop awaits that datasource's latch before moving on. For
            // example, two datasources with three and five tables give a latch of 3, then a latch
            // of 5.
            for (Map<String, Object> datasource : datasourceList) {
                String dsUrl = MapUtils.getString(datasource, "url");
                String dsUser = MapUtils.getString(datasource, "user");
                String dsPassword = MapUtils.getString(datasource, "password");
                String dsDatabase = MapUtils.getString(datasource, "database");
                // The latch is sized to the table count, so an empty list gives a count of zero
                // and the wait returns at once; a missing tables entry yields null, which throws
                // on size() and reaches the outer catch.
                List<Tuple<String, String>> tables = (List<Tuple<String, String>>) MapUtils.getObject(datasource, "tables");
                // 并行执行子线程等待
                CountDownLatch countDownLatch = new CountDownLatch(tables.size());
                for (Tuple<String, String> table : tables) {
                    String dsStable = table.getItem1();
                    String dsTable = table.getItem2();
                    // 每张表提交到线程池执行
                    TaskExecutorService.getExecutorService().execute(() -> {
                        // Exceptions are caught inside each submitted task, so a failing table
                        // does not stop the other tables or escape to the executor.
                        try {
                            // 对表数据进行数据归档
                            DataArchiveSubTask dataArchiveSubTask = new DataArchiveSubTask(finalMeta, new HashMap<String, Object>() {{
                                // Each sub task gets its own parameter map. It carries the same
                                // scheduler ids, task id and window as the instance, but a
                                // source_configuration narrowed to one datasource connection plus
                                // one stable and table name.
                                put("pj_task_id", pjTaskId);
                                put("pj_instance_id", pjInstanceId);

                                put("task_id", taskId);
                                put("instance_id", aInstanceId);

                                put("source_type", MapUtils.getIntValue(task, "source_type"));
                                put("source_configuration", new HashMap<String, Object>() {{
                                    put("url", dsUrl);
                                    put("user", dsUser);
                                    put("password", dsPassword);
                                    put("database", dsDatabase);
                                    put("stable", dsStable);
                                    put("table", dsTable);
                                }});
                                put("source_strategy_type", MapUtils.getIntValue(task, "source_strategy_type"));
                                put("source_strategy_configuration", new HashMap<String, Object>() {{
                                    put("query_start_time", strStartTime);
                                    put("query_end_time", strEndTime);
                                }});
                                put("target_type", MapUtils.getIntValue(task, "target_type"));
                                put("target_configuration", MapUtils.getMap(task, "target_configuration"));
                                put("target_strategy_type", MapUtils.getIntValue(task, "target_strategy_type"));
                                put("target_strategy_configuration", MapUtils.getMap(task, "target_strategy_configuration"));
                            }});
                            // run() is called directly, so the sub task executes on the executor
                            // thread that the latch is counting.
                            dataArchiveSubTask.run();
                            String msg = String.format("数据归档任务【%s】数据归档实例【%s】针对表【%s.%s】数据归档成功", taskId, aInstanceId, dsDatabase, dsTable);
                            LOGGER.info(msg);
                        } catch (Exception e1) {
                            // The shared AtomicReference is only ever changed from SUCCEED to
                            // FAILED, so one failed table marks the whole instance failed, and
                            // concurrent writers can only store that same value.
                            aInstanceStatus.set(InstanceStatus.FAILED);
                            String msg = String.format("数据归档任务【%s】数据归档实例【%s】针对表【%s.%s】数据归档失败", taskId, aInstanceId, dsDatabase, dsTable);
                            LOGGER.error(msg, e1);
                            omsLogger.error(msg, e1);
                        } finally {
                            // Counting down in finally releases the waiting thread even when the
                            // sub task throws.
                            countDownLatch.countDown();
                        }
                    });
                }
                // 等待所有子线程执行完成
                countDownLatch.await();
            }
            // 更新数据归档任务实例状态
            if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                // Runs after every datasource's latch has been awaited, so the status read here
                // already reflects all tables; end_time uses DATE_SECOND_DTF, like start_time.
                aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                }});
            } else {
                aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.SUCCEED.getV());
                }});
            }

            // The scheduler result mirrors the instance status: false when any table failed, true
            // otherwise.
            if (aInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                message = String.format("数据归档任务【%s】数据归档实例【%s】执行失败", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(false, message);
            } else {
                message = String.format("数据归档任务【%s】数据归档实例【%s】执行成功", taskId, aInstanceId);
                LOGGER.info(message);
                omsLogger.info(message);
                return new ProcessResult(true, message);
            }
        } catch (Exception e) {
            // Any exception from the steps above lands here, including an interrupted wait or a
            // parse failure in the window calculation. It is logged at info level with its stack
            // trace, and the instance is marked FAILED before a failed result is returned.
            message = String.format("数据归档任务【%s】数据归档实例【%s】数据归档发生异常, 详情: %s", taskId, aInstanceId, e.getMessage());
            LOGGER.info(message, e);
            omsLogger.info(message, e);
            // 更新数据归档任务实例状态
            RecordSet aInstanceRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_instance");
            aInstanceRs.browse(aInstanceId).update(new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(ArchiveConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.FAILED.getV());
            }});
            return new ProcessResult(false, message);
        } finally {
            // 更新数据归档任务状态
            RecordSet taskRs = CommonUtils.getRecordSetByModelName(meta, "iiot_data_archive_task");
            // The task is re-read by id only, without the ARCHIVING filter, so the schedule check
            // also runs after early returns and after failures.
            List<Map<String, Object>> taskList = taskRs.search(Filter.equal("id", taskId),
                    Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isNotEmpty(taskList)) {
                // 复制为可修改的 Map
                Map<String, Object> task = new HashMap<>(taskList.get(0));
                if (MapUtils.isNotEmpty(task)) {
                    // When CommonUtils.checkTaskOutOfDate reports the schedule type and
                    // configuration as past their end, the task is moved to FINISHED through its
                    // updateTask method; otherwise its status is left as it is.
                    ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                    Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                    if (CommonUtils.checkTaskOutOfDate(scheduleType, scheduleConfigs)) {
                        taskRs.browse(taskId).call("updateTask", new HashMap<String, Object>() {{
                            put("status", TaskStatus.FINISHED.getV());
                        }});
                    }
                }
            }
            // 关闭元数据对象
            if (!Objects.isNull(meta)) {
                // The thread-bound context is removed before the Meta is flushed and closed, so
                // the thread keeps no reference to a closed Meta; a null meta skips this cleanup.
                BaseContextHandler.remove();
                meta.flush();
                meta.close();
            }
        }
    }

    /**
     * 获取数据归档的时间范围
     *
     * @param task          数据归档任务记录
     * @param aInstanceLast 历史数据归档任务实例记录
     * @param mockCurTime   模拟当前时间，为空时使用系统当前时间
     * @return [推荐查询起始时间，推荐查询结束时间]
     */
    private Tuple<LocalDateTime, LocalDateTime> getArchiveTimeRange(Map<String, Object> task, Map<String, Object> aInstanceLast, LocalDateTime mockCurTime) {
        // 当前日期参考一律转化成: yyyy-MM-dd 23:59:59.999
        // 前一天
        LocalDateTime yesterday = Objects.isNull(mockCurTime) ? LocalDateTime.now().minusDays(1).with(LocalTime.MAX) :
                mockCurTime.minusDays(1).with(LocalTime.MAX);
        // yesterday is the end of the previous day, set with LocalTime.MAX. For a current or mock
        // time of 10:15 on day D it is D-1 at 23:59:59.999999999, so data from the current day is
        // never queried.
        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");
        // 查询时间起始/结束时间
        LocalDateTime queryStartTime = null;
        LocalDateTime queryEndTime = null;
        // Either bound may come back null. process archives with an empty start when only the end
        // is set, and treats two null bounds as nothing to archive.
        switch (srcStrategyType) {
            case FULL_TIME_RANGE:
                // With history, the start is midnight of the day after the previous
                // query_end_time. A previous end of D-2 23:59:59.999 gives D-1 00:00 to yesterday,
                // exactly one day. A second run on the same day D starts at D 00:00, after the
                // end, so process returns success without archiving.
                if (MapUtils.isNotEmpty(aInstanceLast)) {
                    Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(aInstanceLast, "source_strategy_configuration");
                    // 设置开始时间为历史归档的下一天
                    String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                    queryStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF)
                            .plusDays(1).with(LocalTime.MIN);
                }
                queryEndTime = yesterday;
                break;
            // The custom range is bounded by the configured query_start_time and query_end_time,
            // and history only moves its start forward to the day after the last archived end.
            case CUSTOM_TIME_RANGE:
                // 数据归档起始时间
                LocalDateTime qStartTime = null;
                if (MapUtils.isNotEmpty(aInstanceLast)) {
                    Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(aInstanceLast, "source_strategy_configuration");
                    // 设置开始时间为历史归档的下一天
                    String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                    qStartTime = LocalDateTime.parse(strQueryEndTime, ArchiveConstants.DATE_TIME_DTF)
                            .plusDays(1).with(LocalTime.MIN);
                } else {
                    String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "query_start_time");
                    // The configured start is completed with ":00.000" before parsing with
                    // DATE_TIME_DTF, so it is expected without seconds and begins at the start of
                    // its minute.
                    qStartTime = LocalDateTime.parse(strQueryStartTime + ":00.000", ArchiveConstants.DATE_TIME_DTF);
                }
                // 数据归档结束时间
                String strQueryEndTime = MapUtils.getString(srcStrategyConfigs, "query_end_time");
                // The configured end is completed with ":59.999", so the window covers the whole
                // last configured minute.
                LocalDateTime qEndTime = LocalDateTime.parse(strQueryEndTime + ":59.999", ArchiveConstants.DATE_TIME_DTF);
                // 判断数据归档起始时间/昨天 在指定时间范围 大小
                // 1、数据归档起始时间 < 昨天 < 数据归档结束时间
                if (yesterday.isAfter(qStartTime) && yesterday.isBefore(qEndTime)) {
                    // Yesterday lies strictly inside the range, so the window runs from the start
                    // up to yesterday and leaves the rest for later runs. A range of D-10 to D+5
                    // with no history gives D-10 00:00 to D-1 end of day, and the next day's run
                    // continues from D 00:00.
                    queryStartTime = qStartTime;
                    queryEndTime = yesterday;
                } else if (yesterday.isAfter(qEndTime)) {
                    // 2、数据归档起始时间 < 数据归档结束时间 < 昨天
                    queryStartTime = qStartTime;
                    // Yesterday is past the configured end, so the window stops at qEnd. Once a
                    // run has covered qEnd, the next start is the following midnight, later than
                    // qEnd, and process returns success without archiving. Yesterday on or before
                    // qStart leaves both bounds null.
                    queryEndTime = qEndTime;
                }
                // 其余情况起始/结束时间均为空
                break;
            default:
                // Any other strategy type throws DataArchiveException, which process handles in
                // its catch block as a failed run.
                throw new DataArchiveException(String.format("系统暂未支持源端策略类型:【%s】", srcStrategyType.getL()));
        }

        return new Tuple<>(queryStartTime, queryEndTime);
    }
}
