package com.lanrilor.iiot.apps.dataservice.common.message;

/**
 * Envelope of a reported message with sequence, timestamp and sender.
 */
public class Message {
    public String seq;
    public long ts;
    public String reporter;
    public String type;//实时数据、展望数据、事件告警
    public String group;
    public Data data;
}
