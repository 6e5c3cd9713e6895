package com.lanrilor.iiot.apps.thing.common.message.ordermessage;

import java.util.Map;

/**
 * Envelope of an order message; data carries the payload, while response stays null unless
 * something sets it.
 */
public class OrderMessage {
    /*
     * 上报方 snester、thing
     */
    public String reporter;
    /*
     * 请求id：order_log 集合中_id
     */
    public String requestId;
    /*
     * 消息时间戳
     */
    public Long ts;
    /*
     * 消息类型 ： update_property, get_property, get_previous_property, set_property ,post_event ,call_service ,update_ext_data
     */
    public String type;
    public OrderData data;
    public Map<String, Object> response;
}
