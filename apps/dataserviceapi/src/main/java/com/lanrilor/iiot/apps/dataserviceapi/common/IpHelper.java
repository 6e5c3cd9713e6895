/*
 * Extracts a host and port from a URL-like string and returns them with a success flag.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common;

import com.lanrilor.snest.engine.utils.Tuple3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpHelper {

    /**
     * 从地址中解析主机和端口
     */
    public static Tuple3<Boolean, String, Integer> resolveIp(String ip) {
        try {
            Pattern pattern = Pattern.compile("(?<=://)([^:/]+):([0-9]+)");

            Matcher matcher = pattern.matcher(ip);

            if (matcher.find()) {
                String ipAddress = matcher.group(1);
                Integer portNumber = Integer.parseInt(matcher.group(2));
                return new Tuple3<>(true, ipAddress, portNumber);
            }
            return new Tuple3<>(false, null, null);
        } catch (Exception e) {
            return new Tuple3<>(false, null, null);
        }
    }
}
