/*
 * Public-field holder for one monitored item's health flag, reason, suggested solution and detail.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.dashboard;

public class MonitorData {
    public String name;
    public Boolean health;
    public String reason;
    public String solution;
    public Object detail;
    public MonitorData(){

    }
}
