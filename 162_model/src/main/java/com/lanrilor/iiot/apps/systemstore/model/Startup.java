/*
 * On application startup, this code sets the shared static app, service and replica names and
 * reads the system database connection from dbcp.properties. It then makes sure a system database
 * configuration record for that store type exists and carries the current credentials, either by
 * creating it or by updating it. Next it makes sure a database-type record exists, using a Redis
 * lock so that only one replica creates it. Finally it reports success or failure to the base
 * monitor model, and exceptions inside the try block are caught and reported rather than rethrown.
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

import java.time.LocalDateTime;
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

@Model(
    name = "iiot_system_store_startup",
    parent = "iiot_cache_model",
    type = Model.ModelType.Data,
    displayName = "系统数据存储事件模型"
)
public class Startup extends BaseModel<Startup> {
    private static final Logger LOGGER = LoggerFactory.getLogger(Startup.class);

    /**
     * initApp is called first so the monitor knows the app before any status update; the static
     * SystemStoreConstant fields are set before config work because later code reads
     * CURRENT_REPLICA_NAME.
     */
    public void startUp(RecordSet rs) {
        // Starts as NULL so the catch block can still log a type name when failure happens before
        // the URL is parsed.
        EnumSystemStoreType enumSystemStoreType = EnumSystemStoreType.NULL;
        // Looked up outside the try because the catch block needs it, so a failure here propagates
        // to the caller.
        RecordSet baseMonitorRs = rs.getMeta().get("iiot_base_monitor", new String[0]);
        try {
            baseMonitorRs.call("initApp", new Object[]{"iiot_system_store"});
            SystemStoreConstant.CURRENT_APP_NAME = AppUtil.getAppName(rs);
            // Falls back to "SINGLE" when engine.run.mode is not configured.
            SystemStoreConstant.DEPLOYMENT = ConfigUtils.getOrDefault("engine.run.mode", "SINGLE");
            // Case-insensitive substring test, so both "distributed" and "DISTRIBUTED" select the
            // distributed branch.
            if (SystemStoreConstant.DEPLOYMENT.toLowerCase().contains("distributed")) {
                SystemStoreConstant.CURRENT_SERVICE_NAME = (String) rs.getMeta().get("ApiProxy", new String[0]).call("getCurServiceName", new Object[0]);
                SystemStoreConstant.CURRENT_REPLICA_NAME = AppUtil.getHostName();
            } else {
                // In single mode the service and replica names are both fixed to "server".
                SystemStoreConstant.CURRENT_SERVICE_NAME = "server";
                SystemStoreConstant.CURRENT_REPLICA_NAME = "server";
            }
            LOGGER.info("系统数据存储-->启动事件，解析配置文件【dbcp.properties】");
            Properties dbcpProperties = ConfigUtils.load("dbcp.properties");
            String dbUrl = dbcpProperties.getProperty("url");
            String dbUser = dbcpProperties.getProperty("username");
            String dbPassword = dbcpProperties.getProperty("password");
            // The store type is derived from the JDBC URL; NULL means the URL matched no supported
            // type.
            enumSystemStoreType = CommonUtils.getSystemStoreType(dbUrl);
            if (enumSystemStoreType.equals(EnumSystemStoreType.NULL)) {
                // The name in this message is NULL's own name, since the type was not resolved.
                throw new AppException(String.format("系统数据存储-->启动事件，暂未支持的系统数据库类型: 【%s】", enumSystemStoreType.getName()));
            }
            // An effectively final copy is needed because the anonymous HashMap initializers below
            // capture it, and enumSystemStoreType is reassigned above.
            EnumSystemStoreType finalEnumSystemStoreType = enumSystemStoreType;
            String dbConfigId = null;
            RecordSet dbConfigRs = rs.getMeta().get("iiot_db_config", new String[0]);
            // Only system databases of this type are matched, and only the first returned row is
            // used later.
            List<Map<String, Object>> dbConfigMapList = dbConfigRs.search(Filter.AND(new Filter[]{Filter.equal("type", enumSystemStoreType.getType()), Filter.equal("is_sys_db", true)}), Arrays.asList("id", "type", "connect_type"), 1, 0, "");
            if (CollectionUtils.isEmpty(dbConfigMapList)) {
                RecordSet dbConfig = dbConfigRs.create(new HashMap<String, Object>() {
                    {
                        // The id is derived from the lowercased type name, so it is the same on
                        // every startup for a given type.
                        put("id", "iiot_db_config_" + finalEnumSystemStoreType.getName().toLowerCase());
                        put("name", finalEnumSystemStoreType.getName());
                        put("type", finalEnumSystemStoreType.getType());
                        put("connect_type", EnumConnectType.JDBC.getType());
                        put("url", dbUrl);
                        put("username", dbUser);
                        put("password", dbPassword);
                        put("is_sys_db", true);
                        put("data_model", finalEnumSystemStoreType.getStore());
                        put("is_delete", false);
                    }
                });
                // A null or empty result from create is treated as failure and aborts startup
                // through the catch block.
                if (Objects.isNull(dbConfig) || !dbConfig.any()) {
                    throw new AppException(String.format("系统数据存储-->启动事件，配置【%s】类型系统数据库信息失败", enumSystemStoreType.getName()));
                }
            } else {
                Map<String, Object> dbConfigMap = dbConfigMapList.get(0);
                dbConfigId = MapUtils.getString(dbConfigMap, "id");
                // A row with no connect_type is treated as JDBC.
                EnumConnectType enumConnectType = EnumConnectType.of(MapUtils.getString(dbConfigMap, "connect_type", EnumConnectType.JDBC.getType()));
                if (enumConnectType.equals(EnumConnectType.JDBC)) {
                    // The row's existing type is written back unchanged, while the URL and
                    // credentials are refreshed from dbcp.properties, which makes the properties
                    // file win over stored values.
                    dbConfigRs.browse(new String[]{dbConfigId}).update(new HashMap<String, Object>() {
                        {
                            this.put("type", MapUtils.getString(dbConfigMap, "type"));
                            this.put("connect_type", enumConnectType.getType());
                            this.put("url", dbUrl);
                            this.put("username", dbUser);
                            this.put("password", dbPassword);
                            this.put("is_delete", false);
                        }
                    });
                } else {
                    // Only JDBC and IP connect types are handled; any other aborts startup.
                    if (!enumConnectType.equals(EnumConnectType.IP)) {
                        throw new AppException(String.format("系统数据存储-->启动事件，暂未支持的系统数据库连接类型:【%s】", enumConnectType.getName()));
                    }
                    dbConfigRs.browse(new String[]{dbConfigId}).update(new HashMap<String, Object>() {
                        {
                            this.put("type", MapUtils.getString(dbConfigMap, "type"));
                            this.put("connect_type", enumConnectType.getType());
                            // IP rows keep host, port and database name parsed out of the URL
                            // instead of the URL itself.
                            this.put("ip", CommonUtils.getSystemStoreHost(dbUrl));
                            this.put("port", CommonUtils.getSystemStorePort(dbUrl));
                            this.put("username", dbUser);
                            this.put("password", dbPassword);
                            this.put("database", CommonUtils.getSystemStoreDbName(dbUrl));
                            this.put("is_delete", false);
                        }
                    });
                }
            }

            RecordSet dbConfigTypeRs = rs.getMeta().get("iiot_db_config_type", new String[0]);
            // The result of the generic call is cast without a check to the list-of-maps shape
            // that search returns.
            List<Map<String, Object>> dbConfigTypeMapList = (List<Map<String, Object>>) dbConfigTypeRs.call("searchOrigin", new Object[]{
                    Filter.equal("db_type_key", enumSystemStoreType.getName()),
                    Collections.singletonList("id"),
                    1, 0, ""
            });
            // The type record is created only when none exists for this type key.
            if (CollectionUtils.isEmpty(dbConfigTypeMapList)) {
                // Distributed lock so that only one replica creates the db type record
                RecordSet redisRs = rs.getMeta().get("redis_utils", new String[0]);
                // The lock value joins the replica name and the current timestamp, so the holder
                // can identify its own lock when releasing it.
                final String lockKey = "iiot:db_management:db_type_creation_lock", kValue = String.format("%s-%s", SystemStoreConstant.CURRENT_REPLICA_NAME, SystemStoreConstant.TIMESTAMP_DTF.format(LocalDateTime.now()));
                try {
                    // If another holder has the lock, this replica skips creation and leaves the
                    // type record to that holder.
                    boolean isLock = (Boolean) redisRs.call("tryGetLock", new Object[]{
                            lockKey, kValue, 60000
                    });
                    if (isLock) {
                        dbConfigTypeRs.create(new HashMap<String, Object>() {
                            {
                                put("db_type_key", finalEnumSystemStoreType.getName());
                                put("db_type_value", finalEnumSystemStoreType.getType());
                            }
                        });
                    }
                } finally {
                    // Runs in finally whether or not the lock was obtained, passing this replica's
                    // own value.
                    redisRs.call("releaseLock", new Object[]{
                            lockKey, kValue
                    });
                }
            }
            // Reached only when every step above succeeded.
            baseMonitorRs.call("updateAppStartupStatus", new Object[]{"iiot_system_store", "执行成功", ""});
        } catch (Exception e) {
            // Logs the resolved type name, or NULL's name if the failure came before resolution,
            // then records the exception message as the startup status.
            LOGGER.error("系统数据存储-->启动事件，【{}】类型数据库配置初始化异常", enumSystemStoreType.getName(), e);
            baseMonitorRs.call("updateAppStartupStatus", new Object[]{"iiot_system_store", "执行失败", e.getMessage()});
        }
    }

    /**
     * No shutdown work is done.
     */
    public void stop(RecordSet rs) {
    }
}
