/*
 * One named health check with its reason, suggested solution and detail.
 */
package com.lanrilor.iiot.apps.dataservice.common.dashboard;

public class MonitorData {
    public String name;
    public Boolean health;
    public String reason;
    public String solution;
    public Object detail;
}
