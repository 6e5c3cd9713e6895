/*
 * Message envelope with a sequence, timestamp, reporter, type and a Data body.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

public class Message {
    public String seq; // 消息的序列号
    public long ts;    // 时间戳
    public String reporter; // 实体id
    public String type;     // 消息类型
    public Data data;
}
