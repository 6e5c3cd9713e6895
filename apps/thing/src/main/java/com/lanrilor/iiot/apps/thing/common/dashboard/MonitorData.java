/*
 * Plain data holder for one monitored item's health result, with its reason, suggested solution
 * and free-form detail.
 */
package com.lanrilor.iiot.apps.thing.common.dashboard;

public class MonitorData {

    public String name;

    public Boolean health;

    public String reason;

    public String solution;

    public Object detail;

}
