/*
 * Handles the store app's start and stop events. startUp registers the app with the monitor and
 * fills the static StoreConstant fields (app, deployment, replica and service name) that
 * KeyLogUtils later reads as log labels. It also clears the is_delete flag on the iiot_influxdb
 * entry in iiot_db_config. stop sets that flag again and resets iiot_store_config when InfluxDB is
 * its current default_db, so the two events toggle the same record.
 */
package com.lanrilor.iiot.apps.store.model;

import com.lanrilor.iiot.apps.store.common.AppUtil;
import com.lanrilor.iiot.apps.store.common.StoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * influxdb存储启动模型
 */
@SDK.Model(name = "iiot_influxdb_startup",parent ="iiot_cache_model",type = SDK.Model.ModelType.Data, displayName = "influxdb存储启动模型")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * APP启动事件
     *
     * @param rs 记录集
     */
    public void startUp(RecordSet rs) {

        // Any exception in these steps is logged and not rethrown, and the success status below is
        // then never reported.
        try {
            // 更新app的启动
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_store");

            // 获取app
            StoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);

            // 获取deployment
            StoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");

            //获取副本
            StoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

            // 获取服务类型
            if (!"distributed".equals(StoreConstant.DEPLOYMENT) && !"docker-distributed".equals(StoreConstant.DEPLOYMENT)) {
                // Only "distributed" and "docker-distributed" ask ApiProxy for the service name;
                // every other mode, including the SINGLE default, uses "server".
                StoreConstant.CURRENT_SERVICE_NAME = "server";
            } else {
                StoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            }


            // db启动是逻辑删除状态需要复原
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_influxdb").and(Filter.equal("is_delete", true)), 1, 0, "");
            // Undoes the logical delete that stop applies, so the InfluxDB entry is active again
            // after a restart.
            if (dbRs != null && dbRs.any()) {
                dbRs.update(new HashMap<String, Object>() {
                    {
                        this.put("is_delete", false);
                    }
                });
            }

            // Runs last, so the success status is written only when every earlier step completed.
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_store", "执行成功", "");
        } catch (Exception e) {
            logger.error("store APP,启动事件异常", e);
        }
    }

    /**
     * APP停止事件
     *
     * @param rs 记录集
     */
    public void stop(RecordSet rs) {
        // 逻辑删除influxdb存储
        RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.equal("type", "iiot_influxdb").and(Filter.equal("is_delete", false)), 1, 0, "");
        // Marks the entry deleted rather than removing it, which startUp reverses; unlike startUp,
        // this method has no try block, so failures reach the caller.
        if (dbRs != null && dbRs.any()) {
            dbRs.update(new HashMap<String, Object>() {
                {
                    this.put("is_delete", true);
                }
            });
        }

        // 如果当前存储是influxdb恢复默认，否则不影响
        List<Map<String, Object>> currentList = rs.getMeta().get("iiot_store_config").search(null, Collections.singletonList("default_db"), 1, 0, "");
        // Reads only default_db from the first config row and calls reset only when it is
        // iiot_influxdb, leaving other stores untouched.
        if (CollectionUtils.isNotEmpty(currentList) && "iiot_influxdb".equals(MapUtils.getString(currentList.get(0), "default_db"))) {
            rs.getMeta().get("iiot_store_config").call("reset");
        }

    }
}
