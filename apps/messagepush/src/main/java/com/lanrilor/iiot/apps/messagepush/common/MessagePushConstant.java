package com.lanrilor.iiot.apps.messagepush.common;

import com.lanrilor.snest.engine.utils.ConfigUtils;

/**
 * String keys shared under the names channel and template, so every user of these keys reads and
 * writes the same spelling.
 */
public class MessagePushConstant {
    public static final String CHANNEL = "channel";
    public static final String TEMPLATE = "template";

    /**
     * Address of the WeCom server API: setting messagepush.wecom.api_url, by default the public
     * WeCom API.
     */
    public static String wecomApiUrl() {
        return ConfigUtils.getOrDefault("messagepush.wecom.api_url", "https://qyapi.weixin.qq.com");
    }
}
