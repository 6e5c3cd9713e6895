/*
 * Runs the Oracle store's startup step: it registers the app with the monitor and fills the shared
 * static names in OracleStoreConstant. It then copies the connection settings from dbcp.properties
 * into the system Oracle config record and sets connect_type to jdbc wherever it is still null.
 * Next it makes sure an Oracle entry exists in the config-type model. Last, it reports a success
 * or failure status back to the monitor, and stop does nothing.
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
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_oracle_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "IDB工业数据库存储操作")
public class Startup extends BaseModel<Startup> {
    public Startup() {
    }

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    /**
     * The monitor's initApp call comes first, so a failure there skips all later steps and leads
     * straight to the failure status.
     */
    public void startUp(RecordSet rs) {
        try {
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_oracle_store");
            OracleStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // If engine.run.mode is unset, the mode defaults to SINGLE, which takes the
            // non-distributed branch below.
            OracleStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            OracleStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            // The check ignores case, so any mode containing "distributed" asks ApiProxy for the
            // service name. Every other mode sets both names to "server", which overwrites the
            // host name stored just above.
            if (OracleStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                OracleStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                OracleStoreConstant.CURRENT_SERVICE_NAME = "server";
                OracleStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            // The query has limit 1 and offset 0, so at most one system Oracle config record is
            // fetched and updated.
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(Filter.AND(Filter.equal("type", "iiot_oracle"), Filter.equal("is_sys_db", true)), 1, 0, "");
            if (!Objects.isNull(dbRs) && dbRs.any()) {
                logger.info("Oracle数据存储更新系统数据库信息");
                Properties dbcpProperties = ConfigUtils.load("dbcp.properties");

                String myUrl = dbcpProperties.getProperty("url");
                String myUser = dbcpProperties.getProperty("username");
                String myPassword = dbcpProperties.getProperty("password");
                // 获取url的ip、port、database
                if (StringUtils.isNotBlank(myUrl)) {
                    Matcher matcher = OracleStoreConstant.PATTERN_ORACLE_URL.matcher(myUrl);
                    if (matcher.find()) {
                        String myIp = matcher.group("ip");
                        String myPort = matcher.group("port");
                        String myDatabase = matcher.group("database");
                        dbRs.update(new HashMap<String, Object>() {{
                            put("url", String.format("jdbc:oracle:thin:@%s:%s", myIp, myPort));
                            put("database", myDatabase);
                            put("username", myUser);
                            put("password", myPassword);
                            put("is_delete", false);
                        }});
                    }
                } else {
                    // With a blank URL, only is_delete is cleared, and the stored URL and
                    // credentials stay as they were.
                    dbRs.update(new HashMap<String, Object>() {{
                        put("is_delete", false);
                    }});
                }

                // 初始化数据库连接类型，将代码占位置为jdbc
                RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
                // This runs only when a system Oracle record exists. It collects up to 10000
                // Oracle config ids whose connect_type is null and updates them all in one call.
                List<Map<String, Object>> dbConfigList = dbConfigRs.search(Filter.AND(Filter.equal("type", "iiot_oracle"), Filter.equalNull("connect_type")), Collections.singletonList("id"), 10000, 0, "");
                if (CollectionUtils.isNotEmpty(dbConfigList)) {
                    List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                    dbConfigRs.browse(dbConfigIds).callSuper(null, "update", new HashMap<String, Object>() {{
                        put("connect_type", "jdbc");
                    }});
                }
            }

            String dbTypeKey = "Oracle";
            String dbTypeValue = "iiot_oracle";
            // Its own try block means a failure in type registration is only logged, and the app
            // is still reported as started successfully.
            try {
                List<Map<String, Object>> dbConfifTypeResult = (List<Map<String, Object>>)
                        rs.getMeta().get("iiot_db_config_type").callSuper(null, "search", Filter.equal("db_type_key", dbTypeKey), Collections.singletonList("id"), 1, 0, "");
                // The entry is created only when no Oracle type key exists yet, so repeated
                // startups do not add duplicates.
                if (CollectionUtils.isEmpty(dbConfifTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type").create(new HashMap<String, Object>() {{
                        put("db_type_key", dbTypeKey);
                        put("db_type_value", dbTypeValue);
                    }});
                }
            } catch (Exception e) {
                logger.error("iiot_db_config_type模型注册失败：", e);
            }

            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oracle_store", "执行成功", "");
        } catch (Exception e) {
            logger.error("oracle存储服务，启动事件异常", e);
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_oracle_store", "执行失败", e.getMessage());
        }

    }

    public void stop(RecordSet rs) {

    }
}
