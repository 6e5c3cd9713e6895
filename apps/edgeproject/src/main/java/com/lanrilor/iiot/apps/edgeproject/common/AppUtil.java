/*
 * Returns a fixed application name; the RecordSet argument is never read.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class AppUtil {
    public static String getAppName(RecordSet rs) {
        return "iiot_edge_project";
    }
}
