/*
 * Runs start-up work for the OceanBase store app when startUp is called with a RecordSet that
 * gives access to other models. It registers with the monitor model and fills the shared names in
 * OceanBaseStoreConstant. It then syncs the system OceanBase entry in iiot_db_config from
 * dbcp.properties, sets any null connect_type to jdbc, and makes sure an OceanBase row exists in
 * iiot_db_config_type. Any exception skips the remaining steps and reports failure to the monitor
 * instead of success, except that a failure in the type registration alone is only logged.
 */
package com.lanrilor.iiot.apps.oceanbasestore.model;

import com.lanrilor.iiot.apps.oceanbasestore.common.AppUtil;
import com.lanrilor.iiot.apps.oceanbasestore.common.OceanBaseStoreConstant;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_oceanbase_startup", parent = "iiot_cache_model",type = Model.ModelType.Data,displayName = "OceanBase存储启动模型")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs){
        try {
            // 监控组件初始化
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_oceanbase_store");
            OceanBaseStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Defaults to SINGLE when engine.run.mode is unset; only a mode containing
            // distributed, in any case, asks ApiProxy for the service name.
            OceanBaseStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            OceanBaseStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if (OceanBaseStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                OceanBaseStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                // Single mode overrides the host name read above, so both labels become server.
                OceanBaseStoreConstant.CURRENT_SERVICE_NAME = "server";
                OceanBaseStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            // At most one system OceanBase config is fetched (limit 1, offset 0).
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.AND(
                    Filter.equal("type", "iiot_oceanbase"),
                    Filter.equal("is_sys_db", true)
            ), 1, 0, "");
            if (!Objects.isNull(dbRs) && dbRs.any()) {
                logger.info("OceanBase存储服务，根据配置文件【dbcp.properties】更新系统数据库信息");
                Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
                String myUrl = dbcpProperties.getProperty("url");
                String myUser = dbcpProperties.getProperty("username");
                String myPassword = dbcpProperties.getProperty("password");
                // A blank url leaves the credentials untouched and only clears is_delete, while a
                // url that does not match the MySQL pattern changes nothing.
                if (StringUtils.isNotBlank(myUrl)) {
                    Matcher matcher = OceanBaseStoreConstant.PATTERN_MYSQL_URL.matcher(myUrl);
                    if (matcher.find()) {
                        String myIp = matcher.group("ip");
                        String myPort = matcher.group("port");
                        String myDatabase = matcher.group("database");
                        dbRs.update(new HashMap<String, Object>() {
                            {
                                put("url", String.format("jdbc:mysql://%s:%s", myIp, myPort));
                                put("database", myDatabase);
                                put("username", myUser);
                                put("password", myPassword);
                                put("is_delete", false);
                            }
                        });
                    }
                } else {
                    dbRs.update(new HashMap<String, Object>() {
                        {
                            put("is_delete", false);
                        }
                    });
                }
            }
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Selects the ids of up to 10000 OceanBase configs whose connect_type is null.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
                    Filter.equal("type", "iiot_oceanbase"),
                    Filter.equalNull("connect_type")
            ), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                logger.info("OceanBase存储服务，更新【connect_type】字段是空值的数据库信息");
                List<String> dbConfigIds = dbConfigList.stream()
                        .map(map -> MapUtils.getString(map, "id"))
                        .collect(Collectors.toList());
                // The browsed records are updated together through callSuper, setting connect_type
                // to jdbc.
                dbConfigRs.browse(dbConfigIds)
                        .callSuper(null, "update", new HashMap<String, Object>() {
                            {
                                put("connect_type", "jdbc");
                            }
                        });

            }
            String dbTypeKey = "OceanBase";
            String dbTypeValue = "iiot_oceanbase";
            // This step has its own try, so a failed type registration is only logged and the
            // success status below is still sent.
            try {
                List<Map<String, Object>> dbConfifTypeResult = (List<Map<String, Object>>) rs.getMeta().get("iiot_db_config_type")
                        .callSuper(null, "search", Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, "");
                // The OceanBase type is created only when no row has db_type_key OceanBase, so
                // repeated starts add no duplicate.
                if (CollectionUtils.isEmpty(dbConfifTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type")
                            .create(new HashMap<String, Object>() {
                                {
                                    put("db_type_key", dbTypeKey);
                                    put("db_type_value", dbTypeValue);
                                }
                            });
                }
            } catch (Exception e) {
                logger.error("OceanBase存储服务，iiot_db_config_type模型注册失败", e);
            }
            // 监控组件更新状态
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oceanbase_store", "执行成功", "");
        } catch (Exception e) {
            logger.error("OceanBase存储服务，启动事件发生错误", e);
            // 监控组件更新状态
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oceanbase_store", "执行失败", e.getMessage());
        }
    }

    /**
     * Nothing is released when the app stops.
     */
    public void stop(RecordSet rs){

    }

}
