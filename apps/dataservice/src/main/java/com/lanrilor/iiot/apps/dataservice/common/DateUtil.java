package com.lanrilor.iiot.apps.dataservice.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 当前时间，格式 yy_MM_dd_HHmmss，用于默认名称
     */
    public static String getDefaultTimeStr() {
        return new SimpleDateFormat("yy_MM_dd_HHmmss").format(new Date());
    }
}
