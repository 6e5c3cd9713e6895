package com.lanrilor.iiot.apps.program.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy/MM/dd HH:mm:ss.SSS", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * Null when the text is blank or in none of the patterns above.
     */
    public static Date toDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        try {
            return DateUtils.parseDateStrictly(dateStr.trim(), PARSE_PATTERNS);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String formatDateSeconds(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    public static String formatDateMilliSecond(Long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }

    /**
     * Epoch milliseconds of a date text or of a text of digits; null when it is neither.
     */
    public static Long toTimeMillis(String timeStr) {
        if (StringUtils.isNumeric(StringUtils.trimToNull(timeStr))) {
            return Long.parseLong(timeStr.trim());
        }
        Date date = toDate(timeStr);
        return date == null ? null : date.getTime();
    }

    /**
     * Epoch milliseconds of a Date, a number or a date text; null for null or an unreadable text.
     */
    public static Long getTimestamp(Object time) {
        if (time instanceof Date) {
            return ((Date) time).getTime();
        }
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        return time == null ? null : toTimeMillis(time.toString());
    }
}
