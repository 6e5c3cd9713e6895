/*
 * Serves two monitoring calls for the rule engine: a health report built from the startup status
 * stored on this model's records, and a list of subscribe-queue sizes fetched from the
 * subscribe-queue model. The health report gathers individual checks into a list and is healthy
 * only when no check reports false; the startup check is currently its only entry. Queue sizes are
 * read twice, once for live and once for history queues, and flattened into one list.
 */
package com.lanrilor.iiot.apps.ruleengine.model.dashboard;

import com.lanrilor.iiot.apps.ruleengine.common.RuleEngineConstant;
import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorData;
import com.lanrilor.iiot.apps.ruleengine.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 规则引擎监控
 */

@Model(name = "iiot_ruleengine_monitor", parent = "iiot_base_monitor", type = Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends BaseModel<Monitor> {
    /**
     * 系统健康程度
     */
    @MethodService(name = "getSystemHealthy", description = "系统健康程度", auth = "healthy")
    public MonitorResult getSystemHealthy(RecordSet recordSet) {
        MonitorResult result = new MonitorResult();
        List<MonitorData> monitorDataList = new ArrayList<>();
        // 启动事件
        MonitorData startupMonitor = getStartupMonitor(recordSet);
        monitorDataList.add(startupMonitor);
        // Picks the first false health among the checks and defaults to true, so checks [true,
        // false] give false and an empty list would give true.
        Boolean health = monitorDataList.stream().map(bean -> bean.health).filter(bean -> !bean).findFirst().orElse(true);
        result.health = health;
        result.app = RuleEngineConstant.CURRENT_APP_NAME;
        result.detail = monitorDataList;
        return result;
    }

    @MethodService(name = "getQueueSize", description = "消息队列size", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet recordSet) {
        List<MonitorQueue> queueList = new ArrayList<>();
        // The map returned by the call is cast unchecked; each entry becomes one item, e.g. key 3
        // with size 12 gives name "iiot_ruleengine_subscribe_queue:3", desc "3", size 12.
        Map<Integer, Integer> queueMap = (Map<Integer, Integer>) recordSet.getMeta().get("iiot_ruleengine_subscribe_queue").call("getAllQueueSizes");
        for (Map.Entry<Integer, Integer> entry : queueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            programQueue.name = "iiot_ruleengine_subscribe_queue" + ":" + entry.getKey();
            programQueue.desc = entry.getKey() + "";
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }
        Map<Integer, Integer> historyQueueMap = (Map<Integer, Integer>) recordSet.getMeta().get("iiot_ruleengine_subscribe_queue").call("getHistoryAllQueueSizes");
        for (Map.Entry<Integer, Integer> entry : historyQueueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            // History entries get a "_history" infix, e.g.
            // "iiot_ruleengine_subscribe_queue_history:3", so they stay distinct from live queues
            // with the same key.
            programQueue.name = "iiot_ruleengine_subscribe_queue" + "_history" + ":" + entry.getKey();
            programQueue.desc = entry.getKey() + "";
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }
        return queueList;
    }

    private MonitorData getStartupMonitor(RecordSet recordSet) {
        MonitorData monitorData = new MonitorData();
        monitorData.name = "startup事件";
        // Reads the two startup fields from all records of this model, then uses only the first
        // row.
        List<Map<String, Object>> monitorList = recordSet.browse(recordSet.getModel().getName())
                .read(Arrays.asList("startup_status","startup_error"));
		if(monitorList == null || monitorList.size() == 0){
            monitorData.health = false;
            monitorData.reason = "原因：启动事件未执行";
            monitorData.solution = "解决方案：1、重新执行startup的方法 2、重启";
			return monitorData;
        }
        Map<String,Object> monitorItem = monitorList.get(0);
        String startupStatus = (String) monitorItem.get("startup_status");
        // Only the exact success literal counts; any other status, including null, is unhealthy
        // and the stored error text is appended to the reason.
        if("执行成功".equals(startupStatus)){
            monitorData.health = true;
            monitorData.reason = "启动事件正常，状态：" + startupStatus;
        }else{
            monitorData.health = false;
            monitorData.reason = "启动事件状态："+startupStatus+"，原因："+monitorItem.get("startup_error");
        }
        return monitorData;
    }

}
