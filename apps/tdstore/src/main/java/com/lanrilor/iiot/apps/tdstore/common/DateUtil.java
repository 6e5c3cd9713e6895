package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.utils.Tuple;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"
    };

    private static final Pattern FRACTION = Pattern.compile(":\\d{2}\\.(\\d+)");

    /**
     * 日期字符串转Date，无法解析时返回null
     */
    public static Date toDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            return DateUtils.parseDateStrictly(normalizeFraction(dateStr), PARSE_PATTERNS);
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
        String timeStr = timeObj.toString();
        if (NumberUtils.isDigits(timeStr)) {
            return Long.parseLong(timeStr);
        }
        Date date = toDate(timeStr);
        if (date == null) {
            throw new IllegalArgumentException("时间格式不正确: " + timeStr);
        }
        return date.getTime();
    }

    public static String formatDateMilliSecond(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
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
}
