/*
 * Entity in a message: id, mode, steady-state values keyed by millisecond timestamp, per-type
 * subscription filters and the properties to unsubscribe from.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common.message;

import java.util.ArrayList;
import java.util.Map;

public class Entity {
    /**
     * 实例模型id
     */
    public String id;
    /**
     * 实例应该已有：现有稳态、新增稳态、新增易变态
     */
    public String mode;
    /**
     * 稳态属性  key为毫秒数时间戳 value为 实例属性-实际值
     */
    public  Map<Long, Map<String,Object>>  ps;
    /**
     * 要订阅的类型：fs易变型/js聚合型/os操作型
     */
    public  Map<String,Map<String, ArrayList<String>>>  subps;
    /**
     * 要取消订阅的类型：fs易变型/js聚合型/os操作型
     */
    public ArrayList<String>  unsubps;

}
