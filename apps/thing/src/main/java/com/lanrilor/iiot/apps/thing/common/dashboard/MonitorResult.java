/*
 * Plain data holder pairing an app's overall health flag with its list of MonitorData entries.
 */
package com.lanrilor.iiot.apps.thing.common.dashboard;

import java.util.List;

public class MonitorResult {

    public Boolean health;

    public String app;

    public List<MonitorData> detail;

}
