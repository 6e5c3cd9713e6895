/*
 * Runs the tdstore app's startup sequence: it registers the app with the monitor model, fills the
 * runtime names in TDStoreConstant, repairs TDengine rows in iiot_db_config, starts the
 * config-update queue listener asynchronously, then reports startup status. Every step runs inside
 * one try block, so the first exception skips all later steps, including the status report, and is
 * only logged.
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
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据服务启动源
 */
@SDK.Model(name = "iiot_td_startup", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "tdengine存储启动模型")
public class Startup extends Model {
    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            //启动事件
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_tdstore");
            TDStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            TDStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            TDStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // Only the two distributed run modes ask ApiProxy for the service name; the default
            // SINGLE mode, or any other value, gets the fixed name server.
            if ("distributed".equals(TDStoreConstant.DEPLOYMENT) || "docker-distributed".equals(TDStoreConstant.DEPLOYMENT)) {
                TDStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                TDStoreConstant.CURRENT_SERVICE_NAME = "server";
            }
            //将系统TDengine数据库配置标记为未删除
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.AND(new Filter[]{Filter.equal("type", "iiot_tdengine"), Filter.equal("is_sys_db", true)}), 1, 0, "");
            if (dbRs != null && dbRs.any()) {
                dbRs.update(new HashMap<String, Object>() {{
                    put("is_delete", false);
                }});
            }
            // 查询类型为TDengine且连接方式为空的数据库配置，将连接方式设为jdbc
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Only ids are fetched, capped at 10000 rows, and the matching records are then
            // browsed by id so a single update sets connect_type to jdbc on all of them.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND
                    (new Filter[]{Filter.equal("type", "iiot_tdengine"), Filter.equalNull("connect_type")}), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                dbConfigRs.browse(dbConfigIds).update(new HashMap<String, Object>() {{
                    this.put("connect_type", "jdbc");
                }});
            }

            //订阅系统更新
            //TD存储服务中添加数据库设备配置更新队列监听
            logger.info("TDengine服务-->开始订阅系统配置更新队列");
            // callAsync does not wait for init, so the listener on the config_update queue may
            // still be starting when the status below is reported.
            rs.getMeta().get("iiot_tdengine_config_async").callAsync("init", Collections.singletonList("iiot:queue:data:config_update"));
            logger.info("TDengine服务-->完成系统配置更新订阅");
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_tdstore", "执行成功", "");
        } catch (Exception e) {
            logger.error("TDengine存储服务-->启动事件异常", e);
        }
    }

    /**
     * Stopping only logs; nothing set up in startUp is undone here.
     */
    public void stop(RecordSet rs) {
        logger.info("iiot_tdstore的stop事件开始执行");
    }
}
