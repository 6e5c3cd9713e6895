/*
 * Pulls the host and the numeric port out of a URL-style address and reports success as the first
 * value of a triple.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

import com.lanrilor.snest.engine.utils.Tuple3;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpHelper {
    /**
     *
     * @param ip 规范ip示例:  https://203.0.113.21:8686/my/s/v/t
     * @return 是否解析成功、主机地址、端口
     */
    public static Tuple3<Boolean, String, Integer> resolveIp(String ip){
        try {
            Pattern pattern = Pattern.compile("(?<=://)([^:/]+):([0-9]+)");
            Matcher matcher =  pattern.matcher(ip);
            if (matcher.find()){
                String ipAddress = matcher.group(1);
                Integer portNumber = Integer.parseInt(matcher.group(2));
                return new Tuple3<>(true, ipAddress, portNumber);
            } else {
                // An address without "://" or without an explicit port does not match.
                return new Tuple3<>(false, null, null);
            }
        }catch (Exception e){
            // Any exception, such as a port too large for an int or a null input, also yields
            // (false, null, null).
            return new Tuple3<>(false, null, null);
        }
    }
}
