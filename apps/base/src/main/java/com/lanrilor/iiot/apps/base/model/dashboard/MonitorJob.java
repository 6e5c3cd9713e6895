/*
 * Runs a periodic statistics refresh by calling two other models through the RecordSet metadata.
 * It calls checkServiceInfo on the cluster notify model, then statisticalMonitor on the monitor
 * model, the second only when BaseConstants.INSTALLED_THING_APP is set.
 */
package com.lanrilor.iiot.apps.base.model.dashboard;

import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_base_monitor_job", type = Model.ModelType.Data, displayName = "监控定时任务模型")
public class MonitorJob extends BaseModel<MonitorJob> {

    private static final Logger logger = LoggerFactory.getLogger(Monitor.class);

    /**
     * 刷新集群及监控相关统计数据
     *
     * @param rs
     */
    public void updateStatistics(RecordSet rs) {
        try {
            // 更新统计集群相关信息
            rs.getMeta().get("iiot_cluster_notify").call("checkServiceInfo");
        } catch (Exception ex) {
            logger.error("iiot_cluster_notify checkServiceInfo error:", ex);
        }
        // A separate try block, so a failure in the cluster refresh is logged and the monitor
        // statistics still run.
        try {
            // 更新监控统计信息
            if (BaseConstants.INSTALLED_THING_APP) {
                rs.getMeta().get("iiot_base_monitor").call("statisticalMonitor");
            }
        } catch (Exception ex) {
            logger.error("iiot_base_monitor updateStatistics error:", ex);
        }
    }


}
