/*
 * Defines the project monitor model, which extends the base monitor model, and reports health for
 * the iiot_project app. The health service returns a result marked healthy with the app name set
 * and no detail list. A private helper builds a startup check item. It reads startup_status and
 * startup_error from records of the current model and judges health from the first record only.
 */
package com.lanrilor.iiot.apps.project.model.dashboard;

import com.lanrilor.iiot.apps.project.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.project.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_project_monitor",
        parent = "iiot_base_monitor",
        type = SDK.Model.ModelType.Data,
        displayName = "监控模型"
)
public class Monitor extends Model {

    @SDK.MethodService(
            name = "getSystemHealthy",
            description = "系统健康程度",
            auth = "healthy"
    )
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        result.health = true;
        result.app = "iiot_project";
        return result;
    }


    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName())
                .read(Arrays.asList("startup_status", "startup_error"));
        // A null or empty read means no startup record exists, so the item is unhealthy and gets
        // fixed cause and remedy texts.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            // Records after the first are ignored.
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");
            // Only the exact status 执行成功 counts as healthy. Any other value, including null, marks
            // the item unhealthy and adds startup_error to the reason.
            if ("执行成功".equals(startupStatus)) {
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
