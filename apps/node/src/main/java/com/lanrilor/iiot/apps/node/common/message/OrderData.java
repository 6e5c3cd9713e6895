/*
 * Payload of an order message: the data type, a parameter map and optional extra data.
 */
package com.lanrilor.iiot.apps.node.common.message;

import java.util.Map;

public class OrderData {
    //DataType：Request(下发请求)、Response(设备响应)
    public String dataType;
    public Map<String, Object> params;
    public Object extData;
}
