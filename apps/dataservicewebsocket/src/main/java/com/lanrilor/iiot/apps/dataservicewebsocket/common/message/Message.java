package com.lanrilor.iiot.apps.dataservicewebsocket.common.message;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * A websocket message: seq, ts, reporter, type and its data, written in that order.
 */
@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data data;
}
