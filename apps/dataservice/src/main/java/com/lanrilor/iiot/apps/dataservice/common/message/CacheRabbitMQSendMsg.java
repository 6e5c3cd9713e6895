/*
 * Pairs a RabbitMQ send message with an expiry time; neither field is checked or defaulted here.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * 缓存RabbitMQ发送消息
 */
public class CacheRabbitMQSendMsg {
    public Long expireTime;
    public RabbitMQSendMsg sendMsg;

    public CacheRabbitMQSendMsg(Long expireTime, RabbitMQSendMsg sendMsg) {
        this.expireTime = expireTime;
        this.sendMsg = sendMsg;
    }
}
