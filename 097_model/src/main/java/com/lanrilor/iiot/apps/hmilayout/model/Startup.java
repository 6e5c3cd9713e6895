/*
 * Registers a data model under the iiot_cache_model parent; its startUp and stop methods ignore
 * their RecordSet argument and only write info log lines marking the service's start and stop.
 */
package com.lanrilor.iiot.apps.hmilayout.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_layout_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi layout启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static RecordSet logRs = null;

    public void startUp(RecordSet rs) {
        logger.info("hmi layout服务启动开始");
    }

    public void stop(RecordSet rs) {
        try {

            logger.info("hmi layout服务停止");
        } catch (Exception e) {
            // The exception is concatenated into the message, so only its toString text is logged,
            // with no stack trace.
            logger.error("hmi layout服务停止失败：" + e);
        }
    }
}
