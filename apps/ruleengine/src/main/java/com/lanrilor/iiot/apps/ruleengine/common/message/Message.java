/*
 * Top-level message envelope; the JSONType orders make fastjson write seq, ts, reporter, type and
 * data in that order.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data data;
}
