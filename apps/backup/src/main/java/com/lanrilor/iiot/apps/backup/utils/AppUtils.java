/*
 * Supplies a fixed app name, whatever RecordSet is passed, and this machine's short host name.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtils {

    public static String getAppName(RecordSet rs) {
        return "iiot_data_backup";
    }

    /**
     * Keeps the text before the first dot, so worker-1.lan gives worker-1; a lookup failure gives
     * UnknownHost.
     */
    public static String getHostName() {
        try {
            InetAddress address = InetAddress.getLocalHost();
            String hostName = address.getHostName();
            int index = hostName.indexOf('.');
            if (index > 0) {
                hostName = hostName.substring(0, index);
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }

}
