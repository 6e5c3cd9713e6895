package com.lanrilor.iiot.apps.messagetransfer.common.message;

/**
 * @Description: 消息体
 */
public class Message {

    /**
     * 消息序号
     */
    public Long seq;

    /**
     * 消息发生时间戳，毫秒格式
     */
    public Long ts;

    /**
     * 消息上报者，支持的值有 iiot
     */
    public String reporter;

    /**
     * 消息类型，支持的值有 DataReport、Subscribe、UnSubscribe、Ping、Pong
     */
    public String type;

    /**
     * 数据体对象
     */
    public Data data;

}
