/*
 * Report envelope of seq, ts, reporter, type and data; the JSONType annotation fixes this field
 * order when fastjson writes it.
 */
package com.lanrilor.iiot.apps.msg.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = {"seq","ts","reporter","type","data"})
public class Message {
    public Long seq;
    public Long ts;
    public String reporter;
    public String type;
    public Data data;
}
