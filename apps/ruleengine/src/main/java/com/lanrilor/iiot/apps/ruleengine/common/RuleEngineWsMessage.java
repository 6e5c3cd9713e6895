/*
 * Websocket message with public fields; fastjson serializes its keys in the order ts, type, data.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"ts", "type", "data"})
public class RuleEngineWsMessage {

    enum EnumWsMessageType {
        RuleEngineNodeSubscribe,//控制台输出订阅开启
        RuleEngineNodeUnsubscribe//控制台输出订阅关闭
    }

    public EnumWsMessageType type;
    public RuleEngineWsRequestData data;

    public Long ts;
}
