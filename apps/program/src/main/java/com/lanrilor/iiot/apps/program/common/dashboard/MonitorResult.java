package com.lanrilor.iiot.apps.program.common.dashboard;

import java.util.List;

/**
 * 应用监控结果
 */
public class MonitorResult {
    /**
     * Overall health of one app; detail lists the individual monitor items behind it.
     */
    public Boolean health; // true表示健康,false表示异常
    public String app;//应用名 如: sie-iiot-xxx-app
    public List<MonitorData> detail;//监控项列表
}
