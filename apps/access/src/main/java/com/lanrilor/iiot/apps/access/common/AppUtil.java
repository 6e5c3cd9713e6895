/*
 * Supplies a fixed app name and the local host's short name.
 */
package com.lanrilor.iiot.apps.access.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {
    public static String getAppName(RecordSet rs) {
        return "iiot_access";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps the text before the first dot, so node1.cluster.local becomes node1.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            // Returned when the local host cannot be resolved.
            return "UnknownHost";
        }
    }
}
