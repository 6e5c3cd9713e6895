/*
 * Reports this app's health as a MonitorResult built from two checks: the startup event's recorded
 * status and the backlog of the program queues. getSystemHealthy runs getStartupMonitor and then
 * getQueueSizeMonitor, and the result is healthy only when both checks are. The queue check reuses
 * getQueueSize, which is also exposed as its own service. getQueueSize turns the sizes reported by
 * the iiot_program_queue model into MonitorQueue entries.
 */
package com.lanrilor.iiot.apps.program.model.dashboard;

import com.lanrilor.iiot.apps.program.common.ProgramConstant;
import com.lanrilor.iiot.apps.program.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.program.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.program.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Model(name = "iiot_program_monitor", parent = "iiot_base_monitor", type = Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends BaseModel<Monitor> {

    @MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();

        // 启动项是否开启成功
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        // 队列是否积压
        MonitorData queueMonitor = getQueueSizeMonitor(rs);
        monitorDataList.add(queueMonitor);

        // 上述是否有问题
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.health = health;
        result.app = ProgramConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";

        // Reads startup_status and startup_error from the record whose id is this model's name. No
        // record at all means the startup status was never written.
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName()).read(Arrays.asList("startup_status", "startup_error"));
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
            return monitorData;
        }
        Map<String, Object> monitorItem = monitorList.get(0);
        String startupStatus = (String) monitorItem.get("startup_status");
        // Only the exact success status string counts as healthy. Any other value, including null,
        // is unhealthy, and its reason includes the stored error text.
        if ("执行成功".equals(startupStatus)) {
            monitorData.health = true;
            monitorData.reason = "启动事件正常，状态：" + startupStatus;
        } else {
            monitorData.health = false;
            monitorData.reason = "启动事件状态：" + startupStatus + "，原因：" + monitorItem.get("startup_error");
        }
        return monitorData;
    }

    private MonitorData getQueueSizeMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "用户编程队列";
        // Starts healthy, so an empty queue list counts as healthy.
        monitorData.health = true;
        List<MonitorQueue> queueData = getQueueSize(rs);
        for (MonitorQueue queueItem : queueData) {
            // A queue is backlogged only above 10000, so exactly 10000 passes. When several queues
            // are over, each overwrites the reason and the last in iteration order is reported.
            // For example, sizes 12000 then 15000 report the 15000 queue.
            if (queueItem.size > 10000) {
                monitorData.health = false;
                monitorData.reason = "队列" + queueItem.name + "积压为" + queueItem.size;
            }
        }
        monitorData.detail = queueData;
        return monitorData;
    }

    @MethodService(name = "getQueueSize", description = "消息队列size", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();
        // The queue model's getAllQueueSize result is cast to a map from queue key to size.
        Map<String, Integer> queueMap = (Map<String, Integer>) rs.getMeta().get("iiot_program_queue").call("getAllQueueSize");
        for (Map.Entry<String, Integer> entry : queueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            // name carries the model prefix, while desc keeps the bare key.
            programQueue.name = "iiot_program_queue:" + entry.getKey();
            programQueue.desc = entry.getKey();
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }
        return queueList;
    }
}
