/*
 * Same envelope as Message but carrying Data2; fastjson writes the fields in the order seq, ts,
 * reporter, type, data.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * @Description DataReport消息
 */

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message2 {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data2 data;

}
