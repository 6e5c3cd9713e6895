package com.lanrilor.iiot.apps.base.common.dashboard;

/**
 * Size of one named queue, with a readable description for display, and the status flag some
 * apps' monitors report with it.
 */
public class MonitorQueue {
    public String name;
    public String desc;
    public Integer size;
    public Boolean status;
}
