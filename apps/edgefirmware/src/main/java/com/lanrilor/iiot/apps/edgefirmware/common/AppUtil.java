package com.lanrilor.iiot.apps.edgefirmware.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class AppUtil {

    /**
     * 获取当前应用名称
     * @param rs
     * @return
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_edge_firmware";
    }
}
