/*
 * Supplies a fixed application name and the short local host name.
 */
package com.lanrilor.iiot.apps.postgresqlstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * Ignores rs and always returns the same fixed name.
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_mysqlstore";
    }

    public static String getHostName() {
        String hostName;
        try {
            InetAddress ip = InetAddress.getLocalHost();
            hostName = ip.getHostName();

            // Keeps only the first label, so node1.plant.lan becomes node1; a name starting with
            // '.' stays whole because index 0 fails the check.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
        } catch (UnknownHostException e) {
            hostName = "UnknownHost";
        }
        return hostName;
    }
}
