package com.lanrilor.iiot.apps.dataservice.common.message;

import java.util.List;

/**
 * Common forwarding fields; the MQTT and RabbitMQ variants extend this.
 */
public class SendMsg {
    public String Topic;
    public List<String> SendMessage;
    public String ForwardId;//转发id
    public String ForwardConfigId;//转发配置id
    public boolean IsValueChanged;//只有值变化才转发
}
