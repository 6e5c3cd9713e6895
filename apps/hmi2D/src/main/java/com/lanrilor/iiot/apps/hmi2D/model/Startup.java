/*
 * Logs the start and stop of the 2D HMI service, and neither method reads its RecordSet argument.
 */
package com.lanrilor.iiot.apps.hmi2D.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers this class as a data model whose parent is the cache model.
 */
@Model(name = "iiot_hmi_2D_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi 2D启动模型")
public class Startup extends BaseModel<Startup> {

    //打印日志记录的内容
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static RecordSet logRs=null;

    public void startUp(final RecordSet rs) {
        logger.info("hmi 2D服务启动开始");
    }

    public void stop(final RecordSet rs) {
        try {

            logger.info("hmi 2D服务停止");
        } catch (final Exception e) {
            // The exception is logged as text and not rethrown, so stop returns normally.
            logger.error("hmi 2D服务停止失败：" + e);
        }
    }

}
