/*
 * Static helpers giving a fixed application name and the short name of the local host.
 */
package com.lanrilor.iiot.apps.dataforwardreceiver.utils;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 应用工具类
 * 
 */
public class AppUtil {

    /**
     * Always returns the same name; the record set argument is not read.
     */
    public static String getAppName(RecordSet rs) {
        return "iiot_thing";
    }

    public static String getHostName() {

        try {
            // 获取当前主机
            InetAddress localHost = InetAddress.getLocalHost();

            // 获取主机名
            String hostName = localHost.getHostName();

            // 如果主机名带有域名后缀，则只取第一个点之前的部分
            int endIndex = hostName.indexOf('.');
            // Only a dot after the first character cuts the name, so "node1.cluster.local" becomes
            // "node1", while a name without a dot or starting with one is kept whole.
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }

            return hostName;
        } catch (UnknownHostException e) {

        }
        // Reached only when the local host cannot be resolved; the exception is dropped without
        // logging.
        return "UnknownHost";
    }
}
