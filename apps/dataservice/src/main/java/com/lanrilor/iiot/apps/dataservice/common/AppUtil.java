/*
 * Supplies a fixed application name and the local machine's host name cut at the first dot.
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * The record set is ignored; every call returns the same name.
     */
    public static String getAppName(RecordSet rs){
        return "iiot_dataservice";
    }

    public static String getHostName(){
        // 获取本地地址
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getLocalHost();
            String hostname = inetAddress.getHostName();
            // Only the part before the first dot is kept: host.a.b becomes host. A name starting
            // with a dot has index 0 and is kept whole.
            int endIndex = hostname.indexOf('.');
            if (endIndex > 0) {
                hostname = hostname.substring(0, endIndex);
            }
            return hostname;
        } catch (UnknownHostException e) {
            // A resolution failure yields this placeholder instead of an exception.
            return "UnknownHost";
        }
    }
}
