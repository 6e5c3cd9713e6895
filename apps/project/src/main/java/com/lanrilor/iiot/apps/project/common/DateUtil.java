package com.lanrilor.iiot.apps.project.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Two-digit year with underscore separators, in the JVM default time zone.
     */
    public static String getDefaultTimeStr() {
        return new SimpleDateFormat("yy_MM_dd_HHmmss").format(new Date());
    }
}
