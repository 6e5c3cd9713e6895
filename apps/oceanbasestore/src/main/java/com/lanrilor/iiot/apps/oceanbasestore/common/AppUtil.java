/*
 * Supplies the app name and this node's short host name, which Startup copies into the shared
 * constants.
 */
package com.lanrilor.iiot.apps.oceanbasestore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {
    /**
     * 获取当前应用的名称
     */
    public static String getAppName(RecordSet rs) {
        // The RecordSet is ignored and the name is fixed.
        return "iiot_oceanbasestore";
    }

    /**
     * 获取当前节点的名称
     */
    public static String getHostName() {
        try {
            InetAddress ia = InetAddress.getLocalHost();
            String hostName = ia.getHostName();
            // Only the part before the first dot is kept, so a.example gives a; a name starting
            // with a dot (index 0) is kept whole.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            // If the local host cannot be resolved, this fixed name is returned.
            return "UnknownHost";
        }
    }
}
