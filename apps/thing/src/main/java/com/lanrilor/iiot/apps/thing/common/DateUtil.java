package com.lanrilor.iiot.apps.thing.common;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日期工具
 */
public class DateUtil {
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    private static final String MILLI_SECOND_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String SECOND_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * yyyy-MM-dd, with an optional time (space or T between, seconds optional) and up to 9
     * fraction digits; "/" may stand for "-". A trailing Z or offset is honoured, otherwise the
     * local zone applies.
     */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .optionalStart()
            .appendLiteral(' ')
            .appendPattern("HH:mm")
            .optionalStart()
            .appendPattern(":ss")
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
            .optionalEnd()
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HH:MM", "Z")
            .optionalEnd()
            .optionalStart()
            .appendOffset("+HHMM", "Z")
            .optionalEnd()
            .optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();

    /**
     * Returns null when the text is blank or not a date in one of the forms above.
     */
    public static Date toDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String text = dateStr.trim().replace('/', '-');
        if (text.length() > 10 && text.charAt(10) == 'T') {
            text = text.substring(0, 10) + ' ' + text.substring(11);
        }
        try {
            TemporalAccessor parsed = PARSER.parse(text);
            LocalDateTime local = LocalDateTime.of(LocalDate.from(parsed), LocalTime.from(parsed));
            Instant instant = parsed.isSupported(ChronoField.OFFSET_SECONDS)
                    ? local.toInstant(ZoneOffset.ofTotalSeconds(parsed.get(ChronoField.OFFSET_SECONDS)))
                    : local.atZone(ZoneId.systemDefault()).toInstant();
            return Date.from(instant);
        } catch (DateTimeException e) {
            return null;
        }
    }

    /**
     * A date text or a text of epoch milliseconds to epoch milliseconds; null when it is neither.
     */
    public static Long toTimeMillis(String timeStr) {
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }
        if (StringUtils.isNumeric(timeStr.trim())) {
            return Long.parseLong(timeStr.trim());
        }
        Date date = toDate(timeStr);
        if (date == null) {
            logger.error("日期解析异常：{}", timeStr);
            return null;
        }
        return date.getTime();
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
        return toTimeMillis(timeObj.toString());
    }

    /**
     * Null and 0 are both treated as no time.
     */
    public static String formatDateMilliSecond(Long time) {
        if (time == null || time == 0L) {
            return null;
        }
        return new SimpleDateFormat(MILLI_SECOND_PATTERN).format(new Date(time));
    }

    public static String formatDateSecond(long time) {
        return new SimpleDateFormat(SECOND_PATTERN).format(new Date(time));
    }

    public static String formatDateSeconds(Date date) {
        return new SimpleDateFormat(SECOND_PATTERN).format(date);
    }

    /**
     * Only "second" drops milliseconds; any other unit, including null, keeps them.
     */
    public static String formatByTimeUnit(Date date, String timeUnit) {
        if (date == null) {
            return null;
        }
        if ("second".equals(timeUnit)) {
            return new SimpleDateFormat(SECOND_PATTERN).format(date);
        }
        return new SimpleDateFormat(MILLI_SECOND_PATTERN).format(date);
    }

    /**
     * A local date-time text such as LocalDateTime.toString gives it (seconds and fraction
     * optional) to yyyy-MM-dd HH:mm:ss.SSS; null for null, and text that is not a date unchanged.
     */
    public static String formatTimeStrMilliSecond(String timeStr) {
        Date date = toDate(timeStr);
        if (date == null) {
            return timeStr;
        }
        return new SimpleDateFormat(MILLI_SECOND_PATTERN).format(date);
    }

    /**
     * A time from the time-series store (RFC 3339 in UTC, or a local date-time text) to local
     * yyyy-MM-dd HH:mm:ss.SSS; text that is not a date is returned unchanged.
     */
    public static String formatHistoryDateTime(String timeStr) {
        Date date = toDate(timeStr);
        if (date == null) {
            return timeStr;
        }
        return new SimpleDateFormat(MILLI_SECOND_PATTERN).format(date);
    }

    /**
     * A date text in another pattern; text that is not a date is returned unchanged.
     */
    public static String dateFormat(String timeStr, String pattern) {
        Date date = toDate(timeStr);
        if (date == null) {
            return timeStr;
        }
        return dateFormat(date, pattern);
    }

    public static String dateFormat(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Two-digit year with underscore separators, in the JVM default time zone.
     */
    public static String getDefaultTimeStr() {
        return new SimpleDateFormat("yy_MM_dd_HHmmss").format(new Date());
    }

    /**
     * Days from today to the same date the given number of years on, leap days included
     * (3652 or 3653 for ten years).
     */
    public static int getTenYearDays(int years) {
        LocalDate today = LocalDate.now();
        return (int) ChronoUnit.DAYS.between(today, today.plusYears(years));
    }

    /**
     * Whole days from start to end, counted in 24-hour steps; negative when end is before start.
     */
    public static Long getDaysBetweenDates(Date start, Date end) {
        return ChronoUnit.DAYS.between(start.toInstant(), end.toInstant());
    }

    /**
     * The next time at dispatchTime (HH:mm or HH:mm:ss) on dayOfWeek (1 Monday .. 7 Sunday), today
     * included when that time is still to come.
     */
    public static Date calculateNextDispatchTime(Integer dayOfWeek, String dispatchTime) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = LocalDateTime.of(now.toLocalDate(), LocalTime.parse(dispatchTime))
                .with(TemporalAdjusters.nextOrSame(DayOfWeek.of(dayOfWeek)));
        if (!next.isAfter(now)) {
            next = next.plusWeeks(1);
        }
        return Date.from(next.atZone(ZoneId.systemDefault()).toInstant());
    }
}
