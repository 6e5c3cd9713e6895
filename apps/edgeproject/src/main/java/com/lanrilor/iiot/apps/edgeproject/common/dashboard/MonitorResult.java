/*
 * Plain data holder combining an overall health flag and an app string with a list of MonitorData
 * entries.
 */
package com.lanrilor.iiot.apps.edgeproject.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;

    public String app;

    public List<MonitorData> detail;

}
