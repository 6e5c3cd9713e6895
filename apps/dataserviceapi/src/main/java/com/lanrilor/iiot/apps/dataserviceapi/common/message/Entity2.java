/*
 * One entity's payload inside a Message2. It is like Entity, but properties are keyed by property
 * name, their values are insertion-ordered LinkedHashMaps, and an optional map of previous values
 * travels with them.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/*
实体属性结构数据
 */
public class Entity2 {
    // 实体id
    public String id;

    // 操作模式
    public String mode;

    // 存放实体属性数据的map集合，String(实体属性名)作为键，Map<String, Object>作为值
    public Map<String, LinkedHashMap<String, Object>> ps;

    // 存放变化之前的实体属性数据的map集合，可能为null，String(实体属性名)作为键，Object作为值
    public Map<String, Object> old_value;

    // 订阅数据
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
}
