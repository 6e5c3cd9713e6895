/*
 * Overall health report holding the combined flag, app name and per-check entries.
 */
package com.lanrilor.iiot.apps.ruleengine.common.dashboard;

import java.util.List;

public class MonitorResult {
    public Boolean health; // 结果的健康程度
    public String app; // 当前程序模块的代码
    public List<MonitorData> detail;
}
