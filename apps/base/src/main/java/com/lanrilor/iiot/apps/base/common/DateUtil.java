package com.lanrilor.iiot.apps.base.common;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger logger = LoggerFactory.getLogger(DateUtil.class);

    /**
     * yyyy-MM-dd, with optional time (space or T between) and up to 9 fraction digits; "/" may
     * stand for "-". A trailing Z or offset is honoured, otherwise the local zone applies.
     */
    private static final DateTimeFormatter PARSER = new DateTimeFormatterBuilder()
            .appendPattern("yyyy-MM-dd")
            .optionalStart()
            .appendLiteral(' ')
            .appendPattern("HH:mm:ss")
            .optionalStart()
            .appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true)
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
     * Returns null when the text is not a date in one of the forms above.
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
     * Null and 0 are both treated as no time.
     */
    public static String formatDateMilliSecond(Long time) {
        if (time == null || time == 0L) {
            return null;
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }

    /**
     * A date text or a text of epoch milliseconds to epoch milliseconds; null when it is neither.
     */
    public static Long toTimeMillis(String timeStr) {
        if (StringUtils.isBlank(timeStr)) {
            return null;
        }
        if (StringUtils.isNumeric(timeStr)) {
            return Long.parseLong(timeStr);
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
}
