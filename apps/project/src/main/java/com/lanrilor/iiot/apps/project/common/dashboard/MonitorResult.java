/*
 * Groups a module's overall health flag and application name with the list of individual monitor
 * items.
 */
package com.lanrilor.iiot.apps.project.common.dashboard;

import java.util.List;

public class MonitorResult {

    /**
     * 模块健康状态
     */
    public Boolean health;

    /**
     * 应用名称
     */
    public String app;

    /**
     * 监控项列表
     */
    public List<MonitorData> detail;

    public MonitorResult() {
    }
}
