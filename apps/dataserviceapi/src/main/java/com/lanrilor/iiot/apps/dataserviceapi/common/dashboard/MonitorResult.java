/*
 * Health result for an app, built from per-item MonitorData entries.
 */
package com.lanrilor.iiot.apps.dataserviceapi.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorData> detail;

    public MonitorResult() {
    }

}
