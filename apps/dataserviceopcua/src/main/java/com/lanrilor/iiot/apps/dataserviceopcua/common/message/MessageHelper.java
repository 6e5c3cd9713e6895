/*
 * Reads a message's type field by scanning the raw JSON text instead of parsing it.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.message;

public class MessageHelper {

    /**
     * 从消息json字符串中截取type字段的值
     *
     * @param msg
     * @return
     */
    public static String getMessageType(final String msg){
        // With {"seq":1,"type":"fs"}, this finds 'type":', then the opening quote after it, then
        // the closing quote, and returns "fs". Only the first occurrence of 'type":' counts.
        int typeStartIndex = msg.indexOf("type\":");
        typeStartIndex = msg.indexOf("\"", typeStartIndex + 6);
        int typeEndIndex = msg.indexOf("\"", typeStartIndex + 1);
        return msg.substring(typeStartIndex + 1, typeEndIndex);
    }


}
