package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * The result is fixed and does not depend on rs.
     */
    public static String getAppName(RecordSet rs) {
        return "iiot" + "_" + "ruleengine";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Only the first label of a dotted host name is kept, e.g. "node1.local" gives
            // "node1".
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
