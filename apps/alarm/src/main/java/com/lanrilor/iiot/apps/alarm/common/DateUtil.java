package com.lanrilor.iiot.apps.alarm.common;

import java.text.SimpleDateFormat;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtil {

    private static final String MILLI_SECOND_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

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
            .optionalEnd()
            .parseDefaulting(ChronoField.HOUR_OF_DAY, 0)
            .parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0)
            .parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0)
            .toFormatter();

    /**
     * A date text in the forms above, or epoch milliseconds as digits; null when blank or neither.
     */
    public static Date toDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String text = dateStr.trim().replace('/', '-');
        if (StringUtils.isNumeric(text)) {
            return new Date(Long.parseLong(text));
        }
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
     * Epoch milliseconds of a date text ({@link #toDate}); 0 when it is not one.
     */
    public static Long getTime(String dateStr) {
        Date date = toDate(dateStr);
        return date == null ? 0L : date.getTime();
    }

    /** yyyy-MM-dd HH:mm:ss.SSS in the local zone. */
    public static String formatDateMs(Date date) {
        return date == null ? null : new SimpleDateFormat(MILLI_SECOND_PATTERN).format(date);
    }

    /**
     * Epoch milliseconds as yyyy-MM-dd HH:mm:ss.SSS in the local zone; the milliseconds stay, since a
     * history point is found again by its time.
     */
    public static String formatByTime(long time) {
        return new SimpleDateFormat(MILLI_SECOND_PATTERN).format(new Date(time));
    }

    /**
     * Two-digit year with underscore separators, in the JVM default time zone.
     */
    public static String getDefaultTimeStr() {
        return new SimpleDateFormat("yy_MM_dd_HHmmss").format(new Date());
    }
}
