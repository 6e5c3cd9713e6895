/*
 * Overall health report for one app, with per-component MonitorData results.
 */
package com.lanrilor.iiot.apps.alarm.common.dashboard;

import java.util.List;

public class MonitorResult {
    /**
     * 是否健康
     */
    public Boolean health;

    /**
     * 应用名称
     */
    public String app;

    /**
     * 监控组件结果
     */
    public List<MonitorData> detail;
}
