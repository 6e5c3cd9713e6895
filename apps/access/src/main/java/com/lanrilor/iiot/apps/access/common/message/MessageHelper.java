/*
 * Pulls the value of the first "type" key out of raw JSON text by string search, e.g. OrderAck
 * from {"type":"OrderAck"}.
 */
package com.lanrilor.iiot.apps.access.common.message;

/**
 * 消息助手类
 *
 * MQTT 消息类型识别
 */
public class MessageHelper {
    public static String getMessageType(final String msg) {
        int typeStartIndex = msg.indexOf("\"type\":");
        typeStartIndex = msg.indexOf('"', typeStartIndex + 6) + 1;
        int typeEndIndex = msg.indexOf('"', typeStartIndex);
        return msg.substring(typeStartIndex, typeEndIndex);
    }
}
