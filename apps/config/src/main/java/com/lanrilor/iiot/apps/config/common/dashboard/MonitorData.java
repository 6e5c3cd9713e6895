/*
 * Carries one monitored item's health flag, failure reason, suggested solution and free-form
 * detail.
 */
package com.lanrilor.iiot.apps.config.common.dashboard;

/**
 * 监控详情
 */
public class MonitorData {
    public String name;
    public Boolean health;
    public String reason;
    // 解决方案
    public String solution;
    public Object detail;
}
