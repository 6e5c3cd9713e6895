/*
 * Pulls the type value out of raw JSON text by string search, without parsing.
 */
package com.lanrilor.iiot.apps.access.common.message;

public class MessageHelper {
    public static String getMessageType(final String msg) {
        // 获取“type”字段的位置
        int typeStartIndex = msg.indexOf("type\":") + 6; // 从"type":后开始
        // 获取具体数值的开始位置
        typeStartIndex = msg.indexOf("\"", typeStartIndex) + 1;
        // 获取具体数值的结束位置
        int typeEndIndex = msg.indexOf("\"", typeStartIndex);
        // 提取具体数值
        return msg.substring(typeStartIndex, typeEndIndex);
    }
}
