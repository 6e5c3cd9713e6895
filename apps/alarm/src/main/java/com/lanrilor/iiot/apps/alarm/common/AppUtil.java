/*
 * Supplies the fixed app name and the short local host name.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    public static String getAppName(RecordSet rs) {
        return "iiot_alarm";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps the text before the first dot, so "node1.lan" gives "node1"; a name starting
            // with a dot is kept whole, and a failed lookup yields "UnknownHost".
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }
}
