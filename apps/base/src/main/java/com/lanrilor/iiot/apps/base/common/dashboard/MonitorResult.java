/*
 * Health of one app, as a flag and the list of checks behind it.
 */
package com.lanrilor.iiot.apps.base.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorData> detail;
}
