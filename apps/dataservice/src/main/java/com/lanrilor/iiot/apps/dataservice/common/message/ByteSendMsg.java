/*
 * Holds one outgoing byte payload, the length to use from it and the topic it is sent on.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

public class ByteSendMsg {

    public ByteSendMsg(byte[] msg, int msgSize, String sendTopic) {
        this.data = msg;
        this.length = msgSize;
        this.topic = sendTopic;
    }

    public byte[] data;
    public int length;
    public String topic;
}
