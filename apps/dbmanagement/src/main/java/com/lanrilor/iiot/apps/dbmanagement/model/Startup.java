/*
 * Runs the startup steps of the database management app: it caches the system-configuration record
 * set in a static field, registers the app with the base monitor, reads the run mode into
 * DbConstant.DEPLOYMENT with SINGLE as default, logs, and reports startup success to the monitor;
 * stop does nothing.
 */
package com.lanrilor.iiot.apps.dbmanagement.model;

import com.lanrilor.iiot.apps.dbmanagement.common.DbConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_db_management_startup",
        parent = "iiot_cache_model",
        type = Model.ModelType.Data,
        displayName = "数据库管理服务启动模型"
)
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    static RecordSet configRs = null;

    public void startUp(RecordSet rs) {
        // Only the first call sets the cache, and later calls keep the existing record set.
        if (Startup.configRs == null) {
            Startup.configRs = rs.getMeta().get("iiot_system_configuration");
        }
        rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_db_management");
        DbConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

        logger.info("数据库管理服务-->初始化数据库模型完成");
        rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_db_management", "执行成功", "");
    }

    public void stop(RecordSet rs) {

    }
}
