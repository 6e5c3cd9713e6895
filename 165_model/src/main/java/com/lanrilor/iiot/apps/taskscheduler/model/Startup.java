/*
 * On startup, records this replica's short host name and registers two jobs with the
 * iiot_task_scheduler model. The first is a recurring cycle job for
 * iiot_task_monitor.monitorToLoki, passed 60000L and jobRank 1. The second is a realtime init call
 * on iiot_taskscheduler_config_async, given the queue name iiot:queue:data:config_update.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;

@Model(name = "iiot_task_scheduler_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "任务调度管理")
public class Startup extends BaseModel<Startup> {
    public void startUp(RecordSet recordSet){
        // This is set before the jobs are registered because monitorToLoki labels each report with
        // this replica name.
        TaskSchedulerConstant.CURRENT_REPLICA_NAME = getHostName();
        RecordSet taskSchedulerRs = recordSet.getMeta().get("iiot_task_scheduler");
        taskSchedulerRs.call("cycle", "iiot_task_monitor.monitorToLoki", "iiot_task_monitor", "monitorToLoki", 60000L, new HashMap<String, Object>() {{
            put("jobRank", 1);
        }});

        //系统配置更新同步任务
        taskSchedulerRs.call("realTimeTaskWithArgs", "iiot_taskscheduler_config_async", "init", null, Collections.singletonList("iiot:queue:data:config_update"));
    }

    private String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
            // Keeps only the part before the first dot, so worker-3.internal becomes worker-3. A
            // name that starts with a dot, or has no dot, is kept whole.
            int endIndex = hostName.indexOf('.');
            if (endIndex > 0) {
                hostName = hostName.substring(0, endIndex);
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "UnknownHost";
        }
    }

}
