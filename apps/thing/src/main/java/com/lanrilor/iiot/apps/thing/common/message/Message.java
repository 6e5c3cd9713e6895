/*
 * Top-level envelope; fastjson's @JSONType serializes its fields in the order seq, ts, reporter,
 * type, data.
 */
package com.lanrilor.iiot.apps.thing.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message {

    public Long seq;
    public Data data;
    public String reporter;
    public Long ts;
    public String type;

}
