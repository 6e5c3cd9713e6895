package com.lanrilor.iiot.apps.archive.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.lanrilor.iiot.apps.archive.common.ArchiveConstants;
import com.lanrilor.iiot.apps.archive.common.ScheduleType;
import com.lanrilor.iiot.apps.archive.common.WeekDay;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.Tuple;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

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

import static com.lanrilor.iiot.apps.archive.common.ArchiveConstants.DATE_SECOND_DTF;

/**
 * 通用工具
 */
public class CommonUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommonUtils.class);

    private static final Cache<String, String> RBAC_TOKEN_CACHE = Caffeine.newBuilder()
            .expireAfterWrite(24, TimeUnit.HOURS)
            .build();

    /**
     * 创建后台任务使用的Meta(超级用户)，并绑定到当前线程
     * @return              Meta
     */
    public static Meta createMeta() {
        Meta meta = new Meta("rbac_user_superuser", new HashMap<>());
        BaseContextHandler.setMeta(meta);
        meta.getContext().put("token", getRbacTokenSuperuser());
        return meta;
    }

    /**
     * 获取超级用户授权Token
     * @return              String
     */
    public static String getRbacTokenSuperuser() {
        if (RBAC_TOKEN_CACHE.asMap().isEmpty() && BaseContextHandler.getMeta() != null) {
            RecordSet tokenRecord = BaseContextHandler.getMeta().get("rbac_token");
            List<Map<String, Object>> tokenList = tokenRecord.search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
            if (CollectionUtils.isNotEmpty(tokenList)) {
                RBAC_TOKEN_CACHE.put("token", MapUtils.getString(tokenList.get(0), "token"));
            }
        }
        return RBAC_TOKEN_CACHE.asMap().get("token");
    }

    /**
     * 销毁Meta
     * @param meta          Meta
     */
    public static void destroyMeta(Meta meta) {
        if (!Objects.isNull(meta)) {
            BaseContextHandler.remove();
            meta.flush();
            meta.close();
        }
    }

    /**
     * 异步线程中获取实体集合
     * @param meta          createMeta创建的Meta
     * @param mName         模型名称
     * @return              RecordSet
     */
    public static RecordSet getRecordSetByModelNameInAsync(Meta meta, String mName) {
        return getRecordSetByModelName(meta, mName);
    }

    public static String toJsonStr(Map<String, Object> values) {
        return JSON.toJSONString(values);
    }

    public static Map<String, Object> toMap(String strValues) {
        try {
            return JSONObject.parseObject(strValues);
        } catch (Exception e) {
            LOGGER.error("将字符串【{}】转换成JSON对象失败", strValues);
            throw new DataArchiveException(String.format("将字符串【%s】转换成JSON对象失败", strValues));
        }
    }

    /**
     * 生成 OSS 文件名: 当前日期目录/文件名
     * @param fileName      文件名
     * @return              String
     */
    public static String generateOssFileName(String fileName) {
        return ArchiveConstants.DATE_DTF.format(LocalDateTime.now()) + "/" + fileName;
    }

    /**
     * 子表列表格式化(超级表.子表)
     * @param tables        (超级表, 子表)列表
     * @return              String
     */
    public static String formatTableList(List<Tuple<String, String>> tables) {
        if (CollectionUtils.isEmpty(tables)) {
            return "";
        }
        return tables.stream().map(t -> t.getItem1() + "." + t.getItem2()).collect(Collectors.joining(","));
    }


    /**
     * 获取实体集合
     * @param rs            RecordSet
     * @param mName         模型名称
     * @return              RecordSet
     */
    public static RecordSet getRecordSetByModelName(RecordSet rs, String mName) {

        return getRecordSetByModelName(rs.getMeta(), mName);
    }

    /**
     * 获取实体集合
     * @param meta          Meta
     * @param mName         模型名称
     * @return              RecordSet
     */
    public static RecordSet getRecordSetByModelName(Meta meta, String mName) {

        RecordSet rSet = null;
        try {
            // A failed lookup is logged and swallowed, so callers get null and must check for it.
            rSet = meta.get(mName);
        }catch (Exception e) {
            LOGGER.error("获取模型【{}】失败，请检查模型是否存在", mName, e);
        }

        return rSet;
    }

    /**
     * 解析信号字符串
     * @param value     信号值，1:True; 0:False
     * @return          Boolean
     */
    public static Boolean parseBoolean(String value) {

        // Any text other than exactly "1" gives false, and null or blank input never throws.
        return StringUtils.isNotBlank(value) && "1".equals(value);
    }

    /**
     * 调度任务执行时间合理性校验
     * @param scheduleType      调度类型
     * @param scheduleConfigs   调度配置
     * @return                  true/false
     */
    public static boolean checkTaskExeTimeValidation(ScheduleType scheduleType, Map<String, Object> scheduleConfigs) {

        boolean isValid = false;

        LocalDateTime startTime = null;
        LocalDateTime endTime = null;
        LocalDateTime nextExeTime = null;

        String strStartTime = null;
        String strEndTime = null;

        switch (scheduleType) {
            case SINGLE_TIME:       //指定时间（校验执行时间只能选择未来的一个时间）
                // execute_time must be present and in DATE_SECOND_DTF format. A null or malformed
                // value makes parse throw.
                LocalDateTime exeTime = LocalDateTime.parse(MapUtils.getString(scheduleConfigs, "execute_time"), DATE_SECOND_DTF);
                isValid = exeTime.isAfter(LocalDateTime.now());
                break;
            case EVERY_DAY:         //每天
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, DATE_SECOND_DTF);
                //起始时间当天的凌晨1点
                LocalDateTime curDayExeTime = startTime.with(LocalTime.of(1, 0, 0));
                // Picks today's 01:00 if it is still later than the start time, otherwise
                // tomorrow's. Example: start 2024-05-10 00:30 gives 05-10 01:00; start 05-10 08:00
                // gives 05-11 01:00. This matches the 01:00 cron built in makeTimeExpression, so
                // the two hours must change together.
                nextExeTime = curDayExeTime.isAfter(startTime) ? curDayExeTime : curDayExeTime.plusDays(1);
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, DATE_SECOND_DTF);
                    // The next run must fall strictly inside the start and end times. An end time
                    // that is at or before the first 01:00 run makes the schedule invalid, because
                    // it would never fire.
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                }else {
                    isValid = nextExeTime.isAfter(startTime);
                }
                break;
            case EVERY_WEEK:        //每周
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, DATE_SECOND_DTF);
                // This uses ISO numbering, Monday = 1. The cron string maps the same value through
                // WeekDay.getCronWeekDay, so both places must agree on the meaning.
                int exeWeekDay = MapUtils.getIntValue(scheduleConfigs, "execute_week_day");
                //起始时间当天或之后的指定星期几的凌晨2点
                nextExeTime = startTime.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(exeWeekDay))).with(LocalTime.of(2, 0, 0));
                nextExeTime = nextExeTime.isAfter(startTime) ? nextExeTime : nextExeTime.plusWeeks(1);
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, DATE_SECOND_DTF);
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                }else {
                    isValid = nextExeTime.isAfter(startTime);
                }
                break;
            case EVERY_MONTH:       //每月
                strStartTime = MapUtils.getString(scheduleConfigs, "start_time");
                startTime = LocalDateTime.parse(strStartTime, DATE_SECOND_DTF);
                int exeMonthDay = MapUtils.getIntValue(scheduleConfigs, "execute_month_day");
                //起始时间所在月的指定日期的凌晨3点
                LocalDateTime curMonthExeTime = startTime.withDayOfMonth(Math.min(exeMonthDay, startTime.toLocalDate().lengthOfMonth())).with(LocalTime.of(3, 0, 0));
                LocalDate nextMonthDate = startTime.plusMonths(1).toLocalDate();
                // If this month's run time has already passed, the run moves to the same clamped
                // day next month. Example: start 2024-01-31 10:00 with day 31 gives 2024-02-29
                // 03:00.
                nextExeTime = curMonthExeTime.isAfter(startTime) ? curMonthExeTime : nextMonthDate.withDayOfMonth(Math.min(exeMonthDay, nextMonthDate.lengthOfMonth())).atTime(3, 0, 0);
                strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, DATE_SECOND_DTF);
                    isValid = nextExeTime.isAfter(startTime) && nextExeTime.isBefore(endTime);
                }else {
                    isValid = nextExeTime.isAfter(startTime);
                }
                break;
            default:
                // Every type besides the four above fails loudly here instead of returning false.
                throw new DataArchiveException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }


        return isValid;
    }

    /**
     * 检查过期任务
     * @param now               判断时刻
     * @param scheduleType      调度类型
     * @param scheduleConfigs   调度配置
     * @return                  true/false
     */
    public static boolean checkTaskOutOfDate(LocalDateTime now, ScheduleType scheduleType, Map<String, Object> scheduleConfigs) {
        // Returns true once a task can no longer run: a single time in the past, or a recurring
        // task whose end time has passed. Types outside the four handled cases throw
        // DataArchiveException.
        boolean isOutOfDate;

        LocalDateTime endTime;

        switch (scheduleType) {
            case SINGLE_TIME:       //指定时间（执行时间【过去时间】）
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(scheduleConfigs, "execute_time"), DATE_SECOND_DTF);
                // A single run counts as out of date as soon as the current time passes it. The
                // one-hour margin in makeLifeCycle plays no part here.
                isOutOfDate = now.isAfter(executeTime);
                break;
            case EVERY_DAY:         //每天
            case EVERY_WEEK:        //每周
            case EVERY_MONTH:       //每月
                String strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, DATE_SECOND_DTF);
                    isOutOfDate = now.isAfter(endTime);
                }else {
                    //无结束时间不做过期处理
                    isOutOfDate = false;
                }
                break;
            default:
                throw new DataArchiveException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }

        return isOutOfDate;
    }

    /**
     * 制作数据归档任务
     * @param values            任务参数
     * @return                  SaveJobInfoRequest
     */
    public static SaveJobInfoRequest makeArchiveTaskRequest(Map<String, Object> values) {
        SaveJobInfoRequest request = new SaveJobInfoRequest();
        // Only the exact string "1" enables the job. Any other value, or a missing one, leaves it
        // disabled.
        request.setEnable(CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable")));

        request.setJobName(String.format("%s_%s", "数据归档", MapUtils.getString(values, "name")));
        request.setJobDescription(MapUtils.getString(values, "description"));

        Map<String, Object> params = new HashMap<>();
        // The processor receives only the task id as JSON, {"task_id": "..."}, and looks
        // everything else up itself.
        params.put("task_id", MapUtils.getString(values, "id"));
        request.setJobParams(JSON.toJSONString(params));

        //时间表达式类型
        request.setTimeExpressionType(TimeExpressionType.CRON);
        //调度类型
        ScheduleType scheduleType = ScheduleType.of(MapUtils.getIntValue(values, "schedule_type"));
        //调度配置
        Map<String, Object> scheduleConfigs = MapUtils.getMap(values, "schedule_configuration");
        //时间表达式
        request.setTimeExpression(makeTimeExpression(scheduleType, scheduleConfigs));
        //生命周期
        LifeCycle lifeCycle = makeLifeCycle(scheduleType, scheduleConfigs);
        request.setLifeCycle(lifeCycle);

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.archive.processors.DataArchiveTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);

        // Concurrency 1 allows one instance at a time, and the limit stops any instance after 24 h
        // (86,400,000 ms). The 0 for the maximum instance number is passed to PowerJob as is.
        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(24 * 60 * 60 * 1000L);     //单实例执行时长上限（24小时）

        //日志配置
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);

        //高级运行时配置
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

    /**
     * 构建时间表达式
     * @param schedType         调度类型
     * @param schedConfigs      调度配置
     * @return                  String
     */
    private static String makeTimeExpression(ScheduleType schedType, Map<String, Object> schedConfigs) {
        String timeExpression;
        switch (schedType) {
            // The 01:00, 02:00 and 03:00 hours here must stay equal to those used in
            // checkTaskExeTimeValidation. Otherwise validation checks a run time that the cron
            // never fires.
            case EVERY_DAY:         //每天（凌晨1点0分0秒）
                timeExpression = "0 0 1 * * ?";
                break;
            case EVERY_WEEK:        //每周（星期几凌晨2点0分0秒）

                int executeWeekDay = MapUtils.getIntValue(schedConfigs, "execute_week_day");
                timeExpression = String.format("0 0 2 ? * %d", WeekDay.of(executeWeekDay).getCronWeekDay());
                break;
            case EVERY_MONTH:       //每月（几日凌晨3点0分0秒）
                int executeMonthDay = MapUtils.getIntValue(schedConfigs, "execute_month_day");
                // The day is not clamped here, unlike the validation. Day 31 therefore fires only
                // in months that have a 31st.
                timeExpression = String.format("0 0 3 %d * ?", executeMonthDay);
                break;
            // Both SINGLE_TIME and any other type land here, and a missing execute_time throws.
            // Example: 2024-05-10 14:30:05 gives "5 30 14 10 5 ? 2024", a cron with a year field
            // that fires once.
            default:                //指定时间（年月日时分秒）
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(schedConfigs, "execute_time"), DATE_SECOND_DTF);
                timeExpression = String.format("%d %d %d %d %d ? %d", executeTime.getSecond(), executeTime.getMinute(), executeTime.getHour(),
                        executeTime.getDayOfMonth(), executeTime.getMonthValue(), executeTime.getYear());
                break;
        }
        return timeExpression;
    }

    /**
     * 构建生命周期
     * @param scheduleType          调度类型
     * @param scheduleConfigs       调度配置
     * @return                      LifeCycle
     */
    private static LifeCycle makeLifeCycle(ScheduleType scheduleType, Map<String, Object> scheduleConfigs) {
        LifeCycle lifeCycle = new LifeCycle();
        LocalDateTime startTime;
        LocalDateTime endTime;

        switch (scheduleType) {
            case SINGLE_TIME:       //指定时间（执行时间前后误差1小时）
                LocalDateTime executeTime = LocalDateTime.parse(MapUtils.getString(scheduleConfigs, "execute_time"), DATE_SECOND_DTF);
                // A window of one hour on each side of the single run, so the job stays live long
                // enough to be dispatched around that time.
                startTime = executeTime.minusHours(1);
                endTime = executeTime.plusHours(1);
                break;
            case EVERY_DAY:         //每天
            case EVERY_WEEK:        //每周
            case EVERY_MONTH:       //每月
                startTime = LocalDateTime.parse(MapUtils.getString(scheduleConfigs, "start_time"), DATE_SECOND_DTF);
                String strEndTime = MapUtils.getString(scheduleConfigs, "end_time");
                if (StringUtils.isNotBlank(strEndTime)) {
                    endTime = LocalDateTime.parse(strEndTime, DATE_SECOND_DTF);
                }else {
                    //未指定结束时间，给一个超大的生命周期（100年）
                    endTime = startTime.plusYears(100);
                }
                break;
            default:
                throw new DataArchiveException(String.format("调度类型【%s】暂不支持", scheduleType.getL()));
        }

        // The local times are read as UTC+8 before becoming epoch milliseconds. The server's own
        // zone is ignored, so the input times must already be in +8.
        lifeCycle.setStart(startTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());
        lifeCycle.setEnd(endTime.toInstant(ZoneOffset.of("+8")).toEpochMilli());

        return lifeCycle;
    }

    /**
     * 制作数据恢复任务
     * @param values                任务参数
     * @return                      SaveJobInfoRequest
     */
    public static SaveJobInfoRequest makeRestoreTaskRequest(Map<String, Object> values) {

        SaveJobInfoRequest request = new SaveJobInfoRequest();
        request.setEnable(CommonUtils.parseBoolean(MapUtils.getString(values, "is_enable")));

        request.setJobName(String.format("%s_%s", "数据归档恢复", MapUtils.getString(values, "name")));
        request.setJobDescription(MapUtils.getString(values, "description"));

        Map<String, Object> params = new HashMap<>();
        params.put("task_id", MapUtils.getString(values, "id"));
        request.setJobParams(JSON.toJSONString(params));

        //时间表达式类型 API
        request.setTimeExpressionType(TimeExpressionType.API);

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.archive.processors.DataArchiveRestoreTaskProcessor");
        // Restore jobs go to any worker at random. The archive and retry jobs use HEALTH_FIRST
        // instead.
        request.setDispatchStrategy(DispatchStrategy.RANDOM);

        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(24 * 60 * 60 * 1000L);     //单实例执行时长上限（24小时）

        //日志配置
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);

        //高级运行时配置
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

    /**
     * 制作归档任务异常补偿机制
     * @return                      SaveJobInfoRequest
     */
    public static SaveJobInfoRequest makeArchiveTaskRetryRequest() {

        SaveJobInfoRequest request = new SaveJobInfoRequest();

        request.setJobName("数据归档_异常补偿机制");

        //时间表达式类型 CRON
        request.setTimeExpressionType(TimeExpressionType.CRON);
        //每日6点，12点，18点
        request.setTimeExpression("0 0 6,12,18 * * ?");

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.archive.processors.DataArchiveRetryTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);

        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(24 * 60 * 60 * 1000L);     //单实例执行时长上限（24小时）

        //日志配置
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);

        //高级运行时配置
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

    /**
     * 制作恢复任务异常补偿机制
     * @return                      SaveJobInfoRequest
     */
    public static SaveJobInfoRequest makeRestoreTaskRetryRequest() {

        SaveJobInfoRequest request = new SaveJobInfoRequest();

        request.setJobName("数据归档恢复_异常补偿机制");

        //时间表达式类型 CRON
        request.setTimeExpressionType(TimeExpressionType.CRON);
        //每日6点30分，12点30分，18点30分
        request.setTimeExpression("0 30 6,12,18 * * ?");

        request.setExecuteType(ExecuteType.STANDALONE);
        request.setProcessorType(ProcessorType.BUILT_IN);
        request.setProcessorInfo("com.lanrilor.iiot.apps.archive.processors.DataArchiveRestoreRetryTaskProcessor");
        request.setDispatchStrategy(DispatchStrategy.HEALTH_FIRST);

        request.setMaxInstanceNum(0);
        request.setConcurrency(1);
        request.setInstanceTimeLimit(24 * 60 * 60 * 1000L);     //单实例执行时长上限（24小时）

        //日志配置
        LogConfig logConfig = new LogConfig();
        logConfig.setType(LogType.ONLINE.getV());
        logConfig.setLevel(LogLevel.INFO.getV());
        request.setLogConfig(logConfig);

        //高级运行时配置
        request.setAdvancedRuntimeConfig(new JobAdvancedRuntimeConfig().setTaskTrackerBehavior(TaskTrackerBehavior.NORMAL.getV()));

        return request;
    }

}
