package com.lanrilor.iiot.apps.accessopcua.common.message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap keeps the property order as reported under each millisecond timestamp key in ps.
 */
public class Entity2 {
    /**
     * 实例模型id
     */
    public String id;
    /**
     * 稳态属性  key为毫秒数时间戳 value为 实例属性-实际值
     */
    public  Map<String, LinkedHashMap<String,Object>>  ps;
    /**
     * 实例应该已有：现有稳态、新增稳态
     */
    public String mode;
    /**
     * 要订阅的类型：fs易变型/js聚合型/os操作型
     * key为属性代码，value为过滤条件
     */
    public  Map<String,Map<String, ArrayList<String>>>  subps;
    /**
     * 要取消订阅的类型：fs易变型/js聚合型/os操作型
     */
    public ArrayList<String>  unsubps;

}
