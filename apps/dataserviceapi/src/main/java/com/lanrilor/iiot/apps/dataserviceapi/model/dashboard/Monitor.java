/*
 * Backs the dashboard monitor with the size of each forwarding queue. getQueueSize asks the
 * iiot_api_forward_queue model for all queue sizes and turns each map entry into a MonitorQueue:
 * the name is the key with the iiot_dataservice_api_queue prefix, desc is the bare key, and size
 * is the count.
 */
package com.lanrilor.iiot.apps.dataserviceapi.model.dashboard;

import com.lanrilor.iiot.apps.dataserviceapi.common.dashboard.MonitorQueue;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Model(name = "iiot_dataservice_api_monitor", parent = "iiot_base_monitor", type = Model.ModelType.Data, displayName = "监控模型")
public class Monitor extends BaseModel {


    @MethodService(name = "getQueueSize", description = "消息队列size", auth = "getQueueSize")
    public List<MonitorQueue> getQueueSize(RecordSet rs) {
        List<MonitorQueue> queueList = new ArrayList<>();
        Map<String, Integer> queueMap = rs.getMeta().get("iiot_api_forward_queue").call("getAllQueueSize");


        // An empty map yields an empty list, and the list order follows the map's iteration order.
        for (Map.Entry<String, Integer> entry : queueMap.entrySet()) {
            MonitorQueue programQueue = new MonitorQueue();
            programQueue.name = "iiot_dataservice_api_queue:" + entry.getKey();
            programQueue.desc = entry.getKey();
            programQueue.size = entry.getValue();
            queueList.add(programQueue);
        }
        return queueList;
    }


}
