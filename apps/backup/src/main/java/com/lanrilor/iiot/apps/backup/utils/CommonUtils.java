/*
 * Supports the backup app in four ways: it binds a superuser Meta to the current thread with a
 * cached RBAC token, looks up record sets, judges whether a backup schedule still has a run ahead,
 * and builds PowerJob job requests. It also converts source configs between a flat table list and
 * a per-database list. createMeta and destroyMeta bracket work on a thread, and the token is
 * shared by all threads through one static cache. makeBackupTaskRequest hands
 * schedule_configuration to the private cron and life-cycle builders, which read the same
 * start_time, end_time, execute_time and day keys that the two check methods read. toObjects and
 * fromObjects convert in opposite directions for "database|table" entries, and toMap and toJsonStr
 * move between maps and JSON text.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lanrilor.iiot.apps.backup.common.BackupConstants;
import com.lanrilor.iiot.apps.backup.common.ScheduleType;
import com.lanrilor.iiot.apps.backup.common.WeekDay;
import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.common.enums.DispatchStrategy;
import tech.powerjob.common.enums.ExecuteType;
import tech.powerjob.common.enums.LogLevel;
import tech.powerjob.common.enums.LogType;
import tech.powerjob.common.enums.ProcessorType;
import tech.powerjob.common.enums.TaskTrackerBehavior;
import tech.powerjob.common.enums.TimeExpressionType;
import tech.powerjob.common.model.JobAdvancedRuntimeConfig;
import tech.powerjob.common.model.LifeCycle;
import tech.powerjob.common.model.LogConfig;
import tech.powerjob.common.request.http.SaveJobInfoRequest;

/**
 * <p>
 * 描述: 通用工具类
 **/

public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    // 授权Token缓存
    private static final Cache<String, String> RBAC_TOKEN_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(86400L, TimeUnit.SECONDS).build();

    /**
     * <p> 通过Token方式创建Meta
     *
     * @return com.lanrilor.snest.engine.container.Meta
     **/
    public static Meta createMeta() {
        // The new Meta is bound to the thread first, so the token lookup below uses it.
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        // The token may be null when the rbac_token model has no superuser record, and it is
        // stored as returned. Callers must release this Meta with destroyMeta.
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * <p> 获取超级用户授权Token
     *
     * @return java.lang.String
     **/
    public static String getRbacTokenSuperuser() {
        // The single "token" entry is loaded lazily from the rbac_token model and kept for 24
        // hours after it is written. If no record exists, nothing is cached, the next call queries
        // again, and this returns null. A thread with no Meta bound (a PowerJob worker thread)
        // skips the lookup and gets whatever is cached.
        if (RBAC_TOKEN_CACHE.asMap().isEmpty() && BaseContextHandler.getMeta() != null) {
            // The model is read through the Meta bound to this thread. Only the first matching
            // record's token column is cached.
            RecordSet tokenRecord = BaseContextHandler.getMeta().get("rbac_token");
            List<Map<String, Object>> tokenList = tokenRecord.search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(tokenList)) {
                RBAC_TOKEN_CACHE.put("token", MapUtils.getString(tokenList.get(0), "token"));
            }
        }
        // Reading through asMap does not trigger any loading, so a miss returns null rather than
        // throwing.
        return RBAC_TOKEN_CACHE.asMap().get("token");
    }

    /**
     * <p> 销毁Meta
     **/
    public static void destroyMeta(Meta meta) {
        // Null is ignored. The thread binding is removed before the Meta is flushed and closed, so
        // code that runs later on this thread cannot reach the closed Meta through
        // BaseContextHandler.
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

    /**
     * Resolves the model through the same Meta that rs belongs to.
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {
        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * Any exception from meta.get is logged and turned into a null return, so callers must check
     * the result for null.
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {
        RecordSet rSet = null;
        try {
            rSet = meta.get(mName);
        } catch (Exception e) {
            LOGGER.error("获取模型【{}】失败，请检查模型是否存在", mName, e);
        }
        return rSet;
    }

    public static Boolean parseBoolean(String value) {
        // Only the exact text "1" gives true; blank, "0", "true" and every other value give false.
        // The boxed result is never null.
        return StringUtils.isNotBlank(value) && "1".equals(value);
    }

    /**
     * Returns whether a schedule still has a run ahead. Each recurring branch first moves a past
     * start_time up to now, then finds the first slot strictly after that moment and compares it
     * with end_time. Without end_time, every recurring schedule counts as valid. Unknown types
     * throw DataBackupException, and a missing or malformed time string makes LocalDateTime.parse
     * throw.
     */
    public static boolean checkTaskExeTimeValidation(
            ScheduleType scheduleType,
            Map<String, Object> scheduleConfigs
    ) {
        boolean isValid = false;
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime startTime = null, endTime = null, nextExeTime = null;
        String strStartTime = null, strEndTime = null;
        switch (scheduleType) {
            case SINGLE_TIME:
                // 单次备份
                LocalDateTime exeTime = LocalDateTime.parse(
                        MapUtils.getString(scheduleConfigs, "execute_time"),
                        BackupConstants.DATE_SECOND_DTF
                );
                // The check is strict, so an execute time equal to now is invalid.
                isValid = exeTime.isAfter(now);
                break;
            case EVERY_DAY:
                // 每日备份
                // 计算理论最近一次执行时间
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, BackupConstants.DATE_SECOND_DTF);
                // Clamping to now means a start in the past is judged from the present moment.
                if (startTime.isBefore(now)) {
                    startTime = now;
                }
                // 1:00:00作为每天备份启动时间
                LocalDateTime curDayExeTime = startTime.with(LocalTime.of(1, 0, 0));
                // Example: at 00:30 the slot is 01:00 the same day; at 01:30, or exactly 01:00, it
                // is 01:00 the next day. In both cases the slot is after startTime, so only
                // end_time decides below.
                nextExeTime = curDayExeTime.isAfter(startTime) ? curDayExeTime : curDayExeTime.plusDays(1);
                // 根据理论最近一次执行时间，判断是否将创建任务调度核心系统
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                    // The end comparison is strict, so a slot exactly at end_time makes the
                    // schedule invalid.
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                } else {
                    isValid = true;
                }
                break;
            case EVERY_WEEK:
                // 每周备份
                // 根据开始时间计算下次执行时间
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, BackupConstants.DATE_SECOND_DTF);
                if (startTime.isBefore(now)) {
                    startTime = now;
                }
                int exeWeekDay = MapUtils.getIntValue(scheduleConfigs, "execute_week_day");
                // nextOrSame keeps startTime's own date when it is already the wanted weekday,
                // then sets 02:00. When that is not after startTime (start Monday 10:00, day 1,
                // gives Monday 02:00), the run moves to the following week. execute_week_day
                // goes straight to DayOfWeek.of, so it must be 1..7 (Monday..Sunday) or this
                // throws.
                nextExeTime = startTime.with(
                        TemporalAdjusters.nextOrSame(DayOfWeek.of(exeWeekDay))
                ).with(LocalTime.of(2, 0, 0));
                if (!nextExeTime.isAfter(startTime)) {
                    nextExeTime = nextExeTime.plusWeeks(1L);
                }
                // 根据理论最近一次执行时间，判断是否将创建任务调度核心系统
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                    // The slot is already after startTime because of the step above, so end_time
                    // alone decides here too.
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                } else {
                    isValid = true;
                }
                break;
            case EVERY_MONTH:
                // 每月备份
                // 计算理论最近一次执行时间
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, BackupConstants.DATE_SECOND_DTF);
                if (startTime.isBefore(now)) {
                    startTime = now;
                }
                // A missing execute_month_day is read as 0, and withDayOfMonth throws for 0 or a
                // negative day, since clamping only lowers the value.
                int exeMonthDay = MapUtils.getIntValue(scheduleConfigs, "execute_month_day");
                // The wanted day is clamped to this month's length, so day 31 in a 30-day month
                // gives the 30th at 03:00.
                LocalDateTime curMonthExeTime = startTime.withDayOfMonth(
                        Math.min(
                                exeMonthDay,
                                startTime.toLocalDate().lengthOfMonth()
                        )
                ).with(LocalTime.of(3, 0, 0));
                LocalDate nextMonthDate = startTime.plusMonths(1L).toLocalDate();
                // If this month's slot is not after startTime, the slot moves to next month's
                // clamped day at 00:00 through atStartOfDay. Example: day 15 with startTime on the
                // 20th gives the 15th of next month at 00:00.
                nextExeTime = curMonthExeTime.isAfter(startTime) ? curMonthExeTime : nextMonthDate.withDayOfMonth(
                        Math.min(
                                exeMonthDay,
                                nextMonthDate.lengthOfMonth()
                        )
                ).atStartOfDay();
                // 根据理论最近一次执行时间，判断是否将创建任务调度核心系统
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                } else {
                    isValid = true;
                }
                break;
            default:
                throw new DataBackupException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }
        return isValid;
    }

    /**
     * Decides for the given now whether a schedule has no run left. A one-off run is out of date
     * once now is past execute_time; a recurring one is out of date when its next slot, estimated
     * from now, falls after end_time. A recurring schedule without end_time always returns false,
     * and unknown types throw DataBackupException.
     */
    public static boolean checkTaskOutOfDate(
            LocalDateTime now,
            ScheduleType scheduleType,
            Map<String, Object> scheduleConfigs
    ) {
        switch (scheduleType) {
            case SINGLE_TIME:
                String strExecuteTime = MapUtils.getString(scheduleConfigs, "execute_time");
                LocalDateTime executeTime = LocalDateTime.parse(strExecuteTime, BackupConstants.DATE_SECOND_DTF);
                return now.isAfter(executeTime);
            case EVERY_DAY:
                // The next daily slot is tomorrow at 01:00. Example: now at 23:00 with end_time at
                // 23:59 today gives tomorrow 01:00, which is after the end, so the task is out of
                // date.
                LocalDateTime nextEveryDayExecuteTime = now.plusDays(1L).with(LocalTime.of(1, 0, 0));
                String strEveryDayEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEveryDayEndTime)) {
                    LocalDateTime everyDayEndTime = LocalDateTime.parse(strEveryDayEndTime, BackupConstants.DATE_SECOND_DTF);
                    return nextEveryDayExecuteTime.isAfter(everyDayEndTime);
                }
                break;
            case EVERY_WEEK:
                // The next weekly slot is now plus seven days at 02:00. execute_week_day is not
                // read here, so the slot keeps now's weekday.
                LocalDateTime nextEveryWeekExecuteTime = now.plusWeeks(1L).with(LocalTime.of(2, 0, 0));
                String strEveryWeekEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEveryWeekEndTime)) {
                    LocalDateTime everyWeekEndTime = LocalDateTime.parse(strEveryWeekEndTime, BackupConstants.DATE_SECOND_DTF);
                    return nextEveryWeekExecuteTime.isAfter(everyWeekEndTime);
                }
                break;
            case EVERY_MONTH:
                int exeMonthDay = MapUtils.getIntValue(scheduleConfigs, "execute_month_day");
                LocalDateTime nextMonth = now.plusMonths(1L);
                // If the wanted day does not exist in next month, one more month is added.
                // Example: day 15 gives the 15th of next month at 03:00.
                if (exeMonthDay > nextMonth.toLocalDate().lengthOfMonth()) {
                    nextMonth = nextMonth.plusMonths(1L);
                }
                // The day is clamped by the length of now's month. Example: day 31, with now in a
                // 30-day month and a 31-day next month, gives the 30th of next month at 03:00.
                LocalDateTime nextEveryMonthExecuteTime = nextMonth.withDayOfMonth(
                        Math.min(
                                exeMonthDay,
                                now.toLocalDate().lengthOfMonth()
                        )
                ).with(LocalTime.of(3, 0, 0));
                String strEveryMonthEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEveryMonthEndTime)) {
                    LocalDateTime everyMonthEndTime = LocalDateTime.parse(strEveryMonthEndTime, BackupConstants.DATE_SECOND_DTF);
                    return nextEveryMonthExecuteTime.isAfter(everyMonthEndTime);
                }
                break;
            default:
                throw new DataBackupException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }
        return false;
    }

    /**
     * Builds the PowerJob save request for a recurring or one-off backup run by the built-in
     * DataBackupTaskProcessor, with the backup task id as its only parameter. values must hold
     * schedule_configuration as a Map, and schedule_type is resolved through ScheduleType.of.
     */
    public static SaveJobInfoRequest makeBackupTaskRequest(Map<String, Object> values) {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setEnable(parseBoolean(MapUtils.getString(values, "is_enable")));
        request.setJobName(String.format("%s_%s", "数据备份", MapUtils.getString(values, "name")));
        request.setJobDescription(MapUtils.getString(values, "description"));
        Map<String, Object> params = new HashMap<>();
        // 关联数据备份任务ID
        params.put("task_id", MapUtils.getString(values, "id"));
        // Params become a JSON object keyed by task_id.
        request.setJobParams(JSON.toJSONString(params));
        // Every backup schedule, the one-off kind included, is sent as a cron. A one-off run uses
        // a cron with a year field and a life-cycle window of one hour either side.
        request.setTimeExpressionType(TimeExpressionType.CRON);
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        request.setTimeExpression(makeTimeExpression(scheduleType, scheduleConfigs));
        LifeCycle lifeCycle = makeLifeCycle(scheduleType, scheduleConfigs);
        request.setLifeCycle(lifeCycle);
        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataBackupTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);
        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        // Each instance runs one at a time, with a limit of 86400000 ms, which is 24 hours.
        request.setInstanceTimeLimit(86400000L);
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig()
                .setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));
        return request;
    }

    /**
     * Builds a seconds-first cron whose hours match the slots the check methods assume. Daily runs
     * fire at 01:00:00, weekly runs at 02:00:00 on the cron weekday that WeekDay gives for
     * execute_week_day, and monthly runs at 03:00:00 on execute_month_day.
     */
    private static String makeTimeExpression(ScheduleType schedType, Map<String, Object> schedConfigs) {
        String timeExpression;
        switch (schedType) {
            case EVERY_DAY:
                timeExpression = "0 0 1 * * ?";
                break;
            case EVERY_WEEK:
                int executeWeekDay = MapUtils.getIntValue(schedConfigs, "execute_week_day");
                timeExpression = String.format(
                        "0 0 2 ? * %d",
                        WeekDay.of(executeWeekDay).getCronWeekDay()
                );
                break;
            case EVERY_MONTH:
                int executeMonthDay = MapUtils.getIntValue(schedConfigs, "execute_month_day");
                // The day is written as given, for example day 15 gives "0 0 3 15 * ?".
                timeExpression = String.format("0 0 3 %d * ?", executeMonthDay);
                break;
            case SINGLE_TIME:
            default:
                // Any type not listed above, SINGLE_TIME included, is treated as one run at
                // execute_time, written as a seven-field cron with a year. Example: 08:05:30 on
                // day 9 of month 3 in year Y gives "30 5 8 9 3 ? Y".
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(schedConfigs, "execute_time"),
                        BackupConstants.DATE_SECOND_DTF);
                timeExpression = String.format(
                        "%d %d %d %d %d ? %d",
                        executeTime.getSecond(),
                        executeTime.getMinute(),
                        executeTime.getHour(),
                        executeTime.getDayOfMonth(),
                        executeTime.getMonthValue(),
                        executeTime.getYear()
                );
                break;
        }
        return timeExpression;
    }

    /**
     * Builds the window in which PowerJob may fire the job. Recurring jobs run from start_time to
     * end_time, or to 100 years after start_time when end_time is blank. A one-off job gets
     * execute_time minus one hour to execute_time plus one hour. Unknown types throw
     * DataBackupException.
     */
    private static LifeCycle makeLifeCycle(ScheduleType scheduleType, Map<String, Object> scheduleConfigs) {
        LifeCycle lifeCycle = new LifeCycle();
        LocalDateTime startTime, endTime;
        switch (scheduleType) {
            case EVERY_DAY:
            case EVERY_WEEK:
            case EVERY_MONTH:
                startTime = LocalDateTime.parse(
                        MapUtils.getString(scheduleConfigs, "start_time"),
                        BackupConstants.DATE_SECOND_DTF
                );
                String strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, BackupConstants.DATE_SECOND_DTF);
                } else {
                    endTime = startTime.plusYears(100L);
                }
                break;
            case SINGLE_TIME:
                LocalDateTime executeTime = LocalDateTime.parse(
                        MapUtils.getString(scheduleConfigs, "execute_time"),
                        BackupConstants.DATE_SECOND_DTF
                );
                startTime = executeTime.minusHours(1L);
                endTime = executeTime.plusHours(1L);
                break;
            default:
                throw new DataBackupException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }
        // Local times become epoch milliseconds at a fixed UTC+8 offset rather than the JVM's
        // zone, so both start_time and end_time are read as UTC+8 wall-clock times.
        lifeCycle.setStart(startTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        lifeCycle.setEnd(endTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        return lifeCycle;
    }

    /**
     * Builds a restore job with time expression type API and no cron or life cycle, so it has no
     * schedule of its own. Unlike the backup job, it is dispatched to a random worker.
     */
    public static SaveJobInfoRequest makeRestoreTaskRequest(Map<String, Object> values) {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setEnable(parseBoolean(MapUtils.getString(values, "is_enable")));
        request.setJobName(String.format("%s_%s",
                "数据备份恢复",
                MapUtils.getString(values, "name")));
        request.setJobDescription(MapUtils.getString(values, "description"));
        Map<String, Object> params = new HashMap<>();
        // 关联数据备份任务ID
        params.put("task_id", MapUtils.getString(values, "id"));
        // Carries the task id under the same task_id key as the backup job.
        request.setJobParams(JSON.toJSONString(params));
        request.setTimeExpressionType(TimeExpressionType.API);
        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataBackupRestoreTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.RANDOM);
        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(86400000L);
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig()
                .setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));
        return request;
    }

    /**
     * Builds a compensation job with no params that fires at minute 0 of every hour. The restore
     * counterpart fires at minute 30, so the two never start in the same minute.
     */
    public static SaveJobInfoRequest makeBackupTaskRetryRequest() {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setJobName("数据备份_异常补偿机制");
        request.setTimeExpressionType(TimeExpressionType.CRON);
        request.setTimeExpression("0 0 * * * ?");
        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataBackupRetryTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);
        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(86400000L);
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig()
                .setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));
        return request;
    }

    /**
     * Builds the restore compensation job, which fires at minute 30 of every hour with the same
     * limits as the backup one.
     */
    public static SaveJobInfoRequest makeRestoreTaskRetryRequest() {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setJobName("数据备份恢复_异常补偿机制");
        request.setTimeExpressionType(TimeExpressionType.CRON);
        request.setTimeExpression("0 30 * * * ?");
        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.backup.processors.DataBackupRestoreRetryTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);
        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(86400000L);
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig()
                .setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));
        return request;
    }

    /**
     * Turns the flat "tables" list into an "objects" list grouped by database, copying the other
     * top-level keys into a new map. Example: ["db1|t1","db1|t2","db2|t3","db1"] gives
     * [{database:db1,tables:[t1,t2]},{database:db2,tables:[t3]}]. "tables" must be present and
     * hold strings, or the loop throws.
     */
    public static Map<String, Object> toObjects(Map<String, Object> srcConfigs) {
        Map<String, Object> pSrcConfigs = new HashMap<>(srcConfigs);
        Map<String, List<String>> databases = new HashMap<>();
        List<String> tables = (List<String>) MapUtils.getObject(srcConfigs, "tables");
        for (String table : tables) {
            // Entries without a "|" are skipped, which drops the bare database entries that
            // fromObjects writes. Only the first two parts are used, so "db|a|b" files table a
            // under db.
            String[] dbTableList = table.split("\\|");
            if (dbTableList.length < 2) {
                continue;
            }
            String database = dbTableList[0];
            List<String> tableList = databases.get(database);
            // A new list is created only the first time a database is seen; after that the same
            // list is extended and put back.
            if (CollectionUtils.isEmpty(tableList)) {
                tableList = new ArrayList<>();
            }
            tableList.add(dbTableList[1]);
            databases.put(database, tableList);
        }
        List<Map<String, Object>> objects = new ArrayList<>();
        // Group order follows HashMap iteration, not the order of the input list.
        for (Map.Entry<String, List<String>> entry : databases.entrySet()) {
            objects.add(new HashMap<String, Object>(){
                {
                    put("database", entry.getKey());
                    put("tables", entry.getValue());
                }
            });
        }
        pSrcConfigs.remove("tables");
        pSrcConfigs.put("objects", objects);
        return pSrcConfigs;
    }

    /**
     * Converts in the other direction from toObjects. Each database is written once on its own,
     * then one "database|table" entry per table, so [{database:db1,tables:[t1,t2]}] becomes
     * ["db1","db1|t1","db1|t2"]. "objects" and each entry's "tables" must be present lists, or the
     * loops throw.
     */
    public static Map<String, Object> fromObjects(Map<String, Object> srcConfigs) {
        Map<String, Object> pSrcConfigs = new HashMap<>(srcConfigs);
        List<Map<String, Object>> objects = (List<Map<String, Object>>)MapUtils.getObject(srcConfigs, "objects");
        List<String> tables = new ArrayList<>();
        for (Map<String, Object> object : objects) {
            String database = (String)MapUtils.getObject(object, "database");
            List<String> tableList = (List<String>)MapUtils.getObject(object, "tables");
            tables.add(database);
            for (String table : tableList) {
                tables.add(database + "|" + table);
            }
        }
        pSrcConfigs.remove("objects");
        pSrcConfigs.put("tables", tables);
        return pSrcConfigs;
    }

    /**
     * Parses JSON object text into a map with Jackson, using a new ObjectMapper per call. Any
     * failure, null input included, is logged and rethrown as DataBackupException with the input
     * text in its message.
     */
    public static Map<String, Object> toMap(String strSrcConfigs) {
        ObjectMapper objectMapper = new ObjectMapper();
        Map<String, Object> values;
        try {
            values = objectMapper.readValue(strSrcConfigs, new TypeReference<Map<String, Object>>(){});
        } catch (Exception e) {
            LOGGER.error("将字符串【{}】转换成JSON对象失败", strSrcConfigs);
            throw new DataBackupException(String.format("将字符串【%s】转换成JSON对象失败", strSrcConfigs));
        }
        return values;
    }

    /**
     * Serializes with fastjson, while toMap parses with Jackson.
     */
    public static String toJsonStr(Map<String, Object> srcConfigs) {
        return JSON.toJSONString(srcConfigs);
    }
}
