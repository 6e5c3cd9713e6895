/*
 * Returns a fixed application name and never reads the RecordSet argument.
 */
package com.lanrilor.iiot.apps.node.common;

import com.lanrilor.snest.engine.data.RecordSet;

public class AppUtil {

    public static String getAppName(RecordSet rs) {
        return "iiot_edge_node";
    }
}
