/*
 * Drive management lifecycle model. startUp initialises the app through the monitor model and
 * marks its startup as successful. It then starts the upgrade task on the upgrade Redis channel,
 * schedules handle_timeout to repeat with a 60 * 1000 period, and registers the ack processor for
 * one JSON type and one binary code. stop cancels that cycle by name and removes both processors.
 * handle_timeout marks overdue upgrading job details as failed and asks the job model to re-check
 * each job.
 */
package com.lanrilor.iiot.apps.edgedrive.model;

import com.lanrilor.iiot.apps.edgedrive.common.DriveConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_edge_drive_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "驱动管理启动模型")
public class Startup extends BaseModel {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "驱动管理启动事件", auth = "startUp")
    public void startUp(RecordSet rs) {
        logger.info("驱动管理启动事件开始");
        // 应用初始化
        rs.getMeta().get("iiot_base_monitor").call("initApp","iiot_edge_drive_app");
        // 应用初始化完成 启动状态置为成功
        rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_edge_drive_app", "执行成功", "");
        RecordSet task = rs.getMeta().get("iiot_task_scheduler");
        task.call("realTimeTaskWithArgs", "iiot_drive_upgrade_schedule", "init", null, Collections.singletonList(DriveConstant.RedisKey.DRIVE_UPGRADE_CHANNEL));
        // The task name must stay equal to the one passed to cancelTask in stop, or stop will not
        // cancel this cycle.
        task.call("cycle", "iiot_edge_drive_startup.handle_timeout", "iiot_edge_drive_startup", "handle_timeout", 60 * 1000, null);
        // Only processor registration is guarded: a missing cache model is logged and startup
        // still finishes, while failures in the calls above propagate.
        try {
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("addProcessor", "Json", "DriveUpgradeAck", "iiot_edgedriveack_processor");
            // The char literal is cast to int, so the binary processor is keyed by an int code;
            // stop removes it with the same cast.
            processorCacheRs.call("addProcessor", "Binary", (int) '\u0044' , "iiot_edgedriveack_processor");
        } catch (Exception e) {
            logger.error("驱动升级-->找不到处理器缓存模型，处理器注入失败");
        }
        logger.info("启动事件结束");
    }

    public void stop(RecordSet rs) {
        logger.info("驱动管理-->正在执行stop服务");
        // Everything here shares one try block, so if cancelTask fails, the processor removals
        // after it are skipped and the failure is only logged.
        try {
            RecordSet task_rs = rs.getMeta().get("iiot_task_scheduler");
            task_rs.call("cancelTask", "iiot_edge_drive_startup.handle_timeout");
            RecordSet processorCacheRs = rs.getMeta().get("iiot_message_processor_cache");
            processorCacheRs.call("removeProcessor", "Json", "DriveUpgradeAck");
            processorCacheRs.call("removeProcessor", "Binary", (int) '\u0044');
        } catch (Exception e) {
            logger.error("驱动管理-->找不到处理器缓存模型，处理器移除注入失败", e);
        }
        logger.info("驱动管理-->执行stop服务完成");
    }

    public void handle_timeout(RecordSet rs) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        RecordSet job_detail_rs = rs.getMeta().get("iiot_edge_drive_job_detail");
        // Timeouts are compared as zero-padded "yyyy-MM-dd HH:mm:ss" strings, whose text order
        // matches time order, so any timeout earlier than now counts as overdue.
        List<Map<String, Object>> job_details = job_detail_rs.search(
                Filter.AND(
                        Filter.equal("status", "upgrading"),
                        Filter.less("timeout", LocalDateTime.now().format(formatter))
                ),
                Arrays.asList("drive_id", "job_id"),
                10000, 0, "");
        if (Objects.isNull(job_details) || job_details.size() == 0) return;
        for (Map<String, Object> job_detail_map : job_details) {
            // Reads the row's "id" key, which is not among the requested fields, so this relies on
            // each returned row carrying it.
            String job_detail_id = (String) job_detail_map.get("id");
            job_detail_rs.browse(job_detail_id).update(new HashMap<String, Object>() {{
                put("status", "failed");
                put("detail", "升级超时，更新失败");

            }});
            // Runs after the update, so the job check already sees this detail as failed.
            rs.getMeta().get("iiot_edge_drive_job").call("checkAllEntitiesUpgraded", job_detail_map.get("job_id"), job_detail_id);
        }
    }
}
