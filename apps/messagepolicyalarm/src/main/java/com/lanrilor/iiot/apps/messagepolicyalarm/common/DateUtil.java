package com.lanrilor.iiot.apps.messagepolicyalarm.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String MILLI_SECOND_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Epoch milliseconds as yyyy-MM-dd HH:mm:ss.SSS in the local zone. */
    public static String formatDateMilliSecond(Long time) {
        return time == null ? null : new SimpleDateFormat(MILLI_SECOND_PATTERN).format(new Date(time));
    }

    /**
     * Epoch milliseconds of a date text (yyyy-MM-dd HH:mm:ss with or without milliseconds, or the
     * digits of epoch milliseconds); 0 when it is none of these.
     */
    public static Long getTime(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return 0L;
        }
        String text = dateStr.trim();
        if (StringUtils.isNumeric(text)) {
            return Long.parseLong(text);
        }
        try {
            return DateUtils.parseDateStrictly(text, MILLI_SECOND_PATTERN, "yyyy-MM-dd HH:mm:ss").getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The repeat interval of a cycle-mode alarm in milliseconds: set_alarm units of date_type
     * (second, minute, hour, day); e.g. "minute" with 5 gives 300000. 0 for an unknown unit.
     */
    public static Long getAlarmCycleTime(String dateType, Integer setAlarm) {
        long n = setAlarm == null ? 0L : setAlarm;
        switch (dateType) {
            case "second":
                return n * 1000L;
            case "minute":
                return n * 60L * 1000;
            case "hour":
                return n * 60L * 60 * 1000;
            case "day":
                return n * 60L * 60 * 24 * 1000;
            default:
                return 0L;
        }
    }
}
