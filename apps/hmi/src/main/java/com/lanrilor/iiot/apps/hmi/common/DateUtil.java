package com.lanrilor.iiot.apps.hmi.common;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};

    /**
     * Epoch milliseconds of a date text ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") or of a text of
     * digits; null when it is neither.
     */
    public static Long toTimeMillis(String timeStr) {
        if (StringUtils.isNumeric(StringUtils.trimToNull(timeStr))) {
            return Long.parseLong(timeStr.trim());
        }
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }
        try {
            Date date = DateUtils.parseDateStrictly(timeStr.trim(), PARSE_PATTERNS);
            return date.getTime();
        } catch (ParseException e) {
            return null;
        }
    }
}
