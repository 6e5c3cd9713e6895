/*
 * Runs the configuration app's startup and shutdown hooks. startUp initializes the monitor,
 * records the app name, schedules the order schedule's init task, and registers processors under
 * JSON and binary message keys. It then reports success or failure through the monitor. stop
 * unregisters the same four processor keys.
 */
package com.lanrilor.iiot.apps.config.model;

import com.lanrilor.iiot.apps.config.common.AppUtil;
import com.lanrilor.iiot.apps.config.common.contants.EdgeConfigConstants;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集中式配置app启动器
 */
@SDK.Model(name = "iiot_config_startup", type = SDK.Model.ModelType.Data, displayName = "集中式配置app启动器")
public class Startup extends Model {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * 集中式配置app 启动事件
     */
    public void startUp(RecordSet rs) {
        // This call sits outside the try, so an exception here ends startUp without writing any
        // startup status.
        rs.getMeta().get("iiot_config_monitor").call("init");
        try {
            // Rebinds rs to the created record set, and every later call goes through it. If
            // create throws, the catch block still uses the original rs.
            rs = rs.create(new HashMap<>());
            EdgeConfigConstants.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Asks the task scheduler to run init on the order schedule model in real time,
            // passing the queue key as its only list argument.
            rs.getMeta().get("iiot_task_scheduler").call("realTimeTaskWithArgs", "iiot_edgeconfig_order_schedule", "init", null, Collections.singletonList("iiot:queue:data:order:project_config"));
            //注入工程配置消息处理器
            try {
                // A missing processor cache or a failed registration is only logged here, and the
                // outer flow still reports success.
                RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
                processorCacheRs.call("addProcessor", "Json", "EdgeConfigAck", "iiot_config_ack_processor");
                processorCacheRs.call("addProcessor", "Binary", 0x3a, "iiot_config_ack_processor");
                processorCacheRs.call("addProcessor", "Json", "EdgeConfigAddress", "iiot_config_address_processor");
                processorCacheRs.call("addProcessor", "Binary", 0x38, "iiot_config_address_processor");
            } catch (Exception e) {
                logger.error("工程配置-->找不到处理器缓存模型，处理器注入失败");
            }
            // 修改启动状态为执行成功
            rs.getMeta().get("iiot_config_monitor").call("updateStartupStatus", "执行成功", null);
        } catch (Exception e) {
            logger.error("集中式配置服务，启动事件异常", e);
            // 修改启动状态为失败
            rs.getMeta().get("iiot_config_monitor").call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) throws InterruptedException {
        logger.info("工程配置-->正在执行stop服务");
        try {
            // All four removals share one try, so the first failure skips the rest.
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("removeProcessor", "Json", "EdgeConfigAck");
            processorCacheRs.call("removeProcessor", "Json", "EdgeConfigAddress");
            processorCacheRs.call("removeProcessor", "Binary", 0x3a);
            processorCacheRs.call("removeProcessor", "Binary", 0x38);
        } catch (Exception e) {
            logger.error("工程配置-->找不到处理器缓存模型，处理器移除注入失败");
        }
        logger.info("工程配置-->执行stop服务完成");
    }

}
