package com.lanrilor.iiot.apps.base.common.loki;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * Short host name: only the part before the first dot is kept, e.g. "node1.local" gives
     * "node1".
     */
    public static String getHostName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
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
