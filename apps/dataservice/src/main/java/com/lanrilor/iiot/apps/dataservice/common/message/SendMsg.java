package com.lanrilor.iiot.apps.dataservice.common.message;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

/**
 * Common forwarding fields; the MQTT and RabbitMQ variants extend this.
 */
public class SendMsg {
    @JSONField(name = "Topic")
    public String Topic;
    @JSONField(name = "SendMessage")
    public List<String> SendMessage;
    @JSONField(name = "ForwardId")
    public String ForwardId;//转发id
    @JSONField(name = "ForwardConfigId")
    public String ForwardConfigId;//转发配置id
    @JSONField(name = "IsValueChanged")
    public boolean IsValueChanged;//只有值变化才转发
}
