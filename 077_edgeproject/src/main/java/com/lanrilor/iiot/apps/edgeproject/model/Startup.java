/*
 * Starts and stops the edge project sync service. startUp records the deployment mode, service
 * name and host name in shared static fields, initialises monitoring and schedules two send tasks:
 * one for JSON and one for binary. It then registers ack processors keyed by JSON message type or
 * binary code. stop removes those same registrations.
 */
package com.lanrilor.iiot.apps.edgeproject.model;

import com.lanrilor.iiot.apps.edgeproject.common.EdgeProjectConstant;
import com.lanrilor.iiot.apps.edgeproject.utils.AppUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgeproject_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "工程协同数据处理服务管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    public void startUp(RecordSet rs) {
        // 获取当前部署方式
        EdgeProjectConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("工程协同-->当前部署方式：{}", EdgeProjectConstant.DEPLOYMENT);

        // 获取当前服务名称
        if (EdgeProjectConstant.DEPLOYMENT.toLowerCase().contains("distributed")){
            try{
                EdgeProjectConstant.CURRENT_SERVICE_NAME = (String)rs.getMeta().get("ApiProxy").call("getCurServiceName");
            }catch (Exception e){
                // On failure only an error is logged, and CURRENT_SERVICE_NAME keeps its earlier
                // value.
                logger.error("获取当前服务名称失败", e);
            }
        }else{
            EdgeProjectConstant.CURRENT_SERVICE_NAME = "server";
        }
        // 获取当前计算机名称
        EdgeProjectConstant.CURRENT_REPLICA_NAME = AppUtils.getHostName();
        logger.info("工程协同-->当前服务副本名称：{}", EdgeProjectConstant.CURRENT_REPLICA_NAME);
        // 监控数据初始化
        rs.getMeta().get("iiot_edge_project_monitor").call("init");
        // 定时发送任务
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                "iiot_edge_project_send_schedule", "init", null, Collections.singletonList("iiot:queue:data:order:project"));
        // The binary task gets its queue name as bytes, while the JSON task gets it inside a list.
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                "iiot_edge_project_send_schedule_binary", "init_binary", null, "iiot:queue:data:order:project_binary".getBytes());

        // 注入处理器
        try {
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("addProcessor", "Json", "EdgeProjectAck", "iiot_edgeprojectack_processor");
            // Each ack is registered twice, by JSON type name and by binary code, both pointing to
            // the same processor model.
            processorCacheRs.call("addProcessor", "Binary", 54, "iiot_edgeprojectack_processor");
            processorCacheRs.call("addProcessor", "Json", "PullProjectAck", "iiot_edgepullprojectack_processor");
            processorCacheRs.call("addProcessor", "Binary", 56, "iiot_edgepullprojectack_processor");
        } catch (Exception e) {
            // A missing processor cache is logged but does not stop startup, and the status below
            // is still set to success.
            logger.error("工程协同-->找不到处理器缓存模型，处理器注入失败");
        }
        // 更新状态
        rs.getMeta().get("iiot_edge_project_monitor").call("updateStartupStatus", "执行成功", "");
    }

    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("工程协同-->正在执行stop服务");
        try {
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            // Removes exactly the four keys registered in startUp; the processor model names are
            // not needed to remove them.
            processorCacheRs.call("removeProcessor", "Json", "EdgeProjectAck");
            processorCacheRs.call("removeProcessor", "Json", "PullProjectAck");

            processorCacheRs.call("removeProcessor", "Binary", 54);
            processorCacheRs.call("removeProcessor", "Binary", 56);
        } catch (Exception ex) {
            logger.error("工程协同-->找不到处理器缓存模型，处理器移除注入失败");
        }
        logger.info("工程协同-->执行stop服务完成");
    }
}
