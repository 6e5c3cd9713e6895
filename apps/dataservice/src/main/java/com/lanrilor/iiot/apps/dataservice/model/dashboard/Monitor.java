/*
 * Reports the health of the data service through two service methods. getSystemHealthy gathers a
 * list of checks, here only the startup check read from this model's own record, and marks the
 * whole result unhealthy as soon as any check fails. getQueueSize asks the datareport processor
 * model how large its forwarding queue is.
 */
package com.lanrilor.iiot.apps.dataservice.model.dashboard;

import com.lanrilor.iiot.apps.dataservice.common.DataServiceConstant;
import com.lanrilor.iiot.apps.dataservice.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.dataservice.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.dataservice.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 实现接口健康状态的接口
 */
@SDK.Model(name = "iiot_dataservice_monitor", parent = "iiot_base_monitor", type = SDK.Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();

        List<MonitorData> monitorDataList = new ArrayList<>();
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        // Gives false if any entry is unhealthy and true otherwise, so [true] gives true and
        // [true, false] gives false; an empty list would also give true.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);

        result.health = health;
        result.app = DataServiceConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // Reads startup_status and startup_error from the record of this model's own name; only
        // the first row returned is examined.
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName()).read(Arrays.asList("startup_status", "startup_error"));
        // No row means no startup status was ever written, so the check fails with a fixed reason
        // and remedy.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");
            // Only this exact status text counts as success; comparing from the constant side also
            // treats a null status as a failure.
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

    @SDK.MethodService(description = "转发服务队列积压")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();
        MonitorQueue storeQueue = new MonitorQueue();
        storeQueue.name = "iiot_dataservice_datareport_processor";
        storeQueue.desc = "转发服务队列";
        // The processor's getQueueSize result is cast to int, so it must return an Integer.
        storeQueue.size = (int) rs.getMeta().get("iiot_dataservice_datareport_processor").call("getQueueSize");
        queueList.add(storeQueue);
        return queueList;
    }
}
