/*
 * Records this host's short name as the replica name. It then asks the iiot_task_scheduler model
 * to run iiot_task_monitor.monitorToLoki as a cycle job with a 60 000 argument and jobRank 1.
 * Finally it starts a real-time task calling init on the config-sync model with the config_update
 * queue key. The replica name is set before scheduling because monitorToLoki sends it as a label.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;

@SDK.Model(name = "iiot_task_scheduler_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data,displayName = "任务调度管理")
public class Startup extends Model {

    public Startup() {
    }

    public void startUp(RecordSet rs) {
        TaskSchedulerConstant.CURRENT_REPLICA_NAME = getHostName();
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");

        task.call("cycle",
                "iiot_task_monitor.monitorToLoki", "iiot_task_monitor", "monitorToLoki",
                60 * 1000L,new HashMap<String, Object>(){{put("jobRank", 1);}});

        task.call("realTimeTaskWithArgs",
                "iiot_taskscheduler_config_async","init",null,Collections.singletonList("iiot:queue:data:config_update"));
    }

    /**
     * Keeps the part before the first dot, so "app01.local" becomes "app01". A name starting with
     * a dot stays whole because index 0 fails the > 0 check. A failed lookup yields "UnknownHost".
     */
    private String getHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String hostName = localHost.getHostName();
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
