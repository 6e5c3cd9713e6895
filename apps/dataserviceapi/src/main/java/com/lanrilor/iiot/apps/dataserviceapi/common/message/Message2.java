/*
 * Message envelope with a Long sequence and timestamp, a source group and a Data2 body. @JSONType
 * fixes fastjson's order for the fields it lists.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import com.alibaba.fastjson.annotation.JSONType;

@JSONType(orders = { "seq", "ts", "reporter", "type", "data" })
public class Message2 {
    // 消息的序列号
    public Long seq;

    // 时间戳
    public Long ts;

    // 数据上报实体id
    public String reporter;

    // 消息类型
    public String type;

    // 消息的来源分组
    public String group;

    // 实体属性数据对象
    public Data2 data;
}
