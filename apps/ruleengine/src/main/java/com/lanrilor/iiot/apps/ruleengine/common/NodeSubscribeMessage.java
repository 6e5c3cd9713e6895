/*
 * Subscription envelope holding a timestamp, a type and data, which fastjson writes in that order.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"ts", "type", "data"})
public class NodeSubscribeMessage {

    public Long ts;
    public String type;
    public NodeSubscribeData data;

}
