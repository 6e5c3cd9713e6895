package com.lanrilor.iiot.apps.ruleengine.common.node;

/**
 * 同一客户端发出的 mqtt 消息（用于忽略本客户端发布的消息）
 */
public class MqttSameClientIdMsg {
    private final String clientId;
    private final String topic;
    /**
     * ts is a boxed Long and may be null; unboxing it without a check throws.
     */
    private final Long ts;
    private final String msg;

    public MqttSameClientIdMsg(String clientId, String topic, Long ts, String msg) {
        this.clientId = clientId;
        this.topic = topic;
        this.ts = ts;
        this.msg = msg;
    }

    public Long getTs() {
        return ts;
    }

    public String getMsg() {
        return msg;
    }
}
