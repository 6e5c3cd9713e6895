/*
 * Describes one reported object inside Data: its id, nested property data, old values, mode,
 * subscription sets, group and business id, all as public fields.
 */
package com.lanrilor.iiot.apps.ruleengine.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    //对象id
    public String id;
    //上报属性数据
    public Map<String,Map<String,Object>> ps;

    //旧值
    public Map<String,Object> old_value;

    //在线模式
    public String mode;

    //订阅属性集
    public Map<String, Map<String,ArrayList<String>>> subps;

    public ArrayList<String> unsubps;
    //分组属性
    public String group;
    //自定义业务id
    public String business_id;

}
