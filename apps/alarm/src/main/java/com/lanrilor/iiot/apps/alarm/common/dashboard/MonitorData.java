package com.lanrilor.iiot.apps.alarm.common.dashboard;

/**
 * @description 监控基本数据
 */
public class MonitorData {

    /**
     * 监控组件
     */
    public String name;

    /**
     * 是否健康
     */
    public Boolean health;

    /**
     * 原因描述
     */
    public String reason;

    /**
     * 解决方案
     */
    public String solution;

    /**
     * 监控数据结果
     */
    public Object detail;

}
