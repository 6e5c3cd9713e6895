/*
 * Builds the fixed replies sent when a node debug subscription is made or cancelled, each stamped
 * with the current time in epoch milliseconds.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

public class MessageHelper {

    /**
     * 规则引擎节点订阅响应
     */
    public static NodeSubscribeMessage getSubscribeResponse() {
        NodeSubscribeMessage response = new NodeSubscribeMessage();
        response.ts = System.currentTimeMillis();
        response.type = "RuleEngineNodeSubscribe";
        NodeSubscribeData data = new NodeSubscribeData();
        data.setDataType("Response");
        data.setSubscribe("debug");
        response.data = data;
        return response;
    }

    /**
     * 规则引擎节点取消订阅响应
     */
    public static NodeSubscribeMessage getUnsubscribeResponse() {
        // Unlike the subscribe reply, this one sets no subscribe value, so that field and the rule
        // engine id stay null.
        NodeSubscribeMessage response = new NodeSubscribeMessage();
        response.ts = System.currentTimeMillis();
        response.type = "RuleEngineNodeUnsubscribe";
        NodeSubscribeData data = new NodeSubscribeData();
        data.setDataType("Response");
        response.data = data;
        return response;
    }

}
