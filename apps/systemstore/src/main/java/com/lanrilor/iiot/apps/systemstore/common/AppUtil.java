/*
 * Supplies the fixed application name and the local machine's short host name, which is used to
 * label this replica.
 */
package com.lanrilor.iiot.apps.systemstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {
    /**
     * The record set is ignored and the same name is always returned.
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_system_store";
    }

    /**
     * Falls back to UnknownHost when the local host cannot be resolved. A name like node1.cluster
     * becomes node1, but a name that starts with a dot is kept whole.
     */
    public static String getHostName() {
        String hostName = "UnknownHost";
        try {
            InetAddress inetAddress = InetAddress.getLocalHost();
            hostName = inetAddress.getHostName();

            // keep only the short host name, without the domain part
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
        } catch (UnknownHostException ex) {
        }
        return hostName;
    }
}
