package com.lanrilor.iiot.apps.keylog.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DateUtil {

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyy-MM-dd"
    };

    /**
     * 时间字符串（或毫秒时间戳字符串）转毫秒时间戳
     */
    public static long toTimeMillis(String timeStr) {
        if (StringUtils.isNumeric(timeStr)) {
            return Long.parseLong(timeStr);
        }
        try {
            return DateUtils.parseDateStrictly(timeStr, PARSE_PATTERNS).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期解析异常：" + timeStr, e);
        }
    }

    /**
     * 毫秒时间戳格式化为 yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String formatDateMilliSecond(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
    }
}
