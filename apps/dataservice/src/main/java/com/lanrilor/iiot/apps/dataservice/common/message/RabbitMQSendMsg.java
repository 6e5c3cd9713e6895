package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * rabbitMQ协议转发消息
 */
public class RabbitMQSendMsg extends SendMsg{

    /**
     * mq channel
     */
    public String channel_id;
}
