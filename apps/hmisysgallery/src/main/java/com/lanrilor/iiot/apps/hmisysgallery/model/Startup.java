/*
 * Lifecycle hooks for the gallery service model: the start and stop methods each receive a
 * RecordSet, do not read it, and only write an info log line.
 */
package com.lanrilor.iiot.apps.hmisysgallery.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_sys_gallery_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi 系统图库启动模型")
public class Startup extends BaseModel<Startup> {
    private final static Logger logger = LoggerFactory.getLogger(Startup.class);
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs) {
        logger.info("hmi_sys_gallery服务启动开始");

    }

    public void stop(RecordSet rs) {
        // Any Exception raised while logging the stop message is caught and logged at error level
        // instead of propagating to the caller.
        try {

            logger.info("hmi_sys_gallery服务停止");
        } catch (Exception e) {
            logger.error("hmi_sys_gallery服务停止失败：" + e);
        }

    }
}
