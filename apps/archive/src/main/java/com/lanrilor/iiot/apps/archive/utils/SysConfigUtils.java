/*
 * Looks up a configuration value by key, first from the iiot_system_configuration record set and
 * then from ConfigUtils, and writes a fallback value into the Redis hash
 * iiot:system_configuration:map. The Async variants create their own Meta and destroy it in a
 * finally block. The other overloads run on a Meta the caller already holds and leave its lifetime
 * to the caller.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> 系统参数配置工具类（统一从【系统参数】【配置文件】获取参数值） </p>
 */
public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKeyAsync(String key) {
        // Starts as null so the finally block can still pass it to destroyMeta if createMeta
        // throws.
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // 从【系统参数】中获取
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);
            // 从【配置文件】中获取备用
            if (StringUtils.isBlank(value)) {
                LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                    LOGGER.error(message);
                    // Unlike the OrDefault variants, a key missing from both sources is an error
                    // here rather than being resolved to a default.
                    throw new DataArchiveException(message);
                }
                // 将配置文件获得数据放入【系统参数】缓存里
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                // Only the value read from the configuration file is written to the hash, under
                // the same key.
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static String getByKeyOrDefaultAsync(String key, String defaultValue) {
        Meta meta = null;
        try {
            meta = CommonUtils.createMeta();
            // 从【系统参数】中获取
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);
            // 从【配置文件】中获取备用
            if (StringUtils.isBlank(value)) {
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    // A default is used only when both sources are blank. For example, a key
                    // absent everywhere with default "30" returns "30" and stores it, while a
                    // value found in the file is returned but not stored.
                    value = defaultValue;
                    // 将默认值放入【系统参数】缓存里
                    RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                    redisRs.call("hset", "iiot:system_configuration:map", key, value);
                }
            }
            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        // Borrows the record set's Meta, so nothing is created or destroyed here.
        Meta meta = rs.getMeta();
        return getByKeyOrDefault(meta, key, defaultValue);
    }

    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        // 从【系统参数】中获取
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);
        // 从【配置文件】中获取备用
        if (StringUtils.isBlank(value)) {
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                value = defaultValue;
                // 将默认值放入【系统参数】缓存里
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }
        return value;
    }
}
