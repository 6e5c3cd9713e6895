package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * mqtt协议转发消息
 */
public class MQTTSendMsg extends SendMsg{

    /**
     * 发送给mqtt服务端消息是否是保留消息
     */
    public boolean Retain;

    /**
     * Mqtt发布主题Qos等级
     */
    public int PublishQosLevel;

    /**
     * MQTT期望连接的 ClientId
     */
    public String ClientId;

}
