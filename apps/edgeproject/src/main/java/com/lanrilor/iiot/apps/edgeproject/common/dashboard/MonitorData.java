/*
 * Plain data holder for one check result: a name, a nullable health flag, reason and solution
 * texts, and an untyped detail object.
 */
package com.lanrilor.iiot.apps.edgeproject.common.dashboard;

public class MonitorData {
    public String name;

    public Boolean health;

    public String reason;

    public String solution;

    public Object detail;
}
