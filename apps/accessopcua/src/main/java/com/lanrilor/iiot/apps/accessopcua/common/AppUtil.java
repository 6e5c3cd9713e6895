/*
 * Supplies a fixed app name and the local host's short name for labelling this service.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * App工具类
 */
public class AppUtil {

    public static String getAppName(RecordSet rs){
        return "iiot_access_opcua";
    }

    public static String getHostName() {
        String hostName;
        try{
            InetAddress address=InetAddress.getLocalHost();
            hostName=address.getHostName();
            //避免host是全域名，只取第一部分
            int end=hostName.indexOf('.');
            return end>0?hostName.substring(0, end):hostName;
        }catch(UnknownHostException e){
            return "UnknownHost";
        }
    }
}
