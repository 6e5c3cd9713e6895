/*
 * Handles the firmware-upgrade app's start and stop events. startUp initialises the monitor,
 * records the app name, schedules two recurring scheduler jobs and registers the ack processor for
 * JSON and binary messages, then reports the outcome to the monitor. stop cancels the jobs and
 * removes the processors using the same keys.
 */
package com.lanrilor.iiot.apps.edgefirmware.model;

import com.lanrilor.iiot.apps.edgefirmware.common.AppUtil;
import com.lanrilor.iiot.apps.edgefirmware.common.EdgeFirmwareConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_edgefirmware_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "固件升级启动事件模型")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            RecordSet monitor_rs = rs.getMeta().get("iiot_edge_firmware_monitor");
            monitor_rs.call("init");
            EdgeFirmwareConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);

            RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
            // Repeats every 30,000 ms (30 s); the first argument is the task id that stop later
            // passes to cancelTask.
            task_rs.call("cycle", "iiot_edge_firmware_scheduler.handle_firmware_job", "iiot_edge_firmware_scheduler", "handle_firmware_job", 1000 * 30, null);
            // 1000 * 60 * 1 = 60,000 ms, so the timeout check runs once a minute.
            task_rs.call("cycle", "iiot_edge_firmware_scheduler.handle_timeout", "iiot_edge_firmware_scheduler", "handle_timeout", 1000 * 60 * 1, null);
            // A separate try means a missing processor cache is only logged, and startup can still
            // report success.
            try {
                RecordSet processor_cache_rs = rs.getMeta().get("iiot_message_processor_cache");
                processor_cache_rs.call("addProcessor", "Json", "EdgeFirmwareAck", "iiot_edgefirmwareack_processor");
                // Binary messages are keyed by the numeric code 0x42 rather than by a type name.
                processor_cache_rs.call("addProcessor", "Binary", 0x42, "iiot_edgefirmwareack_processor");
            } catch (Exception e) {
                logger.error("固件升级-->找不到处理器缓存模型，处理器注入失败");
            }
            monitor_rs.call("updateStartupStatus", "执行成功", "");
        } catch (Exception e) {
            logger.error("固件升级服务，启动事件异常", e);
            // Fetched again because the earlier reference is scoped to the try block.
            RecordSet monitor_rs = rs.getMeta().get("iiot_edge_firmware_monitor");
            monitor_rs.call("updateStartupStatus", "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
        try {
            RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
            task_rs.call("cancelTask", "iiot_edge_firmware_scheduler.handle_firmware_job");
            task_rs.call("cancelTask", "iiot_edge_firmware_scheduler.handle_timeout");
            RecordSet processor_cache_rs = rs.getMeta().get("iiot_message_processor_cache");
            // These keys mirror the ones registered in startUp.
            processor_cache_rs.call("removeProcessor", "Json", "EdgeFirmwareAck");
            processor_cache_rs.call("removeProcessor", "Binary", 0x42);
        } catch (Exception e) {
            logger.error("固件升级服务，停止事件异常", e);
        }
    }
}
