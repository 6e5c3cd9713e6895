package com.lanrilor.iiot.apps.clustermanager.utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    /**
     * A timestamp in milliseconds (13 digits) as text in the given format, in the system time zone.
     */
    public static String timestampToFormatDate(long timestamp, DateTimeFormatter formatter) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault()).format(formatter);
    }

    /**
     * True for a timestamp in milliseconds, false for one in seconds (10 digits or fewer).
     */
    public static boolean isMillisecondTimestamp(long timestamp) {
        return String.valueOf(Math.abs(timestamp)).length() > 10;
    }
}
