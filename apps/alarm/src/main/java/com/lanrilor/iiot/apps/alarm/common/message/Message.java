/*
 * Holds one reported message as public fields: sequence number, timestamp, reporter, type, group
 * and the Data payload.
 */
package com.lanrilor.iiot.apps.alarm.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})

public class Message {
    public Long seq;

    public Long ts;

    public String reporter;

    public String type;

    public String group;

    public Data data;
}
