package com.lanrilor.iiot.apps.alarm.common.dashboard;

/**
 * @description 监控队列消费数据
 */
public class MonitorQueue {
    /**
     * 队列key
     */
    public String name;

    /**
     * 队列说明
     */
    public String desc;

    /**
     * 队列长度
     */
    public Integer size;

}
