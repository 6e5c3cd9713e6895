/*
 * Runs one data backup for a task as a PowerJob processor: it loads the task, checks that it is
 * active and that its source is TDengine, and works out a time range from the most recent earlier
 * backup instance. It then stores a new instance record and copies every child table of each
 * configured super table in parallel on a shared executor. The instance status and counts are set
 * when the copy ends. The bInstanceStatus holder is written by worker threads and read in the
 * finally block, which may mark the task FINISHED once its schedule has run out.
 */
package com.lanrilor.iiot.apps.backup.processors;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.IncrSyncType;
import com.lanrilor.iiot.apps.backup.common.InstanceStatus;
import com.lanrilor.iiot.apps.backup.common.RecordStatus;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.SourceStrategyType;
import com.lanrilor.iiot.apps.backup.common.SourceType;
import com.lanrilor.iiot.apps.backup.common.TaskStatus;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.iiot.apps.backup.tasks.DataBackupSubTask;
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
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.core.processor.ProcessResult;
import tech.powerjob.worker.core.processor.TaskContext;
import tech.powerjob.worker.core.processor.sdk.BasicProcessor;
import tech.powerjob.worker.log.OmsLogger;

/**
 * @description: 数据备份任务执行
 */
public class DataBackupTaskProcessor implements BasicProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataBackupTaskProcessor.class);

    /**
     * Steps run in a fixed order, and each early return gives back a ProcessResult without
     * throwing. The returns before the instance is created leave bInstanceStatus at SUCCEED, so
     * the finally block still checks whether the task has run past its schedule. Any exception
     * thrown on this thread, including InterruptedException from a latch wait, goes to the catch.
     * The catch marks the instance FAILED.
     */
    @Override
    public ProcessResult process(TaskContext taskContext) throws Exception {
        OmsLogger omsLogger = taskContext.getOmsLogger();
        LocalDateTime execStartTime = LocalDateTime.now();
        Long pjTaskId = taskContext.getJobId();
        Long pjInstanceId = taskContext.getInstanceId();
        // taskId is read before the try block, so a failure while parsing the job parameters
        // leaves process without touching any backup instance or task.
        String taskId = JSON.parseObject(taskContext.getJobParams()).getString("task_id");
        // A new id on every run; it keys the instance record created in step 5, and the backup
        // records are filtered by it.
        String bInstanceId = IdGenerator.nextId();
        String message = null;
        // This holder starts as SUCCEED and only ever moves to FAILED. It must be a shared mutable
        // holder because the executor lambdas set it, and both the post-loop check and the finally
        // block read it.
        AtomicReference<InstanceStatus> bInstanceStatus = new AtomicReference<>(InstanceStatus.SUCCEED);

        try {
            message = String.format("1、数据备份任务【%s】备份实例【%s】查询所属任务信息...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);

            // The task is matched on both id and BACKUPING status, so a task in any other state
            // looks "not found" here and the run returns false.
            List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(Filter.AND(
                    Filter.equal("id", taskId),
                    Filter.equal("status", TaskStatus.BACKUPING.getV())
            ), Collections.singletonList("*"), 1, 0, "");
            if (CollectionUtils.isEmpty(taskList)) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到任务不存在",taskId, bInstanceId);
                LOGGER.info(message); omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            Map<String, Object> task = taskList.get(0);

            // The source configuration is rewritten in place by CommonUtils.toObjects. The later
            // reads of its "objects" list, and the copy stored on the instance, see the rewritten
            // form.
            if (task.containsKey("source_configuration")) {
                task.put("source_configuration", CommonUtils.toObjects(MapUtils.getMap(task, "source_configuration")));
            }

            // Only TDengine sources go on; any other source type ends the run with a false result
            // and no instance is created.
            SourceType srcType = SourceType.of(MapUtils.getIntValue(task, "source_type"));
            if (!srcType.equals(SourceType.TDENGINE)) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到源端数据源类型【%s】暂未支持",taskId, bInstanceId, srcType.getL2());
                LOGGER.error(message);
                omsLogger.error(message);
                return new ProcessResult(false, message);
            }

            message = String.format("2、数据备份任务【%s】备份实例【%s】校验任务信息...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);

            // is_enable is stored as a string and turned into a boolean by
            // CommonUtils.parseBoolean; a disabled task returns false before any instance exists.
            if (!CommonUtils.parseBoolean(MapUtils.getString(task, "is_enable"))) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到任务已失效", taskId, bInstanceId);
                LOGGER.info(message); omsLogger.info(message);
                return new ProcessResult(false, message);
            }
            TaskStatus taskStatus = TaskStatus.of(MapUtils.getIntValue(task, "status"));
            if (!taskStatus.equals(TaskStatus.BACKUPING)) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到任务处于【%s】状态", taskId, bInstanceId, taskStatus.getL());
                LOGGER.info(message); omsLogger.info(message);
                return new ProcessResult(false, message);
            }

            message = String.format("3、数据备份任务【%s】备份实例【%s】查询最新一次历史备份实例...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);

            Map<String, Object> bInstanceLast = null;
            // Only ids of successful backup-restore instances for this task are fetched; whether
            // the list is empty decides how the previous run is chosen.
            List<Map<String, Object>> rInstanceList = AsyncBackupRestoreUtils.doSearchBackupRestoreInstance(Filter.AND(
                    Filter.equal("task_id", taskId),
                    Filter.equal("status", InstanceStatus.SUCCEED.getV())
            ), Collections.singletonList("id"), 100000, 0, "");
            // If any restore has succeeded, every successful backup instance and those restore
            // instances are deleted. bInstanceLast then stays null, so the time range is worked
            // out as if the task had never been backed up.
            if (CollectionUtils.isNotEmpty(rInstanceList)) {
                List<Map<String, Object>> aInstanceList = AsyncBackupUtils.doSearchBackupInstance(Filter.AND(
                        Filter.equal("task_id", taskId),
                        Filter.equal("status", InstanceStatus.SUCCEED.getV())
                ), Collections.singletonList("id"), 100000, 0, "");
                List<String> aInstanceIds = aInstanceList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
                AsyncBackupUtils.doDeleteBackupInstance(Filter.in("id", aInstanceIds), true);

                List<String> rInstanceIds = rInstanceList.stream().map(m -> MapUtils.getString(m, "id")).collect(Collectors.toList());
                AsyncBackupRestoreUtils.doDeleteBackupRestoreInstance(Filter.in("id", rInstanceIds), true);
            } else {
                // Otherwise the newest backup instance by create_date, of any status, becomes the
                // reference whose query_end_time sets the next start.
                List<Map<String, Object>> bInstanceLastList = AsyncBackupUtils.doSearchBackupInstance(Filter.equal("task_id", taskId), Collections.singletonList("*"), 1, 0, "create_date DESC");
                if (CollectionUtils.isNotEmpty(bInstanceLastList)) {
                    bInstanceLast = bInstanceLastList.get(0);
                }
            }

            message = String.format("4、数据备份任务【%s】备份实例【%s】获取数据备份范围...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);

            // Null ends become empty strings because these strings are what get stored as
            // query_start_time/query_end_time on the instance, and a later run parses
            // query_end_time back with the same DATE_TIME_DTF.
            Tuple<LocalDateTime, LocalDateTime> timeRange = getBackupTimeRange(task, bInstanceLast);
            String strStartTime = !Objects.isNull(timeRange.getItem1()) ? timeRange.getItem1().format(BackupConstants.DATE_TIME_DTF) : "";
            String strEndTime = !Objects.isNull(timeRange.getItem2()) ? timeRange.getItem2().format(BackupConstants.DATE_TIME_DTF) : "";

            // Nothing is left to copy, so this counts as success. Example: after a run that ended
            // at yesterday 23:59:59.999…, a second run on the same day starts at today 00:00,
            // which is after yesterday's end.
            if (StringUtils.isNotBlank(strStartTime) && timeRange.getItem1().isAfter(timeRange.getItem2())) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到备份起始时间【%s】> 备份结束时间【%s】", taskId, bInstanceId, strStartTime, strEndTime);
                LOGGER.info(message); omsLogger.info(message);
                return new ProcessResult(true, message);
            } else if (StringUtils.isBlank(strStartTime) && StringUtils.isBlank(strEndTime)) {
                message = String.format("数据备份任务【%s】备份实例【%s】查询到备份查询起始时间 > 昨天最大时间", taskId, bInstanceId);
                LOGGER.info(message); omsLogger.info(message);
                return new ProcessResult(true, message);
            }

            message = String.format("数据备份任务【%s】备份实例【%s】获取数据备份范围，查询字段【time】，查询范围:【%s ~ %s】", taskId, bInstanceId, strStartTime, strEndTime);
            LOGGER.info(message); omsLogger.info(message);

            message = String.format("5、数据备份任务【%s】备份实例【%s】创建当前实例...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);

            // The instance is stored as PENDING with zero counts and start_time from
            // execStartTime. Its source_strategy_configuration holds the computed range rather
            // than the task's own strategy settings, which is what lets the next run continue from
            // query_end_time.
            AsyncBackupUtils.doCreateBackupInstance(new ArrayList<Map<String, Object>>(){{
                add(new HashMap<String, Object>() {{
                    put("id", bInstanceId);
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
                    put("status", InstanceStatus.PENDING.getV());
                    put("data_pre_backup_cnt", 0);
                    put("data_backup_cnt", 0);
                    put("start_time", execStartTime.format(BackupConstants.DATE_SECOND_DTF));
                }});
            }});

            // The subtasks receive the instance map as read back from storage, not the map built
            // above.
            List<Map<String, Object>> bInstanceList = AsyncBackupUtils.doSearchBackupInstance(Filter.equal("id", bInstanceId), Collections.singletonList("*"), 1, 0, "");
            Map<String, Object> bInstance = bInstanceList.get(0);

            message = String.format("6、数据备份任务【%s】备份实例【%s】执行...", taskId, bInstanceId);
            LOGGER.info(message); omsLogger.info(message);
            // The status moves to RUNNING before any subtask is submitted, so a failure in a
            // subtask or in the catch overwrites RUNNING and never PENDING.
            AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                put("status", InstanceStatus.RUNNING.getV());
            }});

            // The counters are shared by all subtasks across every super table of the instance;
            // only the failure path reads them back.
            AtomicLong atomicDataPreBackupCnt = new AtomicLong(0);
            AtomicLong atomicDataBackupCnt = new AtomicLong(0);

            Map<String, Object> srcConfigs = MapUtils.getMap(task, "source_configuration");
            Map<String, Object> dstConfigs = MapUtils.getMap(task, "target_configuration");

            // Each entry in "objects" names a database and its "tables", which are treated here as
            // super table names.
            List<Map<String, Object>> dsObjects = (List<Map<String, Object>>)MapUtils.getObject(srcConfigs, "objects");
            for (Map<String, Object> dsObject : dsObjects) {
                String dsDatabase = MapUtils.getString(dsObject, "database");
                List<String> dsStables = (List<String>)MapUtils.getObject(dsObject, "tables");

                // Super tables are handled one after another: the latch wait at the end of each
                // pass blocks until all of that super table's child tables are done.
                for (String dsStable : dsStables) {
                    List<String> dsTables = TDengineUtils.getTableListInStable(srcConfigs, dsDatabase, dsStable);
                    // A super table with no child tables is skipped. Records of this instance are
                    // removed for this database when they name this super table, or when they have
                    // no super table and are not SUCCEED.
                    if (CollectionUtils.isEmpty(dsTables)) {
                        LOGGER.info("数据备份任务【{}】备份实例【{}】超级表【{}.{}】没有子表", taskId, bInstanceId, dsDatabase, dsStable);
                        AsyncBackupUtils.doDeleteBackupRecord(Filter.AND(
                                Filter.equal("task_id", taskId),
                                Filter.equal("instance_id", bInstanceId),
                                Filter.equal("source_database", dsDatabase),
                                Filter.OR(
                                        Filter.equal("source_stable", dsStable),
                                        Filter.AND(
                                                Filter.equalNull("source_stable"),
                                                Filter.notEqual("status", RecordStatus.SUCCEED.getV())
                                        )
                                )
                        ), true);
                        continue;
                    }

                    // The destination database, the super table and its schema are prepared in
                    // this order before any child table is copied, so a failure here reaches the
                    // outer catch and no subtask is started for this super table.
                    TDengineUtils.dbCreate(dstConfigs, dsDatabase, taskId, bInstanceId, true);
                    TDengineUtils.stableCreate(srcConfigs, dstConfigs, dsDatabase, dsStable, taskId, bInstanceId, true);
                    TDengineUtils.syncStableSchema(srcConfigs, dstConfigs, dsDatabase, dsStable, taskId, bInstanceId);

                    // The latch is sized to the child table count. Each runnable counts down in
                    // its finally block, so the await below returns even when a subtask throws; it
                    // has no timeout.
                    CountDownLatch countDownLatch = new CountDownLatch(dsTables.size());
                    for (String dsTable : dsTables) {
                        String finalDatabase = dsDatabase; String finalStable = dsStable; String finalTable = dsTable;
                        // Child tables of one super table run at the same time on the shared
                        // executor, so how many run at once depends on that executor.
                        TaskExecutorService.getExecutorService().execute(() -> {
                            try {
                                DataBackupSubTask subTask = new DataBackupSubTask(bInstance,
                                        finalDatabase, finalStable, finalTable, atomicDataPreBackupCnt, atomicDataBackupCnt);
                                subTask.run();

                                String msg = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】数据备份成功", taskId, bInstanceId, finalDatabase, finalTable);
                                LOGGER.info(msg); omsLogger.info(msg);
                            } catch (Exception e) {
                                // One failing child table marks the whole instance FAILED but does
                                // not stop the others; the loop keeps going and the final outcome
                                // is decided after all super tables.
                                bInstanceStatus.set(InstanceStatus.FAILED);

                                // getRootCause returns null when the exception has no cause
                                Throwable rootCause = ExceptionUtils.getRootCause(e);
                                String msg = String.format("数据备份任务【%s】备份实例【%s】针对表【%s.%s】数据备份失败, 详情：%s",
                                        taskId, bInstanceId, finalDatabase, finalTable, (rootCause != null ? rootCause : e).getMessage());
                                // Each failure writes its own description straight away. When
                                // several tables fail, the stored description is whichever of
                                // these updates lands last.
                                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                                    put("status", InstanceStatus.FAILED.getV());
                                    put("description", msg);
                                }});
                                LOGGER.error(msg, e); omsLogger.error(msg, e);
                            } finally {
                                countDownLatch.countDown();
                            }
                        });

                    }
                    countDownLatch.await();
                }
            }

            // Only the second value of the record stats is used, and only on the success path.
            Tuple<Long, Long> stats = AsyncBackupUtils.doSumBackupRecordStats(bInstanceId);
            if (bInstanceStatus.get().equals(InstanceStatus.FAILED)) {
                message = String.format("数据备份任务【%s】备份实例【%s】执行失败", taskId, bInstanceId);

                AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                    put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                    put("status", InstanceStatus.FAILED.getV());
                    // The pre-backup count is kept at least as large as the backup count; for
                    // example, 80 before and 100 backed up stores 100 for both.
                    put("data_pre_backup_cnt", Math.max(atomicDataPreBackupCnt.get(), atomicDataBackupCnt.get()));
                    put("data_backup_cnt", atomicDataBackupCnt.get());
                }});

                LOGGER.info(message); omsLogger.info(message);
                // Returning false here still runs the finally block, but because the status is
                // FAILED the task is not checked for expiry.
                return new ProcessResult(false, message);
            }

            message = String.format("数据备份任务【%s】备份实例【%s】执行成功", taskId, bInstanceId);
            AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.SUCCEED.getV());
                // On success both counts come from the summed record stats, not from the in-memory
                // counters, and the description is cleared of any earlier text.
                put("data_pre_backup_cnt", stats.getItem2());
                put("data_backup_cnt", stats.getItem2());
                put("description", "");
            }});
            // This instance's records with zero or fewer rows backed up are removed.
            AsyncBackupUtils.doDeleteBackupRecord(Filter.AND(Filter.equal("instance_id", bInstanceId), Filter.lessOrEqual("data_backup_cnt", 0)), true);

            LOGGER.info(message); omsLogger.info(message);

            return new ProcessResult(true, message);
        } catch (Exception e) {
            // The failure is logged at info level with the stack trace. Only end_time and status
            // are updated, so the counts keep whatever was last written.
            message = String.format("数据备份任务【%s】备份实例【%s】执行失败, 详情: %s", taskId, bInstanceId, e.getMessage());
            LOGGER.info(message, e); omsLogger.info(message, e);

            bInstanceStatus.set(InstanceStatus.FAILED);
            AsyncBackupUtils.doUpdateBackupInstance(bInstanceId, new HashMap<String, Object>() {{
                put("end_time", LocalDateTime.now().format(BackupConstants.DATE_SECOND_DTF));
                put("status", InstanceStatus.FAILED.getV());
            }});

            return new ProcessResult(false, message);
        } finally {
            // Runs after every return and after the catch. Only a run whose status is still
            // SUCCEED and whose taskId is present can retire the task; this includes the early
            // returns that never created an instance.
            if (bInstanceStatus.get().equals(InstanceStatus.SUCCEED) && StringUtils.isNotBlank(taskId)) {
                // The task is read again by id alone, with no status filter, so a task that
                // changed state during the run is still found.
                List<Map<String, Object>> taskList = AsyncTaskUtils.doSearchBackupTask(
                        Filter.equal("id", taskId), Collections.singletonList("*"), 1, 0, "");
               if (CollectionUtils.isNotEmpty(taskList)) {
                   Map<String, Object> task = new HashMap<>(taskList.get(0));
                   if (MapUtils.isNotEmpty(task)) {
                       ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));
                       Map<String, Object> scheduleConfigs = MapUtils.getMap(task, "schedule_configuration");
                       // Once the schedule counted from execStartTime has run out, the task
                       // becomes FINISHED, which also keeps it out of the BACKUPING lookup at the
                       // start of later runs.
                       if (CommonUtils.checkTaskOutOfDate(execStartTime, scheduleType, scheduleConfigs)) {
                           AsyncTaskUtils.doUpdateBackupTask(taskId, new HashMap<String, Object>(){{
                               put("status", TaskStatus.FINISHED.getV());
                           }});
                       }
                   }
               }
            }
        }
    }

    /**
     * 获取备份时间范围
     */
    private Tuple<LocalDateTime, LocalDateTime> getBackupTimeRange(Map<String, Object> task,
                                                                   Map<String, Object> bInstanceLast) {
        // The range always ends at the last moment of the day before now (LocalTime.MAX), so
        // today's data, which may still be arriving, is never included.
        LocalDateTime yesterday = LocalDateTime.now().minusDays(1).with(LocalTime.MAX);

        String strTaskCreateTime = MapUtils.getString(task, "create_date");

        SourceStrategyType srcStrategyType = SourceStrategyType.of(MapUtils.getIntValue(task, "source_strategy_type"));
        Map<String, Object> srcStrategyConfigs = MapUtils.getMap(task, "source_strategy_configuration");

        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(task, "schedule_type"));

        // A start left null means no lower bound; process then stores an empty start and backs up
        // everything up to yesterday.
        LocalDateTime queryStartTime = null;
        LocalDateTime queryEndTime = null;
        switch (srcStrategyType) {
            case EXCESS_AND_INCR_SYNC: {
                // For repeating schedules with an earlier instance, the new start is midnight of
                // the day after that instance's query_end_time. For example, an end of day D at
                // 23:59:59.999 gives a start of day D+1 at 00:00, so consecutive ranges neither
                // overlap nor leave a gap.
                if (!ScheduleType.SINGLE_TIME.equals(scheduleType)) {
                    if (MapUtils.isNotEmpty(bInstanceLast)) {
                        Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(bInstanceLast, "source_strategy_configuration");
                        String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                        queryStartTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF).plusDays(1).with(LocalTime.MIN);
                    }
                }

                // A single-time schedule, or a first run, keeps the start null here, so this
                // strategy does a full copy up to yesterday.
                queryEndTime = yesterday;
                break;
            }
            case INCR_SYNC: {
                // Repeating schedules carry on from the previous instance exactly as in the case
                // above; with no previous instance the start stays null.
                if (!ScheduleType.SINGLE_TIME.equals(scheduleType)) {
                    if (MapUtils.isNotEmpty(bInstanceLast)) {
                        Map<String, Object> aSrcStrategyConfigs = MapUtils.getMap(bInstanceLast, "source_strategy_configuration");
                        String strQueryEndTime = MapUtils.getString(aSrcStrategyConfigs, "query_end_time");
                        queryStartTime = LocalDateTime.parse(strQueryEndTime, BackupConstants.DATE_TIME_DTF).plusDays(1).with(LocalTime.MIN);
                    }
                } else {
                    // A single-time schedule takes its start from the task's configured
                    // incremental type instead of from any earlier instance.
                    IncrSyncType incrSyncType = IncrSyncType.of(MapUtils.getIntValue(srcStrategyConfigs, "incr_sync_type"));
                    if (incrSyncType.equals(IncrSyncType.TASK_CREATE_TIME)) {
                        // The create date and custom time are stored without the fraction that
                        // DATE_TIME_DTF needs, so ".000" is appended before parsing.
                        queryStartTime = LocalDateTime.parse(strTaskCreateTime + ".000", BackupConstants.DATE_TIME_DTF);
                    } else if (incrSyncType.equals(IncrSyncType.CUSTOM_TIME)) {
                        String strQueryStartTime = MapUtils.getString(srcStrategyConfigs, "custom_time");
                        queryStartTime = LocalDateTime.parse(strQueryStartTime + ".000", BackupConstants.DATE_TIME_DTF);
                    } else {
                        // Any other incremental type throws; process catches the exception, marks
                        // the run failed and returns false.
                        throw new DataBackupException(String.format("系统暂未支持增量同步类型:【%s】", incrSyncType.getL()));
                    }
                }

                queryEndTime = yesterday;
                break;
            }
            default: {
                // Strategy types other than the two above throw before any instance is created,
                // and process catches the exception like any other failure.
                throw new DataBackupException(String.format("系统暂未支持源端策略类型:【%s】", srcStrategyType.getL()));
            }
        }

        // Either value may be null on return; process turns null into an empty string before
        // storing the range.
        return new Tuple(queryStartTime, queryEndTime);
    }
}
