package com.lanrilor.iiot.apps.messagepush.common;

/**
 * String keys shared under the names channel and template, so every user of these keys reads and
 * writes the same spelling.
 */
public class MessagePushConstant {
    public static final String CHANNEL = "channel";
    public static final String TEMPLATE = "template";
}
