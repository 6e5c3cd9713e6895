/*
 * Message envelope with a Data2 payload; the JSONType order makes fastjson write seq, ts,
 * reporter, type and data in that order.
 */
package com.lanrilor.iiot.apps.dataservice.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message2 {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public String group;
    public Data2 data;
}
