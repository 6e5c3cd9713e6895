package com.lanrilor.iiot.apps.edgeproject.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    /**
     * yyyy-MM-dd[ HH:mm[:ss[.SSS]]] (or with "T"), or epoch milliseconds as digits; null when blank or neither.
     */
    public static Date toDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String text = dateStr.trim().replace('T', ' ');
        if (StringUtils.isNumeric(text)) {
            return new Date(Long.parseLong(text));
        }
        for (String pattern : PATTERNS) {
            if (text.length() == pattern.length()) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(text);
                } catch (ParseException e) {
                    // next pattern
                }
            }
        }
        return null;
    }

    /**
     * Epoch milliseconds of a Date, a Long or a date text ({@link #toDate}); 0 when none of them.
     */
    public static Long getTime(Object timeObj) {
        if (timeObj instanceof Date) {
            return ((Date) timeObj).getTime();
        }
        if (timeObj instanceof Long) {
            return (Long) timeObj;
        }
        Date date = timeObj == null ? null : toDate(timeObj.toString());
        return date == null ? 0L : date.getTime();
    }

    /** Epoch milliseconds as yyyy-MM-dd HH:mm:ss.SSS in the local zone. */
    public static String formatByTime(long time) {
        return new SimpleDateFormat(PATTERNS[0]).format(new Date(time));
    }
}
