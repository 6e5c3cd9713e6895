package com.lanrilor.iiot.apps.storemanagement.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    public static String formatDateSeconds(Date date) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
        // default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
