/*
 * Declares a data model with a cache-model parent whose start and stop hooks only log messages;
 * neither hook reads its RecordSet argument.
 */
package com.lanrilor.iiot.apps.hmilayout.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_layout_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "hmi layout启动模型")
public class Startup extends BaseModel<Startup> {
    private final static Logger logger = LoggerFactory.getLogger(Startup.class);
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs) {
        logger.info("hmi layout服务启动开始");
    }

    public void stop(RecordSet rs) {
        // Any exception thrown while logging the stop message is logged at error level rather than
        // propagated to the caller.
        try {
            logger.info("hmi layout服务停止");
        } catch (Exception e) {
            logger.error("hmi layout服务停止失败：", e);
        }
    }
}
