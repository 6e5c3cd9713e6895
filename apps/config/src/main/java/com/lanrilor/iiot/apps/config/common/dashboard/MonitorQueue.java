/*
 * Pairs a queue name and description with an Integer size.
 */
package com.lanrilor.iiot.apps.config.common.dashboard;

public class MonitorQueue {
    public String name;
    public String desc;
    public Integer size;
}
