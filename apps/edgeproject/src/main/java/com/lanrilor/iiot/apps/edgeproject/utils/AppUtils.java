/*
 * Supplies a fixed application name and the local host name with its domain part removed.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtils {

    public static String getAppName(RecordSet rs) {
        return "iiot_thing";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps only the text before the first dot, so "node1.plant.local" becomes "node1"; a
            // name that starts with a dot is kept whole.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        }
        catch (UnknownHostException ex) {
            return "UnknownHost";
        }
    }
}
