package com.lanrilor.iiot.apps.program.common.dashboard;

/**
 * 监控项对象
 */
public class MonitorData {
    public String name;//监控项名
    public Boolean health;//true表示健康,false表示异常
    public String reason;//原因
    public String solution;//解决方法
    /**
     * Leaving detail as Object lets each monitor item carry a list, map or custom object, so
     * consumers must inspect the runtime type before reading it.
     */
    public Object detail;//监控项的具体值, 可根据实际情况, 组装成 list, map, 自定义对象等对象, 但同类kpi最好数据结构一致, 防止引起前端解析错误

}
