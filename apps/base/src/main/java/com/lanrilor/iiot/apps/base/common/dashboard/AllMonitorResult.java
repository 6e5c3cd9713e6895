/*
 * Combined health of several apps: an overall flag, per-app results, and the unhealthy app names.
 */
package com.lanrilor.iiot.apps.base.common.dashboard;

import java.util.List;

public class AllMonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorResult> detail;
    public List<String> unhealthyApp;
}
