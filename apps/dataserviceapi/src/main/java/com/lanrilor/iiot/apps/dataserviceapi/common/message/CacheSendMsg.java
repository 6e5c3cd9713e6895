/*
 * Pairs a SendMsg with an expiry time. Both fields are public and are set by the constructor.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

public class CacheSendMsg {
    // 失效时间
    public Long expireTime;
    // topic和消息
    public SendMsg sendMsg;

    public CacheSendMsg(Long expireTime, SendMsg sendMsg) {
        this.expireTime = expireTime;
        this.sendMsg = sendMsg;
    }
}
