/*
 * One entity's payload inside a Message: its id and mode, property maps keyed by Long, and a
 * subscribe map and unsubscribe list.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    public String id;   // 实体id
    public String mode;    // 操作模式
    public Map<Long, Map<String, Object>> ps;   // 存放实体属性数据的map集合，Long作为键，Map类型为对应的值
    // 订阅数据
    public Map<String, Map<String, ArrayList<String>>> subps;
    public ArrayList<String> unsubps;
}
