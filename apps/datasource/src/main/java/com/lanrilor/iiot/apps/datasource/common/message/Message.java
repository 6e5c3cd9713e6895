/*
 * Message envelope; the JSONType annotation fixes the order in which fastjson writes the fields
 * when serializing.
 */
package com.lanrilor.iiot.apps.datasource.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq", "ts", "reporter", "type", "data"})
public class Message {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data data;
}
