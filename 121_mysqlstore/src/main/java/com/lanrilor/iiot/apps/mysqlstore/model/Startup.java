/*
 * Handles startup and shutdown of the MySQL storage app. On start it registers with the base
 * monitor, fills the shared static fields of MysqlStoreConstant from the record set, engine config
 * and host, re-enables the iiot_mysql database config entry, and reports the outcome to the
 * monitor. On stop it flags that entry as deleted and resets the store config when MySQL is its
 * default database.
 */
package com.lanrilor.iiot.apps.mysqlstore.model;

import com.lanrilor.iiot.apps.mysqlstore.common.AppUtil;
import com.lanrilor.iiot.apps.mysqlstore.common.MysqlStoreConstant;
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

@Model(name = "iiot_mysql_startup", parent = "iiot_cache_model", type = Model.ModelType.Data,
        displayName = "IDB工业数据库存储操作")
public class Startup extends BaseModel<Startup> {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_mysql_store");
            MysqlStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            MysqlStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            MysqlStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // Only the "distributed" and "docker-distributed" run modes ask the ApiProxy model for
            // the service name; any other mode, including the "SINGLE" default, uses "server".
            if("distributed".equals(MysqlStoreConstant.DEPLOYMENT) || "docker-distributed".equals(MysqlStoreConstant.DEPLOYMENT)){
                MysqlStoreConstant.CURRENT_SERVICE_NAME = (String)rs.getMeta().get("ApiProxy").call("getCurServiceName");
            }else {
                MysqlStoreConstant.CURRENT_SERVICE_NAME = "server";
            }
            // Finds an iiot_mysql config flagged deleted, as stop leaves it, and clears the flag
            // so the entry is active again.
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_mysql")
                    .and(Filter.equal("is_delete", true)), 1, 0, "");
            if(dbRs != null && dbRs.any()){
                dbRs.update(new HashMap<String, Object>(){{
                    put("is_delete", false);
                }});
            }
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_mysql_store", "执行成功", "");
        } catch (Exception e) {
            // Any exception in these steps is logged and reported to the monitor as a failure with
            // its message instead of being thrown.
            logger.error("mysql存储服务，启动事件异常", e);
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_mysql_store",
                    "执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
        RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_mysql")
                .and(Filter.equal("is_delete", false)), 1, 0, "");
        if(dbRs != null && dbRs.any()){
            dbRs.update(new HashMap<String, Object>(){{
                put("is_delete", true);
            }});
        }
        // Reads only the default_db column; the reset runs only when the first row names
        // iiot_mysql, so stores defaulting to other databases keep their setting.
        List<Map<String, Object>> currentList = rs.getMeta().get("iiot_store_config").search(null, Collections.singletonList("default_db"), 1, 0, "");
        if(CollectionUtils.isNotEmpty(currentList) && "iiot_mysql".equals(MapUtils.getString(currentList.get(0), "default_db"))){
            rs.getMeta().get("iiot_store_config").call("reset");
        }
    }
}
