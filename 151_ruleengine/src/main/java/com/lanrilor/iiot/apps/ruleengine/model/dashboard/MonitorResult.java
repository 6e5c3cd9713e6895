package com.lanrilor.iiot.apps.ruleengine.model.dashboard;

import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorData;

import java.util.List;

public class MonitorResult {
    /**
     * Set from the detail entries by getSystemHealthy.
     */
    public Boolean health; // 系统整体健康程度，任一明细的 health=false 时为 false，否则为 true
    public String app; //应用包名
    public List<MonitorData> detail;  //各系统健康程度明细
}
