package com.lanrilor.iiot.apps.aggregation.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss.SS", "yyyy-MM-dd HH:mm:ss.S",
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
    };

    private static final Pattern FRACTION = Pattern.compile(":\\d{2}\\.(\\d+)");

    /**
     * 毫秒时间戳转 yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatDateMilliSecond(Long time) {
        if (time == null) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }

    /**
     * 时间对象(毫秒数、Date、日期字符串)转毫秒时间戳；为空或无法解析时返回null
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
        String str = timeObj.toString().trim();
        if (StringUtils.isBlank(str)) {
            return null;
        }
        if (StringUtils.isNumeric(str)) {
            return Long.parseLong(str);
        }
        try {
            return DateUtils.parseDate(normalizeFraction(str), PARSE_PATTERNS).getTime();
        } catch (ParseException e) {
            return null;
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
     * 时间对象转 yyyy-MM-dd HH:mm:ss.SSS；无法解析时原样返回
     */
    public static Object objToTimeMillisStr(Object timeObj) {
        Long time = objToTimeMillis(timeObj);
        return time == null ? timeObj : formatDateMilliSecond(time);
    }
}
