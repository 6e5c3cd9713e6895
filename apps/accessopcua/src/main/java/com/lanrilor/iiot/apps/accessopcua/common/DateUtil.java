package com.lanrilor.iiot.apps.accessopcua.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 当前时间之前若干小时的时间文本（yyyy-MM-dd HH:mm:ss）
     */
    public static String getPreHours(int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
    }
}
