/*
 * Reacts to pipe-delimited config messages of the form key|oldValue|newValue. analysisMessageFlag
 * maps the key to the name of one of four update methods. Each update method then enlarges the
 * core or maximum size of TaskScheduler's core or general thread pool. Keys are built by prefixing
 * the static CURRENT_SERVICE_NAME, so a message only matches when its key carries the same service
 * name. A new value that is not larger than the old one is ignored, so these methods only ever
 * grow the pools.
 */
package com.lanrilor.iiot.apps.taskscheduler.model;

import com.lanrilor.iiot.apps.taskscheduler.common.TaskSchedulerConstant;
import com.lanrilor.iiot.apps.taskscheduler.model.main.TaskScheduler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_taskscheduler_config_async", parent = "iiot_base_deployment", type = SDK.Model.ModelType.Data,displayName = "系统配置修改同步模型")
public class ConfigUpdateAsync extends Model {

    final static Logger logger = LoggerFactory.getLogger(ConfigUpdateAsync.class);

    public ConfigUpdateAsync() {
    }

    /**
     * Only the first segment is examined. With CURRENT_SERVICE_NAME "svc", the message
     * "svc.general.maxPoolSize|8|16" returns "updateGeneralMaxPoolSize". Any unmatched key,
     * including an empty message whose split gives [""], returns an empty string.
     */
    public String analysisMessageFlag(RecordSet rs, String message) {
        // The pipe is escaped because String.split takes a regular expression.
        String[] arrays = message.split("\\|");
        String corePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.corePoolSize";
        String maxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".core.maxPoolSize";
        String generalCorePoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.corePoolSize";
        String generalMaxPoolSizeKey = TaskSchedulerConstant.CURRENT_SERVICE_NAME + ".general.maxPoolSize";

        if (corePoolSizeKey.equals(arrays[0])) {
            return "updateCorePoolSize";
        } else if (maxPoolSizeKey.equals(arrays[0])) {
            return "updateMaxPoolSize";
        }else if (generalCorePoolSizeKey.equals(arrays[0])) {
            return "updateGeneralCorePoolSize";
        } else if (generalMaxPoolSizeKey.equals(arrays[0])) {
            return "updateGeneralMaxPoolSize";
        }

        return "";
    }

    /**
     * Segments 1 and 2 are parsed as integers. For example "…|4|8" sets the core pool's core size
     * to 8, while "…|8|4" or "…|8|8" change nothing.
     */
    public void updateCorePoolSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if (newValue > oldValue) {
                TaskScheduler.coreThreadPool.setCorePoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateCorePoolSize失败："+e);
        }
    }

    /**
     * Same parsing and grow-only rule as updateCorePoolSize, applied to the core pool's maximum
     * size.
     */
    public void updateMaxPoolSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if (newValue > oldValue) {
                TaskScheduler.coreThreadPool.setMaximumPoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateMaxPoolSize失败："+e);
        }
    }

    /**
     * Same parsing and grow-only rule, applied to the general pool's core size.
     */
    public void updateGeneralCorePoolSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if (newValue > oldValue) {
                TaskScheduler.generalThreadPool.setCorePoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateGeneralCorePoolSize失败："+e);
        }
    }

    /**
     * Same parsing and grow-only rule, applied to the general pool's maximum size.
     */
    public void updateGeneralMaxPoolSize(RecordSet rs, String message) {
        String[] arrays = message.split("\\|");
        try{
            int oldValue = Integer.parseInt(arrays[1]);
            int newValue = Integer.parseInt(arrays[2]);
            if (newValue > oldValue) {
                TaskScheduler.generalThreadPool.setMaximumPoolSize(newValue);
            }
        }catch (Exception e){
            logger.error("updateGeneralMaxPoolSize失败："+e);
        }
    }
}
