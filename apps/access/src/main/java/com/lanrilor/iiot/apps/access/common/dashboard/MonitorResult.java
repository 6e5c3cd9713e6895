/*
 * Overall app health with its list of MonitorData entries.
 */
package com.lanrilor.iiot.apps.access.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;

    public String app;

    public List<MonitorData> detail;
}
