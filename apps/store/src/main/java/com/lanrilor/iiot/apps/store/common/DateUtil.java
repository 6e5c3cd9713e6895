package com.lanrilor.iiot.apps.store.common;

import com.lanrilor.snest.engine.utils.Tuple;

import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SS", "yyyy-MM-dd HH:mm:ss.S",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
    };

    private static final Pattern FRACTION = Pattern.compile(":\\d{2}\\.(\\d+)");

    private static final DateTimeFormatter HISTORY_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /**
     * InfluxDB返回的UTC时间字符串(RFC3339, 如2024-01-01T00:00:00.123Z)转毫秒时间戳
     */
    public static Long utcStrToMillis(String utcStr) {
        return Instant.parse(utcStr).toEpochMilli();
    }

    /**
     * 毫秒时间戳转UTC时间字符串(RFC3339)，用作flux查询的时间字面量
     */
    public static String toUtcStr(Long time) {
        return Instant.ofEpochMilli(time).toString();
    }

    /**
     * 日期字符串(或毫秒数字字符串)转毫秒时间戳
     */
    public static Long toTimeMillis(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        if (NumberUtils.isDigits(dateStr)) {
            return Long.parseLong(dateStr);
        }
        if (dateStr.contains("T")) {
            return utcStrToMillis(dateStr);
        }
        try {
            return DateUtils.parseDate(normalizeFraction(dateStr), PARSE_PATTERNS).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("时间格式不正确: " + dateStr, e);
        }
    }

    private static String normalizeFraction(String str) {
        Matcher m = FRACTION.matcher(str);
        if (!m.find()) {
            return str;
        }
        String frac = StringUtils.left(StringUtils.rightPad(m.group(1), 3, '0'), 3);
        return str.substring(0, m.start(1)) + frac + str.substring(m.end(1));
    }

    /**
     * 时间对象(毫秒数、Date、日期字符串)转毫秒时间戳
     */
    public static Long objToTimeMillis(Object timeObj) {
        if (timeObj == null) {
            return null;
        }
        if (timeObj instanceof Number) {
            return ((Number) timeObj).longValue();
        }
        if (timeObj instanceof Date) {
            return ((Date) timeObj).getTime();
        }
        return toTimeMillis(timeObj.toString());
    }

    /**
     * 聚合结果写入时的时间，未给出时取当前时间
     */
    public static Long getTimeByObj(Object timeObj) {
        Long time = objToTimeMillis(timeObj);
        return time == null ? System.currentTimeMillis() : time;
    }

    /**
     * 时间是否落在某个时间段[start_time, end_time)内
     */
    public static boolean checkTimeValid(Long time, List<Tuple<Long, Long>> timeList) {
        if (time == null || timeList == null) {
            return false;
        }
        for (Tuple<Long, Long> timeItem : timeList) {
            if (time >= timeItem.getItem1() && time < timeItem.getItem2()) {
                return true;
            }
        }
        return false;
    }

    /**
     * InfluxDB返回的UTC时间字符串转为本地时区的yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatHistoryTz(String utcStr) {
        if (StringUtils.isBlank(utcStr)) {
            return utcStr;
        }
        return HISTORY_DTF.format(Instant.parse(utcStr));
    }
}
