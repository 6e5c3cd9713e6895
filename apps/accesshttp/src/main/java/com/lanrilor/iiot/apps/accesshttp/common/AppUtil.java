/*
 * Static helpers that return the fixed app name and the short name of the local host.
 */
package com.lanrilor.iiot.apps.accesshttp.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {
    /**
     * Ignores rs and always returns the same literal.
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_access_http";
    }

    /**
     * 获取当前主机名
     * @return String
     */
    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps only the text before the first dot, so "node1.lan" becomes "node1". A name
            // with no dot, or one that starts with a dot, is kept whole.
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
