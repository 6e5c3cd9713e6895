/*
 * Groups an app name and health flag with its MonitorData detail list.
 */
package com.lanrilor.iiot.apps.config.common.dashboard;

import java.util.List;

/**
 * app监控项
 */
public class MonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorData> detail;
}
