package com.lanrilor.iiot.apps.datafabric.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    private static final String MILLI_SECOND = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String SECOND = "yyyy-MM-dd HH:mm:ss";
    private static final String[] PATTERNS = {MILLI_SECOND, SECOND, "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public static String formatDateMilliSecond(Long timestamp) {
        return new SimpleDateFormat(MILLI_SECOND).format(new Date(timestamp));
    }

    public static String formatDateSecond(Long timestamp) {
        return new SimpleDateFormat(SECOND).format(new Date(timestamp));
    }

    /**
     * A time text (or epoch milliseconds as text) as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String formatTimeStrMilliSecond(String time) {
        Long ts = toTimeMillis(time);
        return ts == null ? time : formatDateMilliSecond(ts);
    }

    /**
     * Epoch milliseconds of a time text ("yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
     * "yyyy-MM-dd", or epoch milliseconds as text); null when the text is blank or of no such form.
     */
    public static Long toTimeMillis(String time) {
        if (time == null || time.trim().isEmpty()) {
            return null;
        }
        String text = time.trim().replace('T', ' ');
        if (text.matches("\\d{10,}")) {
            return Long.parseLong(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d+")) {
            // fraction of a second to three digits
            String fraction = (text.substring(SECOND.length() + 1) + "00").substring(0, 3);
            text = text.substring(0, SECOND.length() + 1) + fraction;
        }
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date.getTime();
            }
        }
        return null;
    }

    public static Long objToTimeMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return toTimeMillis(value.toString());
    }

    public static String getDefaultTimeStr() {
        return new SimpleDateFormat(SECOND).format(new Date());
    }

    /**
     * The current date in the form of a date field's date_type (Date, Datetime, Time, Ts).
     */
    public static String getCurrentDate(String dateType) {
        Date now = new Date();
        if ("Date".equals(dateType)) {
            return new SimpleDateFormat("yyyy-MM-dd").format(now);
        } else if ("Time".equals(dateType)) {
            return new SimpleDateFormat("HH:mm:ss").format(now);
        } else if ("Ts".equals(dateType)) {
            return String.valueOf(now.getTime());
        }
        return new SimpleDateFormat(SECOND).format(now);
    }
}
