/*
 * Same envelope as Message, but carrying Data2, with the same fastjson field order.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message2 {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data2 data;
}
