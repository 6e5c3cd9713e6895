/*
 * Runs the system store app's startup: it registers with the base monitor and fills the shared
 * SystemStoreConstant fields. It then reads the system database settings from dbcp.properties and
 * makes sure a matching system database config and database type record exist. The store type is
 * detected from the URL and sets the config's id, type key and data model. All steps run in order
 * inside one try, so a failure skips every later step and is logged and reported to the base
 * monitor as a failed startup instead of propagating.
 */
package com.lanrilor.iiot.apps.systemstore.model;

import com.lanrilor.iiot.apps.systemstore.common.AppUtil;
import com.lanrilor.iiot.apps.systemstore.common.EnumConnectType;
import com.lanrilor.iiot.apps.systemstore.common.EnumSystemStoreType;
import com.lanrilor.iiot.apps.systemstore.common.SystemStoreConstant;
import com.lanrilor.iiot.apps.systemstore.utils.CommonUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_system_store_startup", parent = "iiot_cache_model", type = Model.ModelType.Data, displayName = "系统数据存储事件模型")
public class Startup extends BaseModel<Startup> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);
    public void startUp(RecordSet rs) {
        // Starts as NULL so the error log in the catch block has a name to print even when the
        // failure comes before the type is detected.
        EnumSystemStoreType enumSystemStoreType = EnumSystemStoreType.NULL;
        RecordSet baseMonitorRs = rs.getMeta().get("iiot_base_monitor");
        try {
            baseMonitorRs.call("initApp", "iiot_system_store");
            // KeyLogUtils reads the service and replica names assigned here, so its labels depend
            // on this block having run.
            SystemStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            SystemStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // This is a case-insensitive substring match, so a run mode of DISTRIBUTED takes the
            // proxy's service name and this host's short name, while the default SINGLE labels
            // both as server.
            if (SystemStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                SystemStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy").call("getCurServiceName");
                SystemStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            } else {
                SystemStoreConstant.CURRENT_SERVICE_NAME = "server";
                SystemStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            LOGGER.info("系统数据存储-->启动事件，解析配置文件【dbcp.properties】" );
            Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
            String dbUrl = dbcpProperties.getProperty("url");
            String dbUser = dbcpProperties.getProperty("username");
            String dbPassword = dbcpProperties.getProperty("password");
            //获取系统数据库类型信息
            enumSystemStoreType = CommonUtils.getSystemStoreType(dbUrl);
            // An unrecognised URL yields NULL and stops startup here; the variable is NULL at this
            // point, so the message shows UNKNOWN.
            if (enumSystemStoreType.equals(EnumSystemStoreType.NULL)) {
                throw new AppException(String.format("系统数据存储-->启动事件，暂未支持的系统数据库类型: 【%s】",enumSystemStoreType.getName()));
            }
            // The anonymous map initialisers below can capture only effectively final locals, and
            // enumSystemStoreType is reassigned, so they need this copy.
            EnumSystemStoreType finalEnumSystemStoreType = enumSystemStoreType;
            String dbConfigId = null;
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config");
            List<Map<String, Object>> dbConfigMapList = dbConfigRs.search(
                    Filter.AND(
                            Filter.equal("type", enumSystemStoreType.getType()),
                            Filter.equal("is_sys_db", true)
                    )
                    , Arrays.asList("id","type","connect_type"), 1,0,"");
            // Only the first matching system config is used; if none exists, a new one is created.
            if (CollectionUtils.isEmpty(dbConfigMapList)) {
                //创建
                RecordSet dbConfig = dbConfigRs.create(new HashMap<String,Object>() {
                    {
                        // For PostgreSQL this gives the id iiot_db_config_postgresql.
                        put("id","iiot_db_config_" + finalEnumSystemStoreType.getName().toLowerCase());
                        put("name",finalEnumSystemStoreType.getName());
                        put("type",finalEnumSystemStoreType.getType());
                        put("connect_type",EnumConnectType.JDBC.getType());
                        put("url", dbUrl);
                        put("username", dbUser);
                        put("password", dbPassword);
                        put("is_sys_db", true);
                        put("data_model",finalEnumSystemStoreType.getStore());
                        put("is_delete",false);
                    }
                });
                // A null or empty result from create counts as failure and aborts the rest of
                // startup.
                if (Objects.isNull(dbConfig) || !dbConfig.any()) {
                    throw new AppException(String.format("系统数据存储-->启动事件，配置【%s】类型系统数据库信息失败",enumSystemStoreType.getName()));
                }
            } else {
                //更新,支持jdbc ip两种方式连接数据库
                Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
                dbConfigId = MapUtils.getString(dbConfigMap, "id");
                // A stored config without connect_type is treated as JDBC, and an unrecognised
                // value maps to NULL, which reaches the unsupported-connection error below.
                EnumConnectType enumConnectType = EnumConnectType.of(MapUtils.getString(dbConfigMap, "connect_type", EnumConnectType.JDBC.getType()));
                if (enumConnectType.equals(EnumConnectType.JDBC)) {
                    // Refreshes the URL and credentials, keeps the stored type and sets is_delete
                    // back to false; fields left out of the map, such as data_model, are not
                    // touched.
                    dbConfigRs.browse(dbConfigId).update(new HashMap<String,Object>() {
                        {
                            put("type",MapUtils.getString(dbConfigMap, "type"));
                            put("connect_type",enumConnectType.getType());
                            put("url", dbUrl);
                            put("username", dbUser);
                            put("password", dbPassword);
                            put("is_delete",false);
                        }
                    });
                } else if (enumConnectType.equals(EnumConnectType.IP)) {
                    // For host-address configs the URL is split into host, port and database name
                    // instead of being stored whole.
                    dbConfigRs.browse(dbConfigId).update(new HashMap<String,Object>() {
                        {
                            put("type",MapUtils.getString(dbConfigMap, "type"));
                            put("connect_type",enumConnectType.getType());
                            put("ip",CommonUtils.getSystemStoreHost(dbUrl));
                            put("port",CommonUtils.getSystemStorePort(dbUrl));
                            put("username", dbUser);
                            put("password", dbPassword);
                            put("database",CommonUtils.getSystemStoreDbName(dbUrl));
                            put("is_delete",false);
                        }
                    });
                } else {
                    throw new AppException(String.format("系统数据存储-->启动事件，暂未支持的系统数据库连接类型:【%s】",enumConnectType.getName()));
                }
            }
            //db配置类型
            RecordSet dbConfigTypeRs = rs.getMeta().get("iiot_db_config_type");
            List<Map<String, Object>> dbConfigTypeMapList = (List<Map<String, Object>>)dbConfigTypeRs.call("searchOrigin", Filter.equal("db_type_key",enumSystemStoreType.getName()), Collections.singletonList("id"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbConfigTypeMapList)) {
                RecordSet redisRs = rs.getMeta().get("redis_utils");
                // Only a caller that gets this lock creates the type record, and one that does not
                // get it skips creation without retrying.
                boolean isLock = (boolean) redisRs.call("tryGetLockV2", "iiot:db_management:db_type_creation_lock",60 * 1000);
                if (isLock) {
                    try {
                        dbConfigTypeRs.create(new HashMap<String, Object>() {
                            {
                                put("db_type_key", finalEnumSystemStoreType.getName());
                                put("db_type_value", finalEnumSystemStoreType.getType());
                            }
                        });
                    } finally {
                        // Released in finally so a failing create does not leave the lock held.
                        redisRs.call("releaseLock", "iiot:db_management:db_type_creation_lock");
                    }
                }
            }
            baseMonitorRs.call("updateAppStartupStatus", "iiot_system_store","执行成功","");
        } catch (Exception e){
            LOGGER.error("系统数据存储-->启动事件，【{}】类型数据库配置初始化异常",enumSystemStoreType.getName(),e);
            // The failure status carries the exception message, which can be null.
            baseMonitorRs.call("updateAppStartupStatus", "iiot_system_store","执行失败",e.getMessage());
        }
    }

    public void stop(RecordSet rs) {
    }
}
