/*
 * Runs the store application's startup sequence against the engine's models. It registers the
 * application with the monitor model and fills the shared StoreConstant fields for the app,
 * deployment mode, service and replica. It then re-enables the system InfluxDB database config and
 * gives a connect type of http to InfluxDB configs that lack one. It also makes sure an InfluxDB
 * entry exists in the database config type model, and finally reports a successful startup to the
 * monitor. A failure outside the config-type step is only logged, and the success report is then
 * skipped.
 */
package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AppUtil;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_influxdb_startup",parent = "iiot_cache_model",type = Model.ModelType.Data, displayName = "influxdb存储启动模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            // The monitor model is fetched once and reused at the end to report the startup
            // status.
            RecordSet monitorModel = rs.getMeta().get("iiot_base_monitor");
            monitorModel.call("initApp", "iiot_store");

            StoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            StoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // The host name set here is kept only in distributed mode. The else branch overwrites
            // it.
            StoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // The check ignores case and matches any mode containing "distributed", such as
            // "DISTRIBUTED". The default "SINGLE" takes the else branch, which sets both the
            // service and replica names to "server".
            if (StoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                RecordSet proxy = rs.getMeta().get("ApiProxy");
                StoreConstant.CURRENT_SERVICE_NAME = proxy.call("getCurServiceName");
            } else {
                StoreConstant.CURRENT_SERVICE_NAME = "server";
                StoreConstant.CURRENT_REPLICA_NAME = "server";
            }

            // 将系统数据库配置都改回启用
            RecordSet dbRs = rs.getMeta().get("iiot_db_config")
                    .find(Filter.AND(Filter.equal("type", "iiot_influxdb"), Filter.equal("is_sys_db", true)), 1, 0, "");
            // A null or empty result is skipped, so no update runs when no system InfluxDB config
            // exists.
            if (dbRs != null && dbRs.any()) {
                dbRs.update(new HashMap<String, Object>() {{
                    put("is_delete", false);
                }});
            }
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Selects InfluxDB configs whose connect_type is null and returns only their id
            // column.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(Filter.equal("type", "iiot_influxdb"), Filter.equalNull("connect_type")), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                // Updates all the collected records in one call, setting connect_type to http.
                dbConfigRs.browse(dbConfigIds).update(new HashMap<String, Object>(){
                    {
                        put("connect_type", "http");
                    }
                });
            }

            String dbTypeKey = "InfluxDB";
            String dbTypeValue = "iiot_influxdb";
            // The config-type registration has its own try, so a failure here is logged and
            // startup still goes on to report success.
            try {
                List<Map<String, Object>> dbConfifTypeResult = rs.getMeta().get("iiot_db_config_type").callSuper(null, "search", Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, "");
                // A record is created only when none with this db_type_key exists, so repeated
                // startups do not create duplicates.
                if (CollectionUtils.isEmpty(dbConfifTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type").create(new HashMap<String, Object>() {{
                        put("db_type_key", dbTypeKey);
                        put("db_type_value", dbTypeValue);
                    }});
                }
            } catch (Exception e) {
                logger.error("iiot_db_config_type模型注册失败：", e);
            }

            // Reached only when every step above completed or was caught by the inner handler.
            monitorModel.call("updateAppStartupStatus", "iiot_store", "执行成功", "");
        } catch (Exception e) {
            logger.error("InfluxDB存储服务-->启动事件异常", e);
        }
    }
    /**
     * Stopping performs no action.
     */
    public void stop(RecordSet rs) {
    }

}
