/*
 * Computes the previous and next fire times of Quartz-style cron expressions and checks whether an
 * expression parses, as model methods that take a RecordSet but never read it. Each method builds
 * its own Quartz parser and turns an epoch-millisecond reference (null or 0 means the current
 * clock) into a ZonedDateTime in the system default zone. It then asks cron-utils ExecutionTime
 * for the neighbouring execution. Parse and evaluation exceptions are caught and logged, so
 * callers get null, or 0 from the timestamp variant, instead of an exception. getNextExecutionTime
 * is built on getNextExecutionDuration, and no method keeps state between calls.
 */
package com.lanrilor.iiot.apps.base.model.cron;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;
import com.lanrilor.iiot.apps.base.common.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cron表达式工具类
 */
@Model(name = "iiot_cron_utils", displayName = "Cron表达式工具", type = Model.ModelType.Data)
public class CronUtils extends BaseModel<CronUtils> {

    private static final Logger logger = LoggerFactory.getLogger(CronUtils.class);

    /**
     * 获取上一次执行时间
     *
     * @param rs       rs
     * @param cron     cron表达式
     * @param currTime 当前时间戳，为空或0时取当前时间
     * @return 上次执行时间戳
     */
    public Long getLastExecutionTime(RecordSet rs, String cron, Long currTime) {
        // A blank expression is only logged here; the method still goes on to parse it, and any
        // exception from that ends in the catch below.
        if (StringUtils.isBlank(cron)) {
            logger.error("Cron表达式不能为空");
        }
        try {
            ZonedDateTime lastDate = null;
            // 0 is handled the same as null, so the epoch instant itself can never serve as the
            // reference time.
            if (currTime != null && currTime != 0) {
                Instant instant = Instant.ofEpochMilli(currTime);
                // The system default zone decides how hour and day fields are read, so the same
                // instant can give different results on hosts set to different zones.
                lastDate = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
            } else {
                lastDate = ZonedDateTime.now();
            }
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cron));

            // lastExecution gives the latest fire time before lastDate; an empty result falls
            // through to the warning and the null return.
            Optional<ZonedDateTime> lastDateTime = executionTime.lastExecution(lastDate);
            if (lastDateTime.isPresent()) {
                return lastDateTime.get().toInstant().toEpochMilli();
            } else {
                logger.warn("cron：{} 不存在上次次执行时间", cron);
            }
        } catch (Exception e) {
            // Only the expression is logged, not the exception, so the cause of a failure does not
            // appear in this message.
            logger.error("Cron表达式工具解析cron失败：cron：{}", cron);
        }
        return null;
    }

    /**
     * 获取下次执行时间
     *
     * @param rs           rs
     * @param cron         cron表达式
     * @param lastExecTime 上次执行时间戳
     * @return 返回上次执行时间戳距离下次执行时间戳的时间间隔
     */
    public Duration getNextExecutionDuration(RecordSet rs, String cron, Long lastExecTime) {
        if (StringUtils.isBlank(cron)) {
            logger.error("Cron表达式不能为空");
        }
        try {
            ZonedDateTime lastDate = null;
            if (lastExecTime != null && lastExecTime != 0) {
                Instant instant = Instant.ofEpochMilli(lastExecTime);
                lastDate = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
            } else {
                lastDate = ZonedDateTime.now();
                // The clock is read again for the millisecond base, separately from
                // ZonedDateTime.now() above, so the two may differ by the few milliseconds between
                // the reads.
                lastExecTime = System.currentTimeMillis();
            }
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cron));

            Optional<ZonedDateTime> nextDateTime = executionTime.nextExecution(lastDate);
            if (nextDateTime.isPresent()) {
                Long nextTimeStamp = nextDateTime.get().toInstant().toEpochMilli();
                // Example: cron "0 0/5 * * * ?" with lastExecTime at 10:02:00 gives a next
                // execution of 10:05:00 and a duration of 180000 ms.
                return Duration.ofMillis(nextTimeStamp - lastExecTime);
            } else {
                logger.warn("cron：{} 不存在下次执行时间", cron);
            }
        } catch (Exception e) {
            logger.error("Cron表达式工具解析cron失败：cron：{}", cron);
        }
        return null;
    }

    /**
     * 获取下次执行时间
     *
     * @param rs           rs
     * @param cron         cron表达式
     * @param lastExecTime 上次执行时间戳
     * @return 返回上次执行时间戳距离下次执行时间戳的毫秒数
     */
    public Long getNextExecutionTimestamp(RecordSet rs, String cron, Long lastExecTime) {
        if (StringUtils.isBlank(cron)) {
            logger.error("Cron表达式不能为空");
        }
        try {
            ZonedDateTime lastDate = null;
            if (lastExecTime != null && lastExecTime != 0) {
                Instant instant = Instant.ofEpochMilli(lastExecTime);
                lastDate = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
            } else {
                lastDate = ZonedDateTime.now();
                lastExecTime = System.currentTimeMillis();
            }
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cron));

            Optional<ZonedDateTime> nextDateTime = executionTime.nextExecution(lastDate);
            if (nextDateTime.isPresent()) {
                Long nextTimeStamp = nextDateTime.get().toInstant().toEpochMilli();
                // Same computation as getNextExecutionDuration, but the gap is returned as raw
                // milliseconds.
                return nextTimeStamp - lastExecTime;
            } else {
                logger.warn("cron：{} 不存在下次执行时间", cron);
            }
        } catch (Exception e) {
            logger.error("Cron表达式工具解析cron失败：cron：{}", cron);
        }
        // Both a missing next execution and a parse failure end here as 0, not null.
        return 0L;
    }

    public String getNextExecutionTime(RecordSet rs, String cron, Long lastExecTime) {
        Duration nextExecutionDuration = getNextExecutionDuration(rs, cron, lastExecTime);
        // Adds the duration to lastExecTime, or to the current clock when lastExecTime is null or 0.
        // A null duration gives a null result.
        if (nextExecutionDuration == null) {
            return null;
        }
        // This is the same base choice as getNextExecutionDuration, but the clock is read a second
        // time, so with a null or 0 input the sum can miss the cron fire time by the milliseconds
        // between the two reads.
        long baseTs = (lastExecTime != null && lastExecTime != 0) ? lastExecTime : System.currentTimeMillis();
        long nextTs = nextExecutionDuration.toMillis() + baseTs;
        return DateUtil.formatDateMilliSecond(nextTs);
    }

    /**
     * 获取下次执行时间与上次执行时间的间隔
     *
     * @param rs   rs
     * @param cron cron表达式
     * @param time 当前时间戳
     * @return 当前时间戳下执行时间间隔
     */
    public Duration getDuration(RecordSet rs, String cron, Long time) {
        if (StringUtils.isBlank(cron)) {
            logger.error("Cron表达式不能为空");
        }
        try {
            ZonedDateTime zonedTime = null;
            if (time != null && time != 0) {
                Instant instant = Instant.ofEpochMilli(time);
                zonedTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
            } else {
                zonedTime = ZonedDateTime.now();
            }
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            ExecutionTime executionTime = ExecutionTime.forCron(parser.parse(cron));
            Optional<ZonedDateTime> zonedDateTimeOptional = executionTime.nextExecution(zonedTime);
            if (!zonedDateTimeOptional.isPresent()) {
                logger.warn("cron：{} 不存在下次执行时间", cron);
                return null;
            }
            ZonedDateTime nextZonedTime = zonedDateTimeOptional.get();
            Long nextTimeStamp = nextZonedTime.toInstant().toEpochMilli();
            // 当前是执行时间, 返回下次执行时间和当前的时间间隔
            if (executionTime.isMatch(zonedTime)) {
                return Duration.ofMillis(nextTimeStamp - zonedTime.toInstant().toEpochMilli());
            }
            // 当前不是执行时间，返回下次执行时间和上次执行时间的时间间隔
            Optional<ZonedDateTime> lastTime = executionTime.lastExecution(zonedTime);
            // When no earlier execution exists, get() throws, and the catch below turns that into
            // a null return.
            Long lastTimeStamp = lastTime.get().toInstant().toEpochMilli();
            return Duration.ofMillis(nextTimeStamp - lastTimeStamp);
        } catch (Exception e) {
            logger.error("Cron表达式工具解析cron失败：cron：{}", cron);
        }
        return null;
    }

    /**
     * 校验cron表达式
     *
     * @param cron cron表达式
     * @return true：校验通过，false：校验不通过
     */
    public Boolean validate(RecordSet rs, String cron) {
        if (StringUtils.isBlank(cron)) {
            return false;
        }
        try {
            CronParser parser = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));
            // Any exception from parse or validate yields false. A five-field Unix-style
            // expression fails here because Quartz definitions start with a seconds field.
            parser.parse(cron).validate();
        } catch (Exception e) {
            return false;
        }
        return true;
    }


}
