/*
 * Supplies the fixed application name iiot_edge_config for whatever RecordSet is passed.
 */
package com.lanrilor.iiot.apps.config.model.utils;

import com.lanrilor.snest.engine.data.RecordSet;

public class AppUtil {

    /**
     * 获取app名称
     */
    public static String getAppName(RecordSet rs){
        return "iiot_edge_config";
    }


}
