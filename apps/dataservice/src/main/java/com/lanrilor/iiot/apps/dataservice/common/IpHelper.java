/*
 * Pulls the host and port out of a scheme-prefixed address; any failure, whether no match, null
 * input or an unparsable port, returns (false, null, null).
 */
package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.utils.Tuple3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * IP 辅助类
 */
public class IpHelper {

    /**
     * 解析 IP 地址
     *
     * @param ip ip url, 例如 tcp://192.168.1.103:9002 或 http://127.0.0.1:8087
     * @return Tuple3(isSucc, ipAddr, ipPort)
     */
    public static Tuple3<Boolean, String, Integer> resolveIp(String ip) {
        try {

            // 使用正则表达式解析主机地址与端口
            Pattern pattern = Pattern.compile("(?<=://)([^:/]+):([0-9]+)");
            // A null ip throws here and lands in the catch.
            Matcher matcher = pattern.matcher(ip);

            if (matcher.find()) {
                String ipAddress = matcher.group(1);
                // A port too large for an int throws NumberFormatException, which the catch turns
                // into a failed result.
                Integer portNumber = Integer.parseInt(matcher.group(2));
                return new Tuple3<>(true, ipAddress, portNumber);
            }
            return new Tuple3<>(false, null, null);
        } catch (Exception e) {
            return new Tuple3<>(false, null, null);
        }
    }

}
