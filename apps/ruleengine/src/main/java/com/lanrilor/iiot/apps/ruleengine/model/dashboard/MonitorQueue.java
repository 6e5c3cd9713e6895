/*
 * Holds one queue's dashboard label, its key as text, and its current size.
 */
package com.lanrilor.iiot.apps.ruleengine.model.dashboard;

public class MonitorQueue {
    public String name;
    public String desc;
    public Integer size;

}
