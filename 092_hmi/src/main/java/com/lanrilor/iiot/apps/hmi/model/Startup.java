/*
 * Model hooks run when the HMI service starts and stops: start-up logs and registers a recurring
 * task with the task scheduler model, while stop only logs.
 */
package com.lanrilor.iiot.apps.hmi.model;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_hmi_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "hmi启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    private static RecordSet logRs = null;


    /**
     * 服务器启动完毕
     */
    public void startUp(RecordSet rs) {
        logger.info("hmi服务启动开始");
        // Looks up the iiot_task_scheduler model and passes it a cycle job for method checkStatus
        // of model iiot_hmi_file_free, with 5 * 60 * 1000 = 300000 ms, which is five minutes.
        rs.getMeta().get("iiot_task_scheduler").call("cycle","iiot_hmi_file_free.checkStatus","iiot_hmi_file_free","checkStatus",5 * 60 * 1000,null);
    }

    /**
     * 服务器停止
     */
    public void stop(RecordSet rs) {

        try {
            logger.info("hmi服务停止");
        } catch (Exception e) {
            logger.error("hmi服务停止失败：" + e);
        }
    }

}
