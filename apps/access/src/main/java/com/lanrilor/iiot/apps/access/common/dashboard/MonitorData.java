/*
 * One health-check entry: name, health flag, reason, suggested solution and free-form detail.
 */
package com.lanrilor.iiot.apps.access.common.dashboard;

public class MonitorData {
    public String name;         // 名称
    public Boolean health;      // 是否健康
    public String solution;     // 解决办法
    public String reason;        // 原因
    public Object detail;       // 详情
}
