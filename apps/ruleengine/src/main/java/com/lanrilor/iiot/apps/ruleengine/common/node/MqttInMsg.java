package com.lanrilor.iiot.apps.ruleengine.common.node;

import java.util.Map;

/**
 * mqtt in 节点收到的消息
 */
public class MqttInMsg {
    /**
     * A mutable bean: every field starts null and is filled through its setter.
     */
    private String forwardId;
    private String clientId;
    private String topic;
    private String subTopic;
    private String msg;
    /**
     * The map is stored as given, not copied, so changes the caller makes to it show up in this
     * message.
     */
    private Map<String, Object> extInfo;

    public String getForwardId() {
        return forwardId;
    }

    public void setForwardId(String forwardId) {
        this.forwardId = forwardId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getSubTopic() {
        return subTopic;
    }

    public void setSubTopic(String subTopic) {
        this.subTopic = subTopic;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, Object> getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(Map<String, Object> extInfo) {
        this.extInfo = extInfo;
    }
}
