/*
 * Pairs an HTTP send message with an expiry time; neither field is checked here.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * 缓存http发送消息
 */
public class CacheSendMsg {
    public Long expireTime;
    public SendMsg sendMsg;

    public CacheSendMsg(Long expireTime, SendMsg sendMsg) {
        this.expireTime = expireTime;
        this.sendMsg = sendMsg;
    }
}
