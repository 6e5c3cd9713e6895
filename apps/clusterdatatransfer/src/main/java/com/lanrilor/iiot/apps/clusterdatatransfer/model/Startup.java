/*
 * Startup service that reads two RecordSet models from the caller's metadata into the
 * DataTransferConstant.Rs statics and logs the start.
 */
package com.lanrilor.iiot.apps.clusterdatatransfer.model;

import com.lanrilor.iiot.apps.clusterdatatransfer.common.DataTransferConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_cluster_data_transfer_startup", type = Model.ModelType.Data, displayName = "集群数据迁移器启动")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @MethodService(name = "startUp", description = "集群数据迁移器启动")
    public void startUp(RecordSet rs) {
        // Code that reads DataTransferConstant.Rs gets null until this runs; a second call
        // overwrites both fields with whatever the new metadata holds.
        DataTransferConstant.Rs.RS_CLUSTER_NOTIFY = rs.getMeta().get("iiot_cluster_notify");
        DataTransferConstant.Rs.RS_TASK = rs.getMeta().get("iiot_task_scheduler");
        logger.info("集群数据迁移器启动");
    }
}
