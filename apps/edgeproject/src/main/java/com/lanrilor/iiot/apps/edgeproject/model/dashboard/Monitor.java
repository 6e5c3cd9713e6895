/*
 * Reports the app's health as a MonitorResult whose detail lists separate checks, and the
 * startup-event check is the only one added. Overall health is false if any check is unhealthy and
 * true otherwise. The startup check reads startup_status and startup_error from this model's own
 * records and puts a reason, plus a solution when no record exists, into the MonitorData.
 */
package com.lanrilor.iiot.apps.edgeproject.model.dashboard;

import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.edgeproject.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * @business: 监控
 */
@SDK.Model(name = "iiot_edge_project_monitor",
        parent = "iiot_base_monitor",
        type = SDK.Model.ModelType.Data,
        displayName = "监控模型")
public class Monitor extends Model {


    /**
     * 系统健康
     */
    @SDK.MethodService(name = "getSystemHealthy",
            auth = "healthy",
            description = "系统健康程度")
    public MonitorResult getSystemHealthy(RecordSet rs) {

        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();

        // 检查startup事件是否执行完成
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        // Picks the first false health flag; an empty list or all-true flags give true.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.health = health;
        result.app = EdgeProjectConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    /**
     * 监测启动事件执行情况
     */
    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // Reads the status fields of this model's records; only the first record returned is
        // inspected.
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName())
                .read(Arrays.asList("startup_status", "startup_error"));
        // No record means startup never ran, which is reported as unhealthy with a re-run or
        // restart hint.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");
            // Only the exact status 执行成功 counts as healthy; any other value, null included, is
            // unhealthy and reports the stored startup_error.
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
