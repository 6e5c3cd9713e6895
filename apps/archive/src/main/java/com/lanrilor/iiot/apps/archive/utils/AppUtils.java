/*
 * Supplies a constant application name, ignoring the record set argument, and the local host name
 * cut before its first dot, falling back to a fixed string when the local host cannot be resolved.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.snest.engine.data.RecordSet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AppUtils {

    public static String getAppName(RecordSet rs) {
        return "iiot_data_archive";
    }

    public static String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();

            // get first part of hostname, e.g: hostname.xxx.com
            int endIndex = hostName.indexOf('.');
            // An index of 0 (a leading dot) or -1 (no dot) keeps the name whole.
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }

            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }

}
