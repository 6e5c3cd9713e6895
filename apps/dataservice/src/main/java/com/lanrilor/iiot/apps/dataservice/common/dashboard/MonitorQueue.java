/*
 * A named queue with a description and its current size.
 */
package com.lanrilor.iiot.apps.dataservice.common.dashboard;

/**
 * @Description: Con-Send-Queue-Model
 */
public class MonitorQueue {
    public String name;
    public String desc;
    public Integer size;
}
