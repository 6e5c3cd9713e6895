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

@SDK.Model(name = "iiot_edgeproject_startup", parent = "iiot_cache_model", displayName = "工程协同数据处理服务管理", type = SDK.Model.ModelType.Data)
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * 服务启动执行
     */
    public void startUp(RecordSet rs) {
        //对静态变量进行初始化处理
        EdgeProjectConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        logger.info("工程协同-->当前部署方式：{}", EdgeProjectConstant.DEPLOYMENT);
        // Any run mode containing "distributed", in any case, asks the proxy for the service name;
        // every other mode, including the default "SINGLE", uses the fixed name "server".
        if (EdgeProjectConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
            try {
                EdgeProjectConstant.CURRENT_SERVICE_NAME = (String) rs
                        .getMeta().get("ApiProxy").call("getCurServiceName");
            } catch (Exception e) {
                logger.error("获取当前服务名称失败", e);
            }
        } else {
            EdgeProjectConstant.CURRENT_SERVICE_NAME = "server";
        }
        EdgeProjectConstant.CURRENT_REPLICA_NAME = AppUtils.getHostName();
        logger.info("工程协同-->当前服务副本名称：{}", EdgeProjectConstant.CURRENT_REPLICA_NAME);

        //初始化监控日志
        rs.getMeta().get("iiot_edge_project_monitor").call("init");
        //注册实时调度任务，下发工程配置项信息
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                "iiot_edge_project_send_schedule", "init", null, Collections.singletonList("iiot:queue:data:order:project"));
        //注册实时调度任务，下发二进制工程配置项信息
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs",
                "iiot_edge_project_send_schedule_binary", "init_binary", null, "iiot:queue:data:order:project_binary".getBytes());

        // Unlike the two tasks above, this registration passes no queue argument.
        rs.getMeta().get("iiot_task_scheduler").call("realTimeTask",
                "iiot_edge_program", "checkPublishLog", null);

        //绑定边缘工程处理器
        try {
            // All processors are bound inside one try, so if an earlier addProcessor call throws,
            // the later ones are skipped and the error log does not say which step failed.
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("addProcessor", "Json", "EdgeProjectAck", "iiot_edgeprojectack_processor");
            // Binary processors are keyed by a numeric type (54, 56) instead of a message name;
            // stop() must remove the same keys.
            processorCacheRs.call("addProcessor", "Binary", 54, "iiot_edgeprojectack_processor");
            processorCacheRs.call("addProcessor", "Json", "PullProjectAck", "iiot_edgepullprojectack_processor");
            processorCacheRs.call("addProcessor", "Binary", 56, "iiot_edgepullprojectack_processor");
            processorCacheRs.call("addProcessor", "Json", "EdgeProgramUpdateAck", "iiot_edge_program_ack_processor");
            processorCacheRs.call("addProcessor", "Json", "EdgeProgramDeleteAck", "iiot_edge_program_ack_processor");
            processorCacheRs.call("addProcessor", "Json", "EdgeProgramEnableAck", "iiot_edge_program_ack_processor");
            processorCacheRs.call("addProcessor", "Json", "ProgramQuickAddReport", "iiot_edge_program_function_processor");
            processorCacheRs.call("addProcessor", "Json", "ProgramExecuteReport", "iiot_edge_program_run_log_processor");
            processorCacheRs.call("addProcessor", "Json", "EdgeProgramPublic", "iiot_edge_program_run_processor");
        } catch (Exception e) {
            logger.error("工程协同-->找不到处理器缓存模型，处理器注入失败");
        }
        // This status is written even when processor binding failed above, because that failure is
        // caught and only logged.
        rs.getMeta().get("iiot_edge_project_monitor").call("updateStartupStatus", "执行成功", "");
    }


    /**
     * 服务停止时触发
     */
    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("工程协同-->正在执行stop服务");
        //移除边缘工程处理器
        try {
            // The removals must mirror the keys registered in startUp(); a key added there but
            // missing here stays bound after stop.
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("removeProcessor", "Json", "EdgeProjectAck");
            processorCacheRs.call("removeProcessor", "Json", "PullProjectAck");
            processorCacheRs.call("removeProcessor", "Binary", 54);
            processorCacheRs.call("removeProcessor", "Binary", 56);
            processorCacheRs.call("removeProcessor", "Json", "EdgeProgramUpdateAck");
            processorCacheRs.call("removeProcessor", "Json", "EdgeProgramDeleteAck");
            processorCacheRs.call("removeProcessor", "Json", "EdgeProgramEnableAck");
            processorCacheRs.call("removeProcessor", "Json", "ProgramQuickAddReport");
            processorCacheRs.call("removeProcessor", "Json", "ProgramExecuteReport");
            processorCacheRs.call("removeProcessor", "Json", "EdgeProgramPublic");
        } catch (Exception ex) {
            logger.error("工程协同-->找不到处理器缓存模型，处理器移除注入失败");
        }
        logger.info("工程协同-->执行stop服务完成");
    }
}
