/*
 * Starts the project data service: it initializes monitoring, starts the real-time task that sends
 * project data from its order queue, and then records a successful startup in the monitor.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgeproject_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "工程协同数据处理服务管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        // 初始化监控信息
        rs.getMeta().get("iiot_edge_project_monitor").call("init");

        //工程数据进行对端发送数据
        rs.getMeta().get("iiot_task_scheduler").call(
                "realTimeTaskWithArgs", "iiot_edge_project_send_schedule", "init", null,
                Collections.singletonList("iiot:queue:data:order:project"));

        // Written only after both calls return, so an exception from either leaves the success
        // status unrecorded.
        rs.getMeta().get("iiot_edge_project_monitor").call("updateStartupStatus", "执行成功", "");
    }
}
