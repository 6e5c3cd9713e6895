package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.ruleengine.common.dto.RuleExecStrategy;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    /**
     * Patterns are tried in list order, longer fractions first. The whole string must match one of
     * them. Returns null when none parses; callers that call getTime() on the result rely on
     * catching the resulting exception.
     */
    public static Date toDate(String dateStr) {
        String[] parsePatterns = {
                "yyyy-MM-dd HH:mm:ss.SSSSSS", "yyyy-MM-dd HH:mm:ss.SSSSS", "yyyy-MM-dd HH:mm:ss.SSSS",
                "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SS", "yyyy-MM-dd HH:mm:ss.S",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd",

                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS", "yyyy-MM-dd'T'HH:mm:ss.SSSSS", "yyyy-MM-dd'T'HH:mm:ss.SSSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SS", "yyyy-MM-dd'T'HH:mm:ss.S",
                "yyyy-MM-dd'T'HH:mm:ss",

                "yyyy/MM/dd HH:mm:ss.SSSSSS", "yyyy/MM/dd HH:mm:ss.SSSSS", "yyyy/MM/dd HH:mm:ss.SSSS",
                "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss.SS", "yyyy/MM/dd HH:mm:ss.S",
                "yyyy/MM/dd HH:mm:ss",

                "yyyy-MM-dd'T'HH:mm:ss.SSSZ"
        };

        String text = dateStr == null ? null : dateStr.replaceFirst("(:\\d{2}\\.\\d{3})\\d+", "$1");
        try {
            return DateUtils.parseDate(text, parsePatterns);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Two-digit year with underscore separators, in the JVM default time zone.
     */
    public static String getDefaultTimeStr() {
        Date now = new Date();
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yy_MM_dd_HHmmss");
        return simpleFormatter.format(now);
    }

    public static String formatDateSeconds(Long time) {
        Date date = new Date(time);
        return formatDateSeconds(date);
    }

    public static String formatDateSeconds(Date date) {
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleFormatter.format(date);
    }

    /**
     * @Description: utc时间转指定格式时间
     * @params: [utcStr, format]
     * @return: java.lang.String
     */
    public static String utcDateFormat(String utcStr, String format) {
        // Input must end in a literal Z and carry no fractional seconds. The GMT zone makes that
        // text be read as UTC, while the output uses the default zone. Returns an empty string,
        // not null, on failure.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        //这一步很重要不能少
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {
            Date dateUTC = sdf.parse(utcStr);
            SimpleDateFormat sdf2 = new SimpleDateFormat(format);
            return sdf2.format(dateUTC);


        } catch (ParseException ignored) {
            logger.error("UTC time parse failed, UTC time is {}", utcStr);
        }
        return "";
    }

    // 获取年月日、时分秒
    public static String formatByTimeUnit(Date date, String timeUnit) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat secondSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat msSf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Only "second" drops milliseconds; any other unit, including null, keeps them.
        if ("second".equals(timeUnit)) {
            return secondSf.format(date);
        } else {
            return msSf.format(date);
        }
    }

    /**
     * Blank input and parse failures both give null. SimpleDateFormat parses a leading match and
     * ignores trailing text.
     */
    public static Date parseDate(String dateStr, String format) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        SimpleDateFormat msSf = new SimpleDateFormat(format);
        try {
            return msSf.parse(dateStr);
        } catch (ParseException e) {
            logger.error("日期格式化异常,日期：{}， 格式：{}", dateStr, format);
            return null;
        }
    }

    /**
     * Takes the absolute value and caps it at 180000 ms (3 minutes). For example, -5000 gives 5000
     * and -200000 gives 180000.
     */
    public static Long getDelayTime(Long delayTime) {
        if (delayTime < 0) {
            delayTime = 0 - delayTime;
        }
        if (delayTime < 180000) {
            return delayTime;
        } else {
            return 180000l;
        }
    }

    /**
     * executionDuration is in milliseconds. The result is truncated to whole seconds.
     */
    public static String getNextTime(Integer executionDuration) {
        Long nowTime = System.currentTimeMillis();
        return formatDateSeconds(new Date(nowTime + executionDuration));
    }

    /**
     * A null or unparseable last time falls back to the current time plus the duration.
     */
    public static String getNextTime(Object lastTimeStr, Integer executionDuration) {
        if (lastTimeStr == null) {
            return getNextTime(executionDuration);
        }
        try {
            Date lastDate = toDate(lastTimeStr.toString());
            Long lastTime = lastDate.getTime();
            return formatDateSeconds(new Date(lastTime + executionDuration));
        } catch (Exception e) {
            logger.error("日期解析异常：{}", lastTimeStr);
            return getNextTime(executionDuration);
        }
    }

    /**
     * Null and 0 are both treated as no time.
     */
    public static String formatDateMilliSecond(Long time) {
        if (time == null || time == 0l) {
            return null;
        }
        return formatDateMilliSecond(new Date(time));
    }

    public static String formatDateMilliSecond(Date time) {
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return simpleFormatter.format(time);
    }

    /**
     * Returns 0 for null or unparseable input. Types other than Date and Long, including Integer,
     * go through their text and toDate.
     */
    public static Long getTime(Object timeObj) {
        if (timeObj == null) {
            return 0l;
        }
        try {
            if (timeObj instanceof Date) {
                return ((Date) timeObj).getTime();
            }
            if (timeObj instanceof Long) {
                return (Long) timeObj;
            }
            if (timeObj instanceof String) {
                return toDate(timeObj.toString()).getTime();
            }
            return toDate(timeObj.toString()).getTime();
        } catch (Exception e) {
            logger.error("日期解析异常：{}", timeObj);
            return 0l;
        }
    }

    /**
    * 每天: 0点0分

     1分钟：每分钟0s beginTime =当前时间格式化为分钟的时间起点
     15分钟：0分、15分、30分、45分  beginTime =当前时间/15*15格式化为分钟的时间起点
     30分钟：0分、30分
     1小时：0分
     1天：0点

     每天: 0点0分
     每周指定星期几 : 0点0分
     每月指定日期: 0点0分

    * */
    public static Long getInitAggBeginTime(String execStrategyStr) {
        // Start of the current aggregation window, aligned down in the default time zone. For
        // example, "15m" at 10:37:22 gives 10:30:00.000. An unknown rule leaves the current time
        // with only milliseconds cleared.
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);

        String execTimeRule = ruleExecStrategy.exec_time_rule;
        String execTimeFrequency = ruleExecStrategy.exec_time_frequency;
        Integer execTimeCount = ruleExecStrategy.exec_time_count;
        String execTimeUnit = ruleExecStrategy.exec_time_unit;
        String execTimeRepetitionFrequency = ruleExecStrategy.exec_time_repetition_frequency;
        Integer execTimeDayOfWeek = ruleExecStrategy.exec_time_day_of_week;
        Integer execTimeDayOfMonth = ruleExecStrategy.exec_time_day_of_month;

        Calendar calendar = Calendar.getInstance();
        Date nowDate = new Date();
        calendar.setTime(nowDate);
        Integer currMinutes = calendar.get(Calendar.MINUTE);
        Integer currHours = calendar.get(Calendar.HOUR_OF_DAY);
        calendar.set(Calendar.MILLISECOND, 0);
        if ("frequency".equals(execTimeRule)) {
            calendar.set(Calendar.SECOND, 0);
            if ("custom".equals(execTimeFrequency)) {
                if ("m".equals(execTimeUnit)) {
                    // A count that does not divide 60 leaves the minute unaligned. A count of 0
                    // throws ArithmeticException here.
                    if (60 % execTimeCount == 0) {
                        int count = currMinutes / execTimeCount;
                        calendar.set(Calendar.MINUTE, count * execTimeCount);
                    }
                } else if ("h".equals(execTimeUnit)) {
                    calendar.set(Calendar.MINUTE, 0);
                    // The minute is always cleared, but the hour is aligned only for divisors of
                    // 24. For example, count 6 at 17:xx gives 12:00.
                    if (24 % execTimeCount == 0) {
                        int count = currHours / execTimeCount;
                        calendar.set(Calendar.HOUR_OF_DAY, count * execTimeCount);
                    }
                }
            } else {
                // Only seconds and milliseconds were cleared, giving the start of the current
                // minute.
                if ("1m".equals(execTimeFrequency)) {
                    // 上一分钟执行一次
                } else if ("15m".equals(execTimeFrequency)) {
                    int count = currMinutes / 15;
                    calendar.set(Calendar.MINUTE, count * 15);
                } else if ("30m".equals(execTimeFrequency)) {
                    int count = currMinutes / 30;
                    calendar.set(Calendar.MINUTE, count * 30);
                } else if ("1h".equals(execTimeFrequency)) {
                    calendar.set(Calendar.MINUTE, 0);
                } else if ("1d".equals(execTimeFrequency)) {
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                }
            }
        } else if ("cycle".equals(execTimeRule)) {
            String execTimeOfDay = ruleExecStrategy.exec_time_of_day;
            // exec_time_of_day must be "HH:mm:ss" with three numeric parts.
            String[] timeOfDays = execTimeOfDay.split(":");
            Integer hours = Integer.parseInt(timeOfDays[0]);
            Integer minutes = Integer.parseInt(timeOfDays[1]);
            Integer seconds = Integer.parseInt(timeOfDays[2]);
            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);
            calendar.set(Calendar.SECOND, seconds);
            if ("day".equals(execTimeRepetitionFrequency)) {
                // Steps back so the result is the most recent occurrence not after now.
                if (calendar.getTimeInMillis() > nowDate.getTime()) {
                    // 往前推一天
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                }
            } else if ("week".equals(execTimeRepetitionFrequency)) {
                // Calendar.SUNDAY is 1, so a day of week of 0 means Sunday. The set moves within
                // the current calendar week, so a later result is pulled back 7 days.
                calendar.set(Calendar.DAY_OF_WEEK, execTimeDayOfWeek + 1);
                if (calendar.getTimeInMillis() > nowDate.getTime()) {
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                }
            } else if ("month".equals(execTimeRepetitionFrequency)) {
                calendar.set(Calendar.DAY_OF_MONTH, execTimeDayOfMonth);
                if (calendar.getTimeInMillis() > nowDate.getTime()) {
                    calendar.add(Calendar.MONTH, -1);
                }
            }
        }
        return calendar.getTimeInMillis();
    }

    /**
     每天: 0点0分

     1分钟：每分钟0s beginTime =当前时间格式化为分钟的时间起点
     15分钟：0分、15分、30分、45分  beginTime =当前时间/15*15格式化为分钟的时间起点
     30分钟：0分、30分
     1小时：0分
     1天：0点

     每天: 0点0分
     每周指定星期几 : 0点0分
     每月指定日期: 0点0分

     * */
    public static Long getAggDurationMs(Long aggEndTime, String execStrategyStr) {
        // Length of one aggregation window in milliseconds. For example, custom 15 "m" gives
        // 900000. Unknown settings give 0.
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);

        String execTimeRule = ruleExecStrategy.exec_time_rule;
        String execTimeFrequency = ruleExecStrategy.exec_time_frequency;
        Integer execTimeCount = ruleExecStrategy.exec_time_count;
        String execTimeUnit = ruleExecStrategy.exec_time_unit;
        String execTimeRepetitionFrequency = ruleExecStrategy.exec_time_repetition_frequency;
        Integer execTimeDayOfWeek = ruleExecStrategy.exec_time_day_of_week;
        Integer execTimeDayOfMonth = ruleExecStrategy.exec_time_day_of_month;
        String execTimeOfDay = ruleExecStrategy.exec_time_of_day;

        if ("frequency".equals(execTimeRule)) {
            if ("custom".equals(execTimeFrequency)) {
                if ("m".equals(execTimeUnit)) {
                    return execTimeCount * 60 * 1000l;
                } else if ("h".equals(execTimeUnit)) {
                    return execTimeCount * 60 * 60 * 1000l;
                }
            } else {
                if ("1m".equals(execTimeFrequency)) {
                    return 60 * 1000l; //1分钟
                } else if ("15m".equals(execTimeFrequency)) {
                    return 15 * 60 * 1000l; //15分钟
                } else if ("30m".equals(execTimeFrequency)) {
                    return 30 * 60 * 1000l; //30分钟
                } else if ("1h".equals(execTimeFrequency)) {
                    return 60 * 60 * 1000l; //1小时
                } else if ("1d".equals(execTimeFrequency)) {
                    return 24 * 60 * 60 * 1000l; //1天
                }
            }
        } else if ("cycle".equals(execTimeRule)) {
            if ("day".equals(execTimeRepetitionFrequency)) {
                return 24 * 60 * 60 * 1000l;
            } else if ("week".equals(execTimeRepetitionFrequency)) {
                return 7 * 24 * 60 * 60 * 1000l;
            } else if ("month".equals(execTimeRepetitionFrequency)) {
                // Months differ in length, so this adds one calendar month to aggEndTime. That is
                // the only place aggEndTime is read.
                Date preEndTime = new Date(aggEndTime);
                Calendar calender = Calendar.getInstance();
                calender.setTime(preEndTime);
                calender.add(Calendar.MONTH, 1);

                return calender.getTimeInMillis() - aggEndTime;
            }
        }
        return 0l;
    }

    /**
     * A blank strategy gives 0. A previous time of 0 marks the first run: the base becomes the
     * current window start, plus 2 minutes of delay for minute-based frequencies and 5 minutes
     * otherwise. For example, first run of "15m" at 10:37 gives 10:30 + 15 min + 2 min = 10:47.
     */
    public static Long getAggNextExecTime(Long preAggExecTime, String execStrategyStr) {
        if (StringUtils.isBlank(execStrategyStr)) {
            return 0l;
        }
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        Integer delayMinutes = 0;
        if (preAggExecTime == 0l) {
            delayMinutes = 5;
            if ("frequency".equals(ruleExecStrategy.exec_time_rule)) {
                if ("custom".equals(ruleExecStrategy.exec_time_frequency)) {
                    if ("m".equals(ruleExecStrategy.exec_time_unit)) {
                        delayMinutes = 2;
                    }
                } else if (ruleExecStrategy.exec_time_frequency.contains("m")) {
                    delayMinutes = 2;
                }
            }
            preAggExecTime = getInitAggBeginTime(execStrategyStr);
        }

        Long duration = getAggDurationMs(preAggExecTime, execStrategyStr);
        return preAggExecTime + duration + delayMinutes * 60 * 1000l;
    }

    /**
     * Under 2 minutes gives 2 minutes, under 5 minutes keeps the duration, and anything longer
     * gives 30 minutes. For example, 900000 gives 1800000.
     */
    public static Long getAggDelayTime(Long duration) {
        if (duration < 1000 * 60 * 2) {
            return 1000 * 60 * 2l;
        } else if (duration < 1000 * 60 * 5) {
            return duration;
        } else if (duration < 1000 * 60 * 5) {
            return duration;
        } else {
            return 1000 * 60 * 30l;
        }
    }

    public static String formatCurrentDateTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * 时间（Date、毫秒数或时间文本）转为 yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String toTimeStr(Object timeObj) {
        return formatDateMilliSecond(objToTimeMillis(timeObj));
    }

    /**
     * A Date, a number of epoch milliseconds, or a date text to epoch milliseconds; null for null.
     */
    public static Long objToTimeMillis(Object timeObj) {
        if (timeObj == null) {
            return null;
        }
        if (timeObj instanceof Date) {
            return ((Date) timeObj).getTime();
        }
        if (timeObj instanceof Number) {
            return ((Number) timeObj).longValue();
        }
        Date date = toDate(timeObj.toString());
        return date == null ? null : date.getTime();
    }

    public static String formatDateWithAddHoursMilliSecond(Date date, int hours) {
        if (date == null) {
            return null;
        }
        return formatDateMilliSecond(DateUtils.addHours(date, hours));
    }

    /**
     * 按小时切割时间段 [startTime, endTime)
     */
    public static List<Tuple<Long, Long>> getHourTimeList(Long startTime, Long endTime, int splitHours) {
        List<Tuple<Long, Long>> result = new ArrayList<>();
        long step = splitHours * 60 * 60 * 1000L;
        for (long begin = startTime; begin < endTime; begin += step) {
            result.add(new Tuple<>(begin, Math.min(begin + step, endTime)));
        }
        return result;
    }

    /**
     * 聚合时长，执行策略为 cron 时按 cron 表达式计算
     */
    public static Long getAggDurationMs(RecordSet rs, Long aggEndTime, String execStrategyStr, String cron) {
        RuleExecStrategy ruleExecStrategy = JSONObject.parseObject(execStrategyStr, RuleExecStrategy.class);
        if ("cron".equals(ruleExecStrategy.exec_time_rule) && StringUtils.isNotBlank(cron)) {
            Duration duration = (Duration) rs.getMeta().get("iiot_cron_utils").call("getDuration", cron, aggEndTime);
            return duration == null ? 0L : duration.toMillis();
        }
        return getAggDurationMs(aggEndTime, execStrategyStr);
    }

    public static Long getAggNextExecTime(RecordSet rs, Long preAggExecTime, String execStrategyStr) {
        return getAggNextExecTime(preAggExecTime, execStrategyStr);
    }
}
