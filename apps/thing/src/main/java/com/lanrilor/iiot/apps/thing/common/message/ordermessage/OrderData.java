/*
 * Public-field holder for an order message payload: data type, property parameters and extra data.
 */
package com.lanrilor.iiot.apps.thing.common.message.ordermessage;

import java.util.Map;

public class OrderData {
    /**
     * 消息类型 正常 、 补发、
     */
    public String dataType;
    /*属性参数*/
    public Map<String, Object> params;
    public Object extData;
}
