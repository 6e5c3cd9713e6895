/*
 * Gives this service a fixed application name and reports the local host name cut at its first
 * dot, for use as a process label.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * 获取应用程序名称
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_dataservice_api";
    }

    /**
     * 获取主机名称（去掉域名部分）
     */
    public static String getHostName() {
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostName = addr.getHostName();
            // Cuts at the first dot, so "host1.lan" gives "host1"; a name with no dot, or one
            // starting with a dot (index 0), is returned whole.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            } 
            return hostName;
        } catch (UnknownHostException e) {
            // A failed local lookup yields this fixed placeholder instead of an exception.
            return "UnknownHost";
        }
    }
}
