/*
 * Splits a ws or wss URL into protocol, host, port and path for a WebSocketInfo. A port written in
 * the URL is used when present; otherwise the default port for the protocol applies.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.lanrilor.iiot.apps.ruleengine.common.dto.WebSocketInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpHelper {
    public static WebSocketInfo resolveUrl(String url) {
        try {
            // 定义正则表达式模式
            Pattern pattern = Pattern.compile("^(wss?)://([^:/]+):([0-9]+)(.*)?$");
            Matcher matcher = pattern.matcher(url);

            // 如果 URL 匹配包括端口的情况
            if (matcher.find()) {
                String protocol = matcher.group(1);
                String host = matcher.group(2);
                Integer port = Integer.parseInt(matcher.group(3)); // 端口号
                String path = matcher.group(4); // 路径部分
                return new WebSocketInfo(protocol, host, port, path);
            }

            // 如果 URL 不包括端口，按协议的默认端口匹配
            Pattern defaultPortPattern = Pattern.compile("^(wss?)://([^:/]+)(.*)?$");
            Matcher defaultMatcher = defaultPortPattern.matcher(url);

            if (defaultMatcher.find()) {
                String protocol = defaultMatcher.group(1);
                String host = defaultMatcher.group(2);
                Integer port = "wss".equals(protocol) ? 443 : 80; // 默认端口
                String path = defaultMatcher.group(3); // 路径部分
                return new WebSocketInfo(protocol, host, port, path);
            }

            return null; // 如果 URL 不匹配任何模式
        } catch (Exception e) {
            // A null url, or a port too large for an int, ends here and returns null.
            return null; // 处理可能的异常
        }
    }

}
