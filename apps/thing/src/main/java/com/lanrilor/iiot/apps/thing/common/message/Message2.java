/*
 * Same envelope and field order as Message, but its payload is a Data2.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message2 {

    public Long seq;
    public Data2 data;
    public String reporter;
    public Long ts;
    public String type;

}
