package com.lanrilor.iiot.apps.program.common.dashboard;

/**
 * 消息队列监控项
 */
public class MonitorQueue {
    /**
     * One row of message backlog; size is a boxed Integer, so it may be null when no count was
     * filled in.
     */
    public String name;//消息名称
    public String desc; // 描述
    public Integer size; // 堆积数量
}
