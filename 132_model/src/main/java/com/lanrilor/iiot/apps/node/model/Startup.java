/*
 * Runs the edge-node service's startup sequence through models looked up by name. It first
 * initialises the node monitor model. It then stores the app name and the run mode in shared
 * static fields of EdgeNodeConstant for other code to read. Next it turns each thing-entity
 * service into a data-queue channel name and hands the list to the log-config schedule model.
 * Last, it reports success back to the monitor.
 */
package com.lanrilor.iiot.apps.node.model;

import com.lanrilor.iiot.apps.node.common.AppUtil;
import com.lanrilor.iiot.apps.node.common.EdgeNodeConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_node_startup",type = SDK.Model.ModelType.Data, displayName = "边缘节点管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    /**
     *  边缘节点服务启动任务初始化动作
     */
    public void startUp(RecordSet rs) {
        // 初始化监听器
        rs.getMeta().get("iiot_edge_node_monitor").call("init");
        // 获取当前部署信息
        EdgeNodeConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
        // The run mode falls back to "SINGLE" when the engine.run.mode setting is absent.
        EdgeNodeConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

        logger.info("边缘节点管理服务-->开始订阅实体调度队列");
        // 按实体服务的数据队列初始化调度任务
        List<String> allThingServices = rs.getMeta().get("iiot_thing_entity").call("getAllServices");
        // A null or empty service list skips schedule setup, but startup is still reported as
        // successful below.
        if (CollectionUtils.isNotEmpty(allThingServices)) {
            // Each service name becomes a queue channel, e.g. service "pump" gives
            // "iiot:queue:data:pump".
            List<String> channels = allThingServices.stream().map(service -> String.format("iiot:queue:data:%s", service)).collect(Collectors.toList());
            // Scheduling is started with callAsync, so the status update below does not wait for
            // it.
            rs.getMeta().get("iiot_edge_log_config_schedule").callAsync("init", channels);
        }
        logger.info("边缘节点管理服务-->启动实体调度完成");

        rs.getMeta().get("iiot_edge_node_monitor").call("updateStartupStatus", "执行成功", "");
    }
}
