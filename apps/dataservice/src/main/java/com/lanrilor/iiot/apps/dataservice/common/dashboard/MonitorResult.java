/*
 * Overall health of an app, with one MonitorData entry per check.
 */
package com.lanrilor.iiot.apps.dataservice.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorData> detail;
}
