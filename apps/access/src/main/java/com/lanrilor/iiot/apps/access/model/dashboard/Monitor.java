/*
 * Builds a health report for the service from two checks: whether the startup event succeeded, and
 * whether the access message queue backlog is within its limit. getSystemHealthy collects both
 * MonitorData entries and marks the whole result unhealthy if either one is unhealthy.
 * getQueueSize asks the message queue model for its live size and is reused by the backlog check.
 */
package com.lanrilor.iiot.apps.access.model.dashboard;

import com.lanrilor.iiot.apps.access.common.AccessConstant;
import com.lanrilor.iiot.apps.access.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.access.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.access.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 监控模型
 */
@SDK.Model(
        name = "iiot_access_monitor",
        parent = "iiot_base_monitor",
        displayName = "监控模型",
        type = SDK.Model.ModelType.Data
)
public class Monitor extends Model {

    @SDK.MethodService(
            name = "getSystemHealthy",
            description = "系统健康程度",
            auth = "healthy"
    )
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        //startup事件
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);
        //队列积压情况
        MonitorData accessQueueMonitor = getAccessQueueMonitor(rs);
        monitorDataList.add(accessQueueMonitor);
        // The first false health value decides the result, and true is used only when none is
        // false. For example, a healthy startup with an unhealthy queue gives false.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.health = health;
        result.app = AccessConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // Reads the startup fields from the record whose id equals this model's name.
        List<Map<String, Object>> monitorList = rs.browse(rs.getModel().getName())
                .read(Arrays.asList("startup_status", "startup_error"));
        // No record is taken to mean the startup event never ran.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");
            // Only this exact status string counts as healthy. Any other value, including null, is
            // unhealthy and the stored startup error is appended.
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

    private MonitorData getAccessQueueMonitor(RecordSet rs) {
        MonitorData queueMonitor = new MonitorData();
        queueMonitor.name = "access服务队列";
        queueMonitor.health = true;

        List<MonitorQueue> queueData = getQueueSize(rs);
        for (MonitorQueue queueItem : queueData) {
            // The limit is strictly greater than 100,000, so a size of 100000 is healthy and
            // 100001 is not. With several queues over the limit, the last one sets the reason.
            if (queueItem.size > 100_000) {
                queueMonitor.health = false;
                queueMonitor.reason = "队列" + queueItem.name + "积压为" + queueItem.size;
            }
        }

        queueMonitor.detail = queueData;
        return queueMonitor;
    }

    @SDK.MethodService(
            name = "getQueueSize",
            description = "报警队列积压",
            auth = "getQueueSize"
    )
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();

        MonitorQueue accessQueue = new MonitorQueue();
        accessQueue.name = "iiot_access_message_queue";
        accessQueue.desc = "access接入消息队列";
        // Calls getQueueSize on the "queue" record of the message queue model, which returns the
        // size of its shared static queue.
        int queueSize = (int) rs.getMeta().get("iiot_access_message_queue")
                .browse("queue")
                .call("getQueueSize");
        accessQueue.size = queueSize;
        queueList.add(accessQueue);

        return queueList;
    }
}
