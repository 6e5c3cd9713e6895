/*
 * Supplies a fixed app name and the short name of the local host.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtil {
    public static String getAppName(RecordSet rs) {
        return  "iiot_thing";
    }

    public static String getHostName(){
        try {
            InetAddress addr = InetAddress.getLocalHost();
            String hostName = addr.getHostName();
            int index = hostName.indexOf('.');
            // Only the part before the first dot is kept, so "node1.site.local" becomes "node1". A
            // name that starts with a dot (index 0) is kept whole, and a failed lookup yields
            // "UnknownHost".
            if (index > 0) {
                hostName = hostName.substring(0, index);
            }
            return hostName;
        } catch (UnknownHostException e) {
        }
        return "UnknownHost";
    }
}
