/*
 * Reports rule-engine health and message-queue sizes to a monitoring dashboard. getSystemHealthy
 * gathers MonitorData checks into one overall flag tagged with the app name; the only check is
 * getStartupMonitor, which reads the startup_status and startup_error fields of this model's own
 * record. getQueueSize asks the iiot_ruleengine_subscribe_queue model, through the RecordSet's
 * Meta, for its live and history queue sizes and flattens both maps into one list of MonitorQueue
 * entries. The methods keep no state between calls.
 */
package com.lanrilor.iiot.apps.ruleengine.model.dashboard;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorData;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_ruleengine_monitor"
        , parent = "iiot_base_monitor"
        , type = SDK.Model.ModelType.Data
        , displayName = "监控模型")
public class Monitor extends Model {

    @SDK.MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorResult getSystemHealthy(RecordSet rs) {
        // The result type is the MonitorResult from the common.dashboard package, so it is written
        // with its full name.
        com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorResult result = new com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        //检测 模型-事件 的startup事件执行状态
        MonitorData startupMonitor = getStartupMonitor(rs);
        monitorDataList.add(startupMonitor);

        //处理最终返回结果，任一明细不健康则整体不健康
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> bean == false).findFirst().orElse(true);
        result.health = health;
        result.app = RuleEngineConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    //获取队列大小
    @SuppressWarnings("unchecked")
    @SDK.MethodService(name = "getQueueSize", description = "消息队列size", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();
        // The returned map is keyed by an integer queue number and holds each queue's size; the
        // cast is unchecked, so a different map shape fails only when entries are read.
        Map<Integer, Integer> queueMap = (Map<Integer, Integer>) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getAllQueueSizes");
        for (Map.Entry<Integer, Integer> entry : queueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            // For key 3 with size 10 this gives the name "iiot_ruleengine_subscribe_queue:3", the
            // desc "3" and the size 10.
            programQueue.name = "iiot_ruleengine_subscribe_queue" + ":" + entry.getKey();
            programQueue.desc = entry.getKey() + "";
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }

        Map<Integer, Integer> historyQueueMap = (Map<Integer, Integer>) rs.getMeta().get("iiot_ruleengine_subscribe_queue").call("getHistoryAllQueueSizes");
        for (Map.Entry<Integer, Integer> entry : historyQueueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            // History queues get "_history" before the colon, so key 3 becomes
            // "iiot_ruleengine_subscribe_queue_history:3" and stays apart from the live entry for
            // the same key; live entries come first in the list.
            programQueue.name = "iiot_ruleengine_subscribe_queue" + "_history" + ":" + entry.getKey();
            programQueue.desc = entry.getKey() + "";
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }

        return queueList;
    }

    //检测 模型-事件 的startup事件执行状态。如果startup事件执行失败，则health=false
    private MonitorData getStartupMonitor(RecordSet rs) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // The record is browsed by using the model's own name as its id, and only the two startup
        // fields are read.
        List<Map<String, Object>> monitorList = rs.browse(new String[]{rs.getModel().getName()})
                .read(Arrays.asList("startup_status", "startup_error"));
        // Getting no row back means the startup event never wrote its status, so the check is
        // reported unhealthy with a fix suggestion.
        if (monitorList == null || monitorList.size() == 0) {
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
        } else {
            Map<String, Object> monitorItem = monitorList.get(0);
            String startupStatus = (String) monitorItem.get("startup_status");
            // Only this exact status text counts as healthy; a null or any other status takes the
            // else branch, where string concatenation shows a null status or error as "null".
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
