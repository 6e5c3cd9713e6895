/*
 * Declares a data model whose start and stop hooks only log that the 2D HMI service is starting or
 * stopping; neither hook reads its record set.
 */
package com.lanrilor.iiot.apps.hmi2D.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_2D_startup",parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi 2D启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs ) {
        logger.info("hmi 2D服务启动开始");
    }

    /**
     * Any Exception thrown while logging is caught and logged as an error, so none escapes stop.
     */
    public void stop(RecordSet rs ) {
        try {
            logger.info("hmi 2D服务停止");
        } catch (Exception e) {
            logger.error("hmi 2D服务停止失败：", e);
        }
    }
}
