/*
 * Aggregate health result for one app, combining an overall flag with a list of MonitorData items.
 */
package com.lanrilor.iiot.apps.node.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health;
    public String app;
    public List<MonitorData> detail;
}
