/*
 * Outgoing third-party message: a topic, the lines to send, an interface code, a forward-config id
 * and a value-changed flag.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import java.util.List;

// 发送第三方的消息
public class SendMsg {
    // 消息的topic
    public String Topic;

    // 实际发送出去的内容
    public List<String> SendMessage;

    // 接口编码
    public String ApiCode;

    // 转发配置ID
    public String ForwardConfigId;


    public boolean IsValueChanged;
}
