/*
 * Looks up a configuration value by key, first through the getByKey call of the
 * iiot_system_configuration model and then through ConfigUtils when that value is blank. The Async
 * variants create their own Meta and destroy it in finally. The getByKeyOrDefault overloads work
 * with a Meta the caller supplies. On some fallback paths the resolved value is written into the
 * iiot:system_configuration:map hash through the hset call of the redis_utils model.
 */
package com.lanrilor.iiot.apps.backup.utils;

import com.lanrilor.iiot.apps.backup.common.exception.DataBackupException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    // 根据key从【iiot_system_configuration】或配置文件非同步地获取值，如果都获取不到则抛出异常
    public static String getByKeyAsync(String key) {

        Meta meta = null;
        // The finally block destroys this Meta both on return and when an exception propagates.
        try {
            meta = CommonUtils.createMeta();
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");

            String value = (String) sysConfigRs.call("getByKey", key);
            if (StringUtils.isBlank(value)) {
                LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
                value = ConfigUtils.get(key);

                if (StringUtils.isBlank(value)) {
                    String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                    LOGGER.error(message);

                    // Thrown only when both sources give a blank value, and the Meta is still
                    // destroyed by finally.
                    throw new DataBackupException(message);
                } else {
                    // In this method only a value found through ConfigUtils is written into the
                    // hash. A value from the system configuration is returned without this write.
                    RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                    redisRs.call("hset", "iiot:system_configuration:map", key, value);
                }
            }

            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    // 根据key从【iiot_system_configuration】或配置文件非同步地获取值，如果都获取不到则返回默认值
    public static String getByKeyOrDefaultAsync(String key, String defaultValue) {

        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);

            if (StringUtils.isBlank(value)) {

                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    // Unlike getByKeyAsync, here only the default is written into the hash. A
                    // value found through ConfigUtils is returned without being written.
                    value = defaultValue;

                    RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                    redisRs.call("hset", "iiot:system_configuration:map", key, value);
                }
            }

            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    // 根据key从【iiot_system_configuration】或配置文件同步地获取值，如果都获取不到则返回默认值
    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        // Delegates with the record set's own Meta, so the lookup runs in that record set's
        // context.
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    // 根据key从【iiot_system_configuration】或配置文件同步地获取值，如果都获取不到则返回默认值
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {

        // Uses the caller's Meta and never destroys it, so the caller keeps ownership of its
        // lifetime. The lookup order and the hash write follow getByKeyOrDefaultAsync.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);

        if (StringUtils.isBlank(value)) {

            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                value = defaultValue;

                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }

        return value;
    }

}
