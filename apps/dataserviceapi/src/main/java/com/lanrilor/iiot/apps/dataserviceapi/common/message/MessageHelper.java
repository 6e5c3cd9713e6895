/*
 * Reads the first type value out of a JSON text by string search, without parsing, so
 * {"type":"alarm"} gives alarm.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

public class MessageHelper {
    public static String getMessageType(final String msg) {
        int typeStartIndex = msg.indexOf("type\":") + 6;
        typeStartIndex = msg.indexOf("\"", typeStartIndex) + 1;
        int typeEndIndex = msg.indexOf("\"", typeStartIndex);
        return msg.substring(typeStartIndex, typeEndIndex);
    }
}
