package com.lanrilor.iiot.apps.systemstore.common;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    /**
     * Null and 0 are both treated as no time.
     */
    public static String formatDateMilliSecond(Long time) {
        if (time == null || time == 0L) {
            return null;
        }
        SimpleDateFormat simpleFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return simpleFormatter.format(new Date(time));
    }

    /**
     * Epoch milliseconds of a time value read from a database row (Timestamp, Date, LocalDateTime,
     * OffsetDateTime, ZonedDateTime, Instant, LocalDate or a number); local values are taken in
     * the JVM default time zone. Returns null for null or any other type.
     */
    public static Long toEpochMilli(Object time) {
        if (time == null) {
            return null;
        }
        if (time instanceof Timestamp) {
            return ((Timestamp) time).getTime();
        }
        if (time instanceof Date) {
            return ((Date) time).getTime();
        }
        if (time instanceof LocalDateTime) {
            return ((LocalDateTime) time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (time instanceof OffsetDateTime) {
            return ((OffsetDateTime) time).toInstant().toEpochMilli();
        }
        if (time instanceof ZonedDateTime) {
            return ((ZonedDateTime) time).toInstant().toEpochMilli();
        }
        if (time instanceof Instant) {
            return ((Instant) time).toEpochMilli();
        }
        if (time instanceof LocalDate) {
            return ((LocalDate) time).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        return null;
    }

    /**
     * Like toEpochMilli, and also takes text: digits are epoch milliseconds, anything else is
     * parsed as a date-time such as "2024-01-02 03:04:05.678". Returns null when nothing fits.
     */
    public static Long objToTimeMillis(Object time) {
        if (time instanceof String) {
            String text = ((String) time).trim();
            if (StringUtils.isBlank(text)) {
                return null;
            }
            if (StringUtils.isNumeric(text)) {
                return Long.parseLong(text);
            }
            try {
                return DateUtils.parseDate(text,
                        "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
                        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd").getTime();
            } catch (ParseException e) {
                return null;
            }
        }
        return toEpochMilli(time);
    }
}
