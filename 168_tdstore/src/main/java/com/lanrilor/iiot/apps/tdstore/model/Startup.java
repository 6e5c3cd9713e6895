/*
 * Start and stop hooks for the TDengine store app. startUp registers with the base monitor, fills
 * the shared TDStoreConstant identity fields, re-enables the system TDengine database record,
 * starts the async config-update subscription, and then reports success. stop reverses the
 * database flag and resets the store configuration if TDengine is the current default. Other code
 * reads TDStoreConstant, so it depends on startUp having run first.
 */
package com.lanrilor.iiot.apps.tdstore.model;

import com.lanrilor.iiot.apps.tdstore.common.AppUtil;
import com.lanrilor.iiot.apps.tdstore.common.TDStoreConstant;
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

@SDK.Model(
        name = "iiot_td_startup",
        parent = "iiot_cache_model",
        type = SDK.Model.ModelType.Data,
        displayName = "tdengine存储启动模型"
)
public class Startup extends Model {

    private final static Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Order matters here: the monitor's initApp comes first and updateAppStartupStatus comes last,
     * so success is reported only if no earlier step throws.
     */
    public void startUp(RecordSet rs) {
        rs.getMeta().get("iiot_base_monitor", new String[0]).call("initApp", "iiot_tdstore");

        TDStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
        // Falls back to "SINGLE" when engine.run.mode is not configured, which leads to the
        // "server" service name below.
        TDStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
        TDStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

        // Only the two distributed run modes ask ApiProxy for a service name; every other mode,
        // including "SINGLE", uses the fixed name.
        if ("distributed".equals(TDStoreConstant.DEPLOYMENT)||"docker-distributed".equals(TDStoreConstant.DEPLOYMENT)) {
            TDStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy", new String[0]).call("getCurServiceName", new Object[0]);
        } else {
            TDStoreConstant.CURRENT_SERVICE_NAME = "server";
        }

        // 将系统tdengine db 重新启用
        RecordSet dbRs = rs.getMeta().get("iiot_db_config", new String[0]).find(Filter.equal("type", "iiot_tdengine").and(Filter.equal("is_sys_db", true)), 1, 0, "");
        // The find is limited to one row, so at most one system TDengine config is re-enabled; a
        // null or empty result skips the update.
        if(dbRs != null && dbRs.any()){
            dbRs.update(new HashMap<String, Object>() {{
                put("is_delete", false);
            }});
        }

        logger.info("TDengine服务-->开始订阅系统配置更新队列");
        // Runs init asynchronously with the config-update queue name, so startUp does not wait for
        // the subscription to finish.
        rs.getMeta().get("iiot_tdengine_config_async", new String[0]).callAsync("init", Collections.singletonList("iiot:queue:data:config_update"));
        logger.info("TDengine服务-->完成系统配置更新订阅");

        rs.getMeta().get("iiot_base_monitor", new String[0]).call("updateAppStartupStatus", "iiot_tdstore", "执行成功", "");
    }

    /**
     * Undoes startUp's database flag by marking the same single system TDengine config as deleted.
     */
    public void stop(RecordSet rs) {
        logger.info("iiot_tdstore的stop事件开始执行");

        // 将系统 iiot_tdengine 标记为删除状态
        RecordSet dbRs = rs.getMeta().get("iiot_db_config", new String[0]).find(Filter.equal("type", "iiot_tdengine").and(Filter.equal("is_sys_db", true)), 1, 0, "");
        if(dbRs != null && dbRs.any()){
            dbRs.update(new HashMap<String, Object>() {{
                put("is_delete", true);
            }});
        }

        // 默认存储为 iiot_tdengine 时重置存储配置
        List<Map<String, Object>> currentList = rs.getMeta().get("iiot_store_config", new String[0])
                .search(null, Collections.singletonList("default_db"), 1, 0, "");
        // An empty search result skips the reset. A row whose default_db is another store also
        // skips it.
        if (CollectionUtils.isNotEmpty(currentList) && "iiot_tdengine".equals(MapUtils.getString(currentList.get(0), "default_db"))) {
            rs.getMeta().get("iiot_store_config", new String[0])
                    .call("reset");
        }
    }
}
