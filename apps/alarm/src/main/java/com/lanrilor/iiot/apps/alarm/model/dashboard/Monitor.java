/*
 * Builds the health report for the alarm service from two checks: the startup result stored on the
 * monitor record and the backlog of its three message queues. getSystemHealthy calls the private
 * startup check and getQueueSize, marks the queue check unhealthy when any queue is too large, and
 * sets the overall flag to false if either check is unhealthy. getQueueSize is also exposed on its
 * own and asks the queue models for their current sizes.
 */
package com.lanrilor.iiot.apps.alarm.model.dashboard;

import com.lanrilor.iiot.apps.alarm.common.AlarmConstant;
import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 系统监控模型<br>
 * 1.系统服务是否正常运行
 * 2.系统消息队列消息积压
 *
 */
@SDK.Model(
    name = "iiot_alarm_monitor",
    parent = "iiot_base_monitor",
    type = SDK.Model.ModelType.Data,
    displayName = "监控模型"
)
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "getSystemHealthy")
    public MonitorResult getSystemHealthy(RecordSet rs) {
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        // step1:check startup status
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);
        // step2: check queue size
        MonitorData queueMonitor = new MonitorData();
        queueMonitor.name = "报警服务队列";
        queueMonitor.health = true;
        List<MonitorQueue> queueData = getQueueSize(rs);
        for (MonitorQueue queueItem : queueData) {
            // The limit is strict: a size of 100001 is unhealthy and 100000 is not.
            if (queueItem.size > 100000) {
                queueMonitor.health = false;
                // If several queues are over the limit, each overwrites the reason, so only the
                // last one in list order is reported.
                queueMonitor.reason = "队列" + queueItem.name + "积压为" + queueItem.size;
            }
        }
        queueMonitor.detail = queueData;
        monitorDataList.add(queueMonitor);
        // The overall result is false as soon as any check has health false, and true otherwise.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.health = health;
        result.app = AlarmConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    @SDK.MethodService(name = "getQueueSize", description = "报警队列积压", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> result = new ArrayList<>();
        // get alarm_queue true/false queue sizes
        RecordSet alarmQueueRs = rs.getMeta().get("alarm_queue").find(null, 1, 0, null);
        Integer trueQueueSize = (Integer) alarmQueueRs.call("getTrueQueueSize");
        MonitorQueue trueAlarmQueue = new MonitorQueue();
        trueAlarmQueue.name = "alarm_queue_true";
        trueAlarmQueue.desc = "报警触发记录队列";
        trueAlarmQueue.size = trueQueueSize;
        result.add(trueAlarmQueue);
        Integer falseQueueSize = (Integer) alarmQueueRs.call("getFalseQueueSize");
        MonitorQueue falseAlarmQueue = new MonitorQueue();
        falseAlarmQueue.name = "alarm_queue_false";
        falseAlarmQueue.desc = "报警解除记录队列";
        falseAlarmQueue.size = falseQueueSize;
        result.add(falseAlarmQueue);
        // get receive queue size
        Integer receiveQueueSize = (Integer)rs.getMeta().get("iiot_alarm_receive_queue").call("getQueueSize");
        MonitorQueue receiveQueue = new MonitorQueue();
        receiveQueue.name = "iiot_alarm_receive_queue";
        receiveQueue.desc = "报警接收消息队列";
        receiveQueue.size = receiveQueueSize;
        result.add(receiveQueue);
        return result;
    }

    //get start monitor info
    private MonitorData getStartupMonitor(RecordSet rs) {
        // The startup state is read from a record whose id is this model's own name.
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        List<Map<String, Object>> monitorList = rs
            .browse(rs.getModel().getName())
            .read(Arrays.asList("startup_status", "startup_error"));
        // No record means the startup method never stored its result, so the check reports
        // unhealthy with a rerun-or-restart solution.
        if (monitorList == null || monitorList.size() ==0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String)monitorItem.get("startup_status");
            // Only the exact status text "执行成功" counts as healthy. Any other value, including
            // null, reports the stored startup_error.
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
