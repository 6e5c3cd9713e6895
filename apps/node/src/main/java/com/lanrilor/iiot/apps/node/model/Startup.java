/*
 * Runs the edge node startup: it initialises the node monitor, records the app name and run mode
 * in EdgeNodeConstant, and subscribes the log channel through the task scheduler. Each step runs
 * in order inside one try block, so a failure skips the steps after it. That includes recording
 * the success status. The exception is only logged, so startup itself carries on.
 */
package com.lanrilor.iiot.apps.node.model;

import com.lanrilor.iiot.apps.node.common.AppUtil;
import com.lanrilor.iiot.apps.node.common.EdgeNodeConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edge_node_startup",type = SDK.Model.ModelType.Data,displayName = "边缘节点管理")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try{
            // Runs first, before the statics are set or anything is subscribed.
            rs.getMeta().get("iiot_edge_node_monitor").call("init");
            EdgeNodeConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to "SINGLE" when engine.run.mode is not configured.
            EdgeNodeConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode","SINGLE");

            //订阅日志队列
            {
                logger.info("边缘节点管理服务-->开始订阅实体调度队列");
                List<String> channels = Arrays.asList(
                        EdgeNodeConstant.RedisKey.ENTITY_LOG_CHANNEL
                );
                // Registers the scheduler's init task against the log channel list, which holds
                // only ENTITY_LOG_CHANNEL.
                rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs","iiot_edge_log_config_schedule","init",null,channels);
                logger.info("边缘节点管理服务-->启动实体调度完成");
            }

            //保存启动状态：执行成功.
            {
                // Reached only when every step above has succeeded.
                rs.getMeta().get("iiot_edge_node_monitor").call("updateStartupStatus","执行成功","");
            }

        }catch (Exception e){
            logger.error("边缘节点->启动事件异常(不影响启动，只影响IOT边缘节点)",e);
        }
    }

    /**
     * Does nothing on stop, so the subscription is not cancelled here.
     */
    public void stop(RecordSet rs){

    }
}
