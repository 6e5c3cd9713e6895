/*
 * Runs the PostgreSQL store's startup sequence. It registers the app with the base monitor and
 * fills the shared PostgresqlStoreConstant fields that log labels read. It then aligns the system
 * PostgreSQL database record with the connection in dbcp.properties, sets connect_type on
 * PostgreSQL records lacking it, and registers the PostgreSQL database type if absent. The steps
 * run in order inside one try, so the first failure skips the rest and the monitor gets a failure
 * status with the exception message. Only the type registration has its own catch, so its failure
 * is just logged and startup still reports success. stop does nothing.
 */
package com.lanrilor.iiot.apps.postgresqlstore.model;

import com.lanrilor.iiot.apps.postgresqlstore.common.AppUtil;
import com.lanrilor.iiot.apps.postgresqlstore.common.PostgresqlStoreConstant;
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

@Model(name = "iiot_postgresql_startup", parent = "iiot_cache_model", type = Model.ModelType.Data,
    displayName = "PG工业数据库存储操作")
public class Startup extends BaseModel<Startup> {

    private static final Logger logger = LoggerFactory.getLogger(Startup.class);

    public void startUp(RecordSet rs) {
        try {
            // 外部调用模型初始化
            rs.getMeta().get("iiot_base_monitor").call("initApp", "iiot_postgresql_store");
            // getAppName ignores rs, so this name is fixed.
            PostgresqlStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            PostgresqlStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // The replica defaults to the short host name and is overwritten with server outside
            // distributed mode.
            PostgresqlStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();

            // Any mode containing distributed, in any letter case, selects this branch; with the
            // key unset, DEPLOYMENT is SINGLE and the else branch applies.
            if (PostgresqlStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                PostgresqlStoreConstant.CURRENT_SERVICE_NAME =
                    (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
            } else {
                PostgresqlStoreConstant.CURRENT_SERVICE_NAME = "server";
                PostgresqlStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            // 查询系统配置的数据库
            RecordSet dbRs = rs.getMeta().get("iiot_db_config").find(
                Filter.AND(Filter.equal("type", "iiot_postgresql"), Filter.equal("is_sys_db", true)), 1, 0, "");
            // The find is limited to one record, so at most one system database entry is
            // rewritten.
            if (!Objects.isNull(dbRs) && dbRs.any()) {
                // postgre数据存储更新系统配置的数据库地址
                logger.info("postgre数据存储更新系统数据库信息");
                Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
                String myUrl = dbcpProperties.getProperty("url");
                String myUser = dbcpProperties.getProperty("username");
                String myPassword = dbcpProperties.getProperty("password");
                if (StringUtils.isNotBlank(myUrl)) {
                    Matcher matcher = PostgresqlStoreConstant.POSTGRESQL_JDBC_URL_PATTERN.matcher(myUrl);
                    // If the URL does not match the pattern, the record is left untouched; not
                    // even is_delete is reset.
                    if (matcher.find()) {
                        String myHost = matcher.group("host");
                        String myPort = matcher.group("port");
                        String myDatabase = matcher.group("database");
                        // A blank or missing schema group falls back to public.
                        String mySchema = StringUtils.defaultIfBlank(matcher.group("schema"), "public");
                        dbRs.update(new HashMap<String, Object>() {
                            {
                                put("type", "iiot_postgresql");
                                put("connect_type", "jdbc");
                                // Rebuilds the URL from the parsed parts; for example, host db1,
                                // port 5432, database iiot and no schema give a URL ending in
                                // /iiot with currentSchema=public.
                                put("url", String.format(
                                    "jdbc:postgresql://%s:%s/%s?currentSchema=%s&encoding=UTF-8&timezone=UTC", myHost,
                                    myPort, myDatabase, mySchema));
                                put("ip", myHost);
                                put("port", myPort);
                                put("database", myDatabase);
                                put("schema_name", mySchema);
                                // Credentials are copied as read, so a key missing from
                                // dbcp.properties puts null into the map.
                                put("username", myUser);
                                put("password", myPassword);
                                put("is_delete", false);
                            }
                        });
                    }
                } else {
                    // With a blank URL only is_delete is cleared; the connection fields keep their
                    // stored values.
                    dbRs.update(new HashMap<String, Object>() {
                        {
                            put("is_delete", false);
                        }
                    });
                }
            }

            // 更新旧版本未升级标记的数据源
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            // Fetches at most 10000 ids of PostgreSQL records with no connect_type; each found
            // record is then set to jdbc.
            List<Map<String,Object>> dbConfigList = dbConfigRs.search(Filter.AND(Filter.equal("type", "iiot_postgresql"),Filter.equalNull("connect_type")),
                    Collections.singletonList("id"), 10000, 0,"");
            if (CollectionUtils.isNotEmpty(dbConfigList)) {
                List<String> dbConfigIds = dbConfigList.stream().map(map -> MapUtils.getString(map, "id")).collect(Collectors.toList());
                dbConfigRs.browse(dbConfigIds).callSuper(null, "update", new HashMap<String,Object>() {
                    {
                        put("connect_type", "jdbc");
                    }
                });
            }
            
            // 注册数据库配置类型（数据库类型）
            String dbTypeKey = "PostgreSQL";
            String dbTypeValue = "iiot_postgresql";
            try {
                // The lookup by db_type_key, limited to one row, means reruns create the type only
                // once.
                List<Map<String, Object>> dbConfifTypeResult = (List<Map<String, Object>>)rs.getMeta().get("iiot_db_config_type").callSuper(null,
                    "search", Filter.equal("db_type_key", dbTypeKey),Collections.singletonList("id"), 1, 0, "");
                if (CollectionUtils.isEmpty(dbConfifTypeResult)) {
                    rs.getMeta().get("iiot_db_config_type").create(new HashMap<String,Object>() {
                        {
                            put("db_type_key", dbTypeKey);
                            put("db_type_value", dbTypeValue);
                        }
                    });
                }
            }catch(Exception e) {
                logger.error("iiot_db_config_type模型注册失败：", e);
            }
            
            // 应用启动改为成功状态
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_postgresql_store","执行成功", "");
        } catch(Exception e) {
            logger.error("postgre存储服务，启动事件异常", e);
            // The status text comes from getMessage and can be null.
            rs.getMeta().get("iiot_base_monitor").call("updateAppStartupStatus", "iiot_postgresql_store","执行失败", e.getMessage());
        }
    }

    public void stop(RecordSet rs) {

    }
}
