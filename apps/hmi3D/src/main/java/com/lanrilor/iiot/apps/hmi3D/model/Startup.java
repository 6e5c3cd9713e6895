/*
 * Defines a data model, registered under the name and parent given in its annotation, whose start
 * and stop hooks each take a RecordSet and only write an info log line without reading that
 * argument.
 */
package com.lanrilor.iiot.apps.hmi3D.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_3D_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi 3D启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);
    private static RecordSet logRs = null;

    public void startUp(RecordSet rs){
        logger.info("hmi 3D服务启动开始");

    }

    public void stop(RecordSet rs){
        // Any exception raised while writing the stop message is caught and logged as an error
        // rather than passed to the caller.
        try{
            logger.info("hmi 3D服务停止");
        }catch (Exception e){
            logger.error("hmi 3D服务停止失败：",e);
        }
    }

}
