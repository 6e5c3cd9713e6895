/*
 * A slimmer Entity holding only id and property data, whose inner maps are LinkedHashMap and so
 * keep insertion order.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class Entity2 {
    //对象id
    public String id;
    //上报属性数据
    public Map<String, LinkedHashMap<String,Object>> ps;

}
