/*
 * Plain holder for one health-check item: its name, health flag, reason, suggested solution and
 * free-form detail.
 */
package com.lanrilor.iiot.apps.node.common.dashboard;

public class MonitorData {
    public String name;
    public Boolean health;
    public String reason;
    public String solution;
    public Object detail;
}
