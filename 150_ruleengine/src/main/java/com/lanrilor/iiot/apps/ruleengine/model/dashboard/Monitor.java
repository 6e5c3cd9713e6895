/*
 * Builds the app's health report for the monitoring dashboard. getSystemHealthy collects one
 * MonitorData per check, which here is only the startup check from getStartupMonitor. The overall
 * flag turns false as soon as any check is unhealthy. getStartupMonitor reads the startup_status
 * and startup_error fields that Startup writes through updateStartupStatus.
 */
package com.lanrilor.iiot.apps.ruleengine.model.dashboard;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_ruleengine_monitor",
        parent = "iiot_base_monitor",
        type = SDK.Model.ModelType.Data,
        displayName = "监控模型"
)
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();

        List<MonitorData> monitorDataList = new ArrayList<>();

        // 获取startup事件执行
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        // Takes the first false flag, otherwise true; for example [true] gives true, [true, false]
        // gives false, and an empty list gives true.
        Boolean health = monitorDataList.stream().map(bean -> bean.health)
                .filter(bean -> !bean)
                .findFirst()
                .orElse(true);

        result.health = health;
        result.app = RuleEngineConstant.CURRENT_APP_NAME;

        result.detail = monitorDataList;
        return result;
    }

    // 获取startup事件的执行信息
    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";

        // Browses a single record whose id is this model's own name and reads only the two status
        // fields.
        List<Map<String, Object>> monitorList = rs.browse(new String[]{rs.getModel().getName()}).read(
                Arrays.asList("startup_status", "startup_error")
        );
        // No record means startup never reported, so the check is unhealthy and carries a remedy.
        if(monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String)monitorItem.get("startup_status");

            // Only the exact success text written by Startup counts as healthy; a null or any
            // other status is unhealthy, with the error appended, shown as "null" if absent.
            if("执行成功".equals(startupStatus)){
                monitorData.health = true;
                monitorData.reason = "启动事件正常，状态：" + startupStatus;
            } else {
                monitorData.health = false;
                monitorData.reason = "启动事件状态：" + startupStatus + "，原因：" + monitorItem.get("startup_error");
            }
        }
        return monitorData;

    }
}
