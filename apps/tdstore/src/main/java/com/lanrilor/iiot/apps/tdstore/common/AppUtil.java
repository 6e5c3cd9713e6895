package com.lanrilor.iiot.apps.tdstore.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    public static String getAppName(RecordSet rs) {
        return "iiot_tdstore";
    }

    /**
     * 获取当前的副本名，不含域名后缀
     */
    public static String getHostName() {
        try {
            String hostName = InetAddress.getLocalHost().getHostName();
            int dot = hostName.indexOf('.');
            if (dot > 0) {
                hostName = hostName.substring(0, dot);
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }
}
