package com.lanrilor.iiot.apps.dataservicewebsocket.common.message;

import com.lanrilor.iiot.apps.dataservicewebsocket.common.UniqueIdGenerator;

import java.util.ArrayList;

/**
 * @Description 生成websocket转发服务返回的消息
 */
public class MessageHelper {

    public static String getPongMessage() {
        return "{\"reporter\":\"iiot\",\"type\":\"Pong\"}";
    }

    /**
     * 生成订阅响应消息
     * @param entities 订阅的实体及其当前值
     * @return 消息类
     */
    public static Message getSubscribeResponse(ArrayList<Entity> entities) {
        Data data = new Data();
        data.dataType = "Response";
        data.models = entities;
        return getMessage("Subscribe", data);
    }

    /**
     * 生成取消订阅响应消息；结果以文本 "true" / "false" 放在 data.value
     * @param isSuccess 取消订阅结果
     * @return 消息类
     */
    public static Message getUnSubResponse(boolean isSuccess) {
        return getResponse("UnSubscribe", Boolean.toString(isSuccess));
    }

    /**
     * 生成告警订阅响应消息
     * @param value 响应内容
     * @return 消息类
     */
    public static Message getAlarmSubResponse(String value) {
        return getResponse("AlarmSubscribe", value);
    }

    /**
     * 生成规则引擎节点订阅响应消息
     * @param value 响应内容
     * @return 消息类
     */
    public static Message getRuleengineSubResponse(String value) {
        return getResponse("RuleEngineNodeSubscribe", value);
    }

    private static Message getResponse(String type, String value) {
        Data data = new Data();
        data.dataType = "Response";
        data.value = value;
        return getMessage(type, data);
    }

    private static Message getMessage(String type, Data data) {
        Message result = new Message();
        result.seq = (long) UniqueIdGenerator.getId();
        result.ts = System.currentTimeMillis();
        result.reporter = "iiot";
        result.type = type;
        result.data = data;
        return result;
    }

    /**
     * Returns the first quoted string after key, starting the search at fromIndex, or "" when the
     * key or either quote is not found.
     */
    public static String getValueByKey(final String msg, final String key, final int fromIndex) {
        final String separator = "\"";
        int keyIndex = msg.indexOf(key, fromIndex);
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += key.length();
        keyIndex = msg.indexOf(separator, keyIndex);
        if (keyIndex < 0) {
            return "";
        }
        keyIndex += separator.length();
        final int keyEndIndex = msg.indexOf(separator, keyIndex);
        if (keyEndIndex < 0) {
            return "";
        }
        return msg.substring(keyIndex, keyEndIndex);
    }

    public static String getMessageType(final String msg) {
        return getValueByKey(msg, "\"type\"", 0);
    }
}
