/*
 * Supplies the app name and the replica name that Startup stores in StoreConstant.
 */
package com.lanrilor.iiot.apps.store.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {

    /**
     * 获取当前APP的名称
     *
     * @param rs 记录集
     * @return 应用名
     */
    public static String getAppName(RecordSet rs){
        // Returns this fixed name whatever the record set holds.
        return "iiot_program";
    }

    /**
     * 获取当前的副本名
     *
     * @return 不含域名后缀的主机名
     */
    public static String getHostName() {
        String hostName = null;
        try {
            InetAddress inet = InetAddress.getLocalHost();
            hostName = inet.getHostName();
            // Keeps the part before the first dot, e.g. node1.cluster becomes node1; dot > 0
            // leaves a name starting with a dot whole.
            int dot = hostName.indexOf('.');
            if (dot > 0) {
                hostName = hostName.substring(0, dot);
            }
        } catch (UnknownHostException e) {
            hostName = "UnknownHost";
        }
        return hostName;
    }
}
