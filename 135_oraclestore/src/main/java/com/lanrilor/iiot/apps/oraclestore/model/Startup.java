/*
 * Lifecycle hooks for the Oracle store app. startUp reports the app to the monitor model and
 * records the app name, deployment mode, host and service names into OracleStoreConstant. It then
 * clears the deleted flag on Oracle database configs and reports success or failure back to the
 * monitor. stop sets that same is_delete flag on the active Oracle configs, and resets the store
 * config when its default database is Oracle. The two methods flip is_delete in opposite
 * directions, so a stop followed by a startUp brings the Oracle config back into use.
 */
package com.lanrilor.iiot.apps.oraclestore.model;

import com.lanrilor.iiot.apps.oraclestore.common.AppUtil;
import com.lanrilor.iiot.apps.oraclestore.common.OracleStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_oracle_startup", parent = "iiot_cache_model",
        type = Model.ModelType.Data, displayName = "IDB工业数据库存储操作"
)
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_oracle_store");

            OracleStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to SINGLE when engine.run.mode is unset.
            OracleStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            OracleStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

            // Only these two distributed modes ask ApiProxy for the service name.
            if ("distributed".equals(OracleStoreConstant.DEPLOYMENT) ||
                    "docker-distributed".equals(OracleStoreConstant.DEPLOYMENT)) {
                OracleStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta()
                        .get("ApiProxy")
                        .call("getCurServiceName");
            } else {
                // Every other mode, SINGLE included, uses the fixed name server.
                OracleStoreConstant.CURRENT_SERVICE_NAME = "server";
            }

            // 查看oracle配置是否重启失效的
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_oracle").and(Filter.equal("is_delete", true)), 1, 0, "");
            // Checking for a null or empty result first means update runs only when matching
            // configs exist.
            if (dbRs != null && dbRs.any()){
                dbRs.update(new HashMap<String, Object>() {{
                    put("is_delete",false);
                }});
            }

            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oracle_store", "执行成功", "");
        } catch (Exception e) {
            // Any exception from the steps above, initApp included, is logged here instead of
            // rethrown, and its message goes into the failure status.
            logger.error("mysql存储服务，启动事件异常", e);
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oracle_store", "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
        // ORACLE存储引擎的应用停用时更新数据库配置为流失效
        RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_oracle").and(Filter.equal("is_delete", false)), 1, 0, "");
        if (dbRs != null && dbRs.any()){
            dbRs.update(new HashMap<String, Object>() {{
                put("is_delete",true);
            }});
        }

        List<Map<String, Object>> currentList = rs.getMeta()
                .get("iiot_store_config")
                .search(null, Collections.singletonList("default_db"),1,0, "");

        // Resets only when the first row's default_db is iiot_oracle; an empty search result or
        // any other default leaves the store config as it is.
        if (CollectionUtils.isNotEmpty(currentList) && "iiot_oracle".equals(MapUtils.getString(currentList.get(0),"default_db"))){
            rs.getMeta().get("iiot_store_config").call("reset");
        }
    }
}
