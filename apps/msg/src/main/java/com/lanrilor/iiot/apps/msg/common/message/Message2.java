/*
 * Same envelope as Message but carrying Data2; the filter processor parses into this type, and
 * fastjson writes the fields in the listed order.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq","ts","reporter","type","data"})
public class Message2 {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data2 data;
}
