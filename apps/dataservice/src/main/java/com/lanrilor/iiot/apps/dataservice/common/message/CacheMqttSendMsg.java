/*
 * Pairs an MQTT send message with an expiry time; neither field is checked here.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * 缓存MQTT发送消息
 */
public class CacheMqttSendMsg {
    public Long expireTime;
    public MQTTSendMsg sendMsg;

    public CacheMqttSendMsg(Long expireTime, MQTTSendMsg sendMsg) {
        this.expireTime = expireTime;
        this.sendMsg = sendMsg;
    }
}
