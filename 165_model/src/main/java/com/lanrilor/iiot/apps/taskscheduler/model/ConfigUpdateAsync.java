/*
 * Handles pipe-separated config-change messages of the form key|old|new for the scheduler's core
 * and general thread pools. analysisMessageFlag maps the key to the name of one of the four update
 * methods here, or to an empty string. Each update method then re-parses the same message and
 * raises the matching pool size. Pools only grow here: a change whose new value is not greater
 * than the old one is ignored, and the old value is read from the message rather than from the
 * pool.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.iiot.apps.taskscheduler.model.main.TaskScheduler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_taskscheduler_config_async", parent = "iiot_base_deployment", type = Model.ModelType.Data, displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends BaseModel<ConfigUpdateAsync> {

    static final Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    /**
     * Only the first field is compared, against keys built from CURRENT_SERVICE_NAME. With service
     * name svc, the message svc.core.corePoolSize|8|16 yields updateCorePoolSize. A message
     * without a pipe is compared whole, and any key that does not match yields an empty string.
     */
    public String analysisMessageFlag(RecordSet recordSet, String message){
        String[] arrays = message.split("\\|");
        String corePoolSizeKey =  TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.corePoolSize";
        String maxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.maxPoolSize";
        String generalCorePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.corePoolSize";
        String generalMaxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.maxPoolSize";
        if(corePoolSizeKey.equals(arrays[0])){
            return "updateCorePoolSize";
        }else if(maxPoolSizeKey.equals(arrays[0])){
            return "updateMaxPoolSize";
        }else if(generalCorePoolSizeKey.equals(arrays[0])){
            return "updateGeneralCorePoolSize";
        }else if(generalMaxPoolSizeKey.equals(arrays[0])){
            return "updateGeneralMaxPoolSize";
        }else{
            return "";
        }
    }

    public void updateCorePoolSize(RecordSet recordSet, String message){
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            // Equal or smaller values are skipped, so a message ending in 16|8 leaves the pool
            // unchanged.
            if(newValue > oldValue) {
                TaskScheduler.coreThreadPool.setCorePoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateCorePoolSize失败：", e);
        }
    }

    public void updateMaxPoolSize(RecordSet recordSet, String message){
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if(newValue > oldValue) {
                TaskScheduler.coreThreadPool.setMaximumPoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateMaxPoolSize失败：", e);
        }
    }

    /**
     * Uses the same parsing and grow-only rule as updateCorePoolSize, applied to the general pool
     * instead of the core pool.
     */
    public void updateGeneralCorePoolSize(RecordSet recordSet, String message){
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if(newValue > oldValue) {
                TaskScheduler.generalThreadPool.setCorePoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateGeneralCorePoolSize失败：", e);
        }
    }

    public void updateGeneralMaxPoolSize(RecordSet recordSet, String message){
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if(newValue > oldValue) {
                TaskScheduler.generalThreadPool.setMaximumPoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateGeneralMaxPoolSize失败：", e);
        }
    }
}
