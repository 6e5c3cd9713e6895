/*
 * Runs the MySQL store app's startup. It registers the app with the base monitor and sets shared
 * static fields in MysqlStoreConstant: app name, deployment mode, service name and replica name.
 * It then syncs the system MySQL entry in iiot_db_config from dbcp.properties, sets connect_type
 * to jdbc wherever it is null, and makes sure a "Mysql" storage type exists. It reports success or
 * failure back to the monitor. stop does nothing.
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
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(
        name = "iiot_mysql_startup",
        type = Model.ModelType.Data,
        parent = "iiot_cache_model",
        displayName = "IDB工业数据库存储操作"
)
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * Every step runs inside one outer try. An exception in any step except the type registration
     * skips the remaining steps and goes straight to the failure report.
     */
    public void startUp(RecordSet rs) {
        try {
            //初始化应用
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_mysql_store");
            MysqlStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to "SINGLE" when the key is unset. Any mode containing "distributed" in
            // any letter case, for example "DISTRIBUTED", takes the first branch.
            MysqlStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            MysqlStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            if(MysqlStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                // In distributed mode the service name comes from ApiProxy, and the replica name
                // keeps the host name set just above.
                MysqlStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                MysqlStoreConstant.CURRENT_SERVICE_NAME = "server";
                // In single mode this overwrites the host name set earlier, so both names become
                // "server".
                MysqlStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            // 更新系统数据库信息
            RecordSet dbRs = rs.getMeta()
                    .get("iiot_db_config")
                    .find(Filter.AND(
                            Filter.equal("type", "iiot_mysql"),
                            Filter.equal("is_sys_db", true)
                    ), 1, 0, "");
            // The find is limited to one row, so at most one system MySQL entry is touched.
            if (!Objects.isNull(dbRs) && dbRs.any()) {
                logger.info("Mysql数据存储更新系统数据库信息");
                Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
                String myUrl = dbcpProperties.getProperty("url");
                String myUser = dbcpProperties.getProperty("username");
                String myPassword = dbcpProperties.getProperty("password");
                // When the url is blank, the record is only marked as not deleted and its stored
                // connection fields stay as they are.
                if (StringUtils.isNotBlank(myUrl)) {
                    Matcher matcher = MysqlStoreConstant.MYSQL_JDBC_URL_PATTERN.matcher(myUrl);
                    // The stored url is rebuilt from just the host, port and database groups, so
                    // no other part of the configured url is carried over.
                    if (matcher.find()) {
                        String myHost = matcher.group("host");
                        String myPort = matcher.group("port");
                        String myDatabase = matcher.group("database");
                        dbRs.update(new HashMap<String, Object>() {{
                            put("type", "iiot_mysql");
                            put("connect_type", "jdbc");
                            put("url", String.format("jdbc:mysql://%s:%s/%s", myHost, myPort, myDatabase));
                            put("ip", myHost);
                            put("port", myPort);
                            put("database", myDatabase);
                            put("username", myUser);
                            put("password", myPassword);
                            put("is_delete", false);
                        }});
                    } else {
                        // When the url does not match the pattern, the record is left completely
                        // unchanged.
                        logger.error("从配置文件解析【{}】更新数据库信息至数据库管理失败", myUrl);
                    }
                } else {
                    dbRs.update(new HashMap<String, Object>() {{
                        put("is_delete", false);
                    }});
                }
            }

            // mysql 默认链接类型为jdbc
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Collects the ids of up to 10000 MySQL configs that have no connect_type, starting at
            // offset 0.
            List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(
                    Filter.equal("type", "iiot_mysql"),
                    Filter.equalNull("connect_type")
            ), Collections.singletonList("id"), 10000, 0, "");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream()
                        .map(map -> MapUtils.getString(map, "id"))
                        .collect(Collectors.toList());
                // Updates all the collected records in a single browse call.
                dbConfigRs.browse(dbConfigIds).callSuper(null, "update", new HashMap<String, Object>() {{
                    put("connect_type", "jdbc");
                }});
            }
            // 创建数据库存储类型：mysql
            String dbTypeKey = "Mysql";
            String dbTypeValue = "iiot_mysql";
            // This try only logs its own failure, so startup is still reported as successful if
            // type registration fails.
            try {
                List<Map<String, Object>> dbConfifTypeResult = (List<Map<String, Object>>) rs.getMeta().get("iiot_db_config_type")
                        .callSuper(null, "search", Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, "");
                // A type is created only when no row with key "Mysql" exists, so repeated startups
                // do not add duplicates.
                if (CollectionUtils.isEmpty(dbConfifTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type").create(new HashMap<String, Object>() {{
                        put("db_type_key", dbTypeKey);
                        put("db_type_value", dbTypeValue);
                    }});
                }
            } catch (Exception e) {
                logger.error("iiot_db_config_type模型注册失败", e);
            }
            //推送成功消息
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus",  "iiot_mysql_store", "执行成功", "");
        } catch (Exception e) {
            logger.error("mysql存储服务，启动事件异常", e);
            // The failure report passes the exception message as its detail.
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus",  "iiot_mysql_store","执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
    }

}
