/*
 * Runs the store app's startup. It registers the app with the base monitor model and fills the
 * shared StoreConstant fields: app name, run mode, replica host name and service name. It then
 * restores a soft-deleted InfluxDB config record and reports success to the monitor; any exception
 * is logged rather than thrown.
 */
package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AppUtil;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SDK.Model(name = "iiot_influxdb_startup", displayName = "influxdb存储启动模型", type = SDK.Model.ModelType.Data, parent = "iiot_cache_model")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    @Override
    public void startUp(RecordSet rs) {
        try {
            rs.getMeta().get("iiot_base_monitor", new String[0]).call("initApp", new Object[]{"iiot_store"});
            StoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // The run mode falls back to "SINGLE" when the config key is absent.
            StoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            StoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // This is a case-insensitive substring test, so "DISTRIBUTED" or "distributed-cluster"
            // both take the ApiProxy branch.
            if (StoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                StoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy", new String[0]).call("getCurServiceName", new Object[0]);
            } else {
                StoreConstant.CURRENT_SERVICE_NAME = "server";
            }
            // The limit of 1 and offset of 0 mean at most one deleted record is restored.
            RecordSet dbRs = rs.getMeta().get("iiot_db_config", new String[0]).find(Filter.equal("type", "iiot_influxdb").and(Filter.equal("is_delete", true)), 1, 0, "");
            if (dbRs != null && dbRs.any()) {
                dbRs.update(new HashMap<String, Object>() {{
                    put("is_delete", false);
                }});
            }
            // This line is reached only when every earlier step succeeds, so any failure skips the
            // success status update.
            rs.getMeta().get("iiot_base_monitor", new String[0]).call("updateAppStartupStatus", new Object[]{"iiot_store", "执行成功", ""});
        } catch (Exception e) {
            logger.error("store APP,启动事件异常", e);
        }
    }

    @Override
    public void stop(RecordSet rs) {

    }

}
