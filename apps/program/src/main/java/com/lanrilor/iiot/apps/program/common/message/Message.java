/*
 * Envelope of a command; fastjson writes the fields named in @JSONType orders in that sequence,
 * and data carries the payload.
 */
package com.lanrilor.iiot.apps.program.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message {
    public String requestId;
    public Long ts;
    public String reporter;
    public String type;
    public Data data;
    public Boolean success;
    public Object msg;
}
