/*
 * Returns the current app name, without reading the record set passed in, and the local host name
 * cut at its first dot, with a fixed fallback when the local host cannot be resolved.
 */
package com.lanrilor.iiot.apps.datafabric.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    public static String getAppName(RecordSet rs) {
        return FabricConstant.CURRENT_APP_NAME;
    }

    public static String getHostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostname = addr.getHostName();
            int endIndex = hostname.indexOf('.');
            // For "node1.lab.local" indexOf gives 5, so "node1" is kept; a name with no dot, or
            // starting with one, stays whole.
            if (endIndex > 0) {
                hostname = hostname.substring(0, endIndex);
            }
            return hostname;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }
}
