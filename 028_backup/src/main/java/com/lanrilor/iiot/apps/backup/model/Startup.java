/*
 * Runs the backup app's startup steps in order. It stores the engine Meta in a static field,
 * checks that a PowerJob client can be obtained, and initialises a PowerJob worker. After that it
 * asks the iiot_task_scheduler model to run the iiot_data_backup_exception_comp model's run method
 * at once. A failure in either of the first two checks is logged and ends startUp early, while a
 * failure in the last step is logged only.
 */
package com.lanrilor.iiot.apps.backup.model;

import com.lanrilor.iiot.apps.backup.utils.PowerJobUtils;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.powerjob.worker.PowerJobWorker;

@Model(name = "iiot_data_backup_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "数据备份启动")
public class Startup extends BaseModel {

    /**
     * Shared by every instance, because the logger field is static.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * Holds the Meta from the most recent startUp call. It stays null until startUp has run at
     * least once.
     */
    public static Meta meta;

    @MethodService(name = "startUp", description = "数据备份启动事件", auth = "startUp")
    public void startUp(RecordSet rs){

        // Set before any check, so it is stored even when the PowerJob steps fail.
        meta = rs.getMeta();

        LOGGER.info("检查【PowerJobServer】启动状态开始...");

        try{
            // Only obtaining the client is tested here, and the returned value is discarded.
            PowerJobUtils.getClient();
        }catch (Exception e){
            LOGGER.error("【PowerJobServer】启动状态异常, 详情:\n", e);
            // Returning here skips worker registration and the compensation job.
            return;
        }

        LOGGER.info("检查【PowerJobServer】启动状态结束...");

        LOGGER.info("注册【PowerJobWorker】开始...");

        try{
            PowerJobWorker worker = PowerJobUtils.getWorker();
            // init must succeed before the compensation job is started, because a failure below
            // returns first.
            worker.init();
        }catch (Exception e){
            LOGGER.error("注册【PowerJobWorker】失败, 详情:\n", e);
            return;
        }

        LOGGER.info("注册【PowerJobWorker】结束...");

        // 启动数据备份任务异常补偿机制
        try{
            LOGGER.info("启动数据备份任务异常补偿机制开始...");
            // Calls realTimeTask with three arguments: the target model name, its method "run",
            // and a parameter map.
            rs.getMeta().get("iiot_task_scheduler", new String[0]).call("realTimeTask", new Object[]{
                    "iiot_data_backup_exception_comp",
                    "run",
                    new HashMap<String, Object>(){{
                        // Passes the single parameter jobRank with the value 1.
                        put("jobRank", 1);
                    }}
            });
            LOGGER.info("启动数据备份任务异常补偿机制结束...");
        }catch (Exception e){
            // The error is logged but not rethrown, so startUp still finishes normally.
            LOGGER.error("数据备份，异常补偿机制异常:", e);
        }
    }

    /**
     * Registered as a method service, but its body is empty.
     */
    @MethodService(name = "stop", description = "数据备份应用关闭事件", auth = "stop")
    public void stop(RecordSet rs){}

    /**
     * Has an empty body and, unlike the two methods above, no MethodService annotation.
     */
    public void appUpdate(RecordSet rs){}
}
