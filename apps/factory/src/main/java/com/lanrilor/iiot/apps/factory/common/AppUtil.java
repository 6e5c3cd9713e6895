package com.lanrilor.iiot.apps.factory.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * 获取主机名（副本名称），只取第一个"."之前的部分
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
