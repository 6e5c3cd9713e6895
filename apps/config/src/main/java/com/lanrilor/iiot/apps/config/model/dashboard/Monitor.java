/*
 * Answers the health service by collecting one MonitorData per check and reporting the app
 * unhealthy if any check fails. The only check is the startup check, which reads the status the
 * startup model leaves on this monitor model.
 */
package com.lanrilor.iiot.apps.config.model.dashboard;

import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.iiot.apps.config.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.config.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_monitor", parent = "iiot_base_monitor", type = SDK.Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        //监控startup事件触发情况
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        // Takes the first false health; with no false entry orElse yields true, so [true] gives
        // true and [true, false] gives false.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);

        result.health = health;
        result.app = EdgeConfigConstants.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    /**
     * Reads startup_status and startup_error and marks startup healthy only when the status is
     * exactly 执行成功, the string Startup reports on success.
     */
    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";

        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName()).read(Arrays.asList("startup_status", "startup_error"));

        // No record means startup never wrote a status.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
            return monitorData;
        }

        Map<String, Object> monitorItem = monitorList.get(0);

        String startupStatus = (String) monitorItem.get("startup_status");

        if ("执行成功".equals(startupStatus)) {
            monitorData.health = true;
            monitorData.reason = "启动事件正常，状态：" + startupStatus;
        } else {
            // Any other status, including null, is unhealthy and shows the stored error text as
            // the reason.
            monitorData.health = false;
            monitorData.reason = "启动事件状态：" + startupStatus + "，原因：" + monitorItem.get("startup_error");
        }

        return monitorData;
    }
}
