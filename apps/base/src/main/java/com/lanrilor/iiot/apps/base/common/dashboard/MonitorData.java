/*
 * One named health check: a health flag, with its reason, solution and an untyped detail payload.
 */
package com.lanrilor.iiot.apps.base.common.dashboard;

public class MonitorData {
    public String name;
    public Boolean health;
    public String reason;
    public String solution;
    public Object detail;
}
