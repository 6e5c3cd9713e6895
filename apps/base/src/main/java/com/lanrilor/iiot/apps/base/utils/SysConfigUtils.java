/*
 * Resolves a configuration value by key, first from the iiot_system_configuration model's getByKey
 * call, then from ConfigUtils. The RecordSet overloads only forward the record set's Meta to the
 * Meta versions. getByKey throws when both sources are blank, while getByKeyOrDefault falls back
 * to a caller-given default.
 */
package com.lanrilor.iiot.apps.base.utils;

import com.lanrilor.iiot.apps.base.common.exception.BaseException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 从上下文中获取系统配置项
     */
    public static String getByKey(RecordSet rs, String key) {
        return SysConfigUtils.getByKey(rs.getMeta(), key);
    }

    /**
     * 从上下文中获取系统配置项，若无则返回默认值
     */
    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return SysConfigUtils.getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    /**
     * 从工程资源(表格-系统配置)中获取系统配置项，若无则从配置文件获取
     */
    public static String getByKey(Meta meta, String key) {
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        // A null, empty or whitespace-only result counts as not configured and triggers the
        // ConfigUtils fallback.
        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                // Blank in both sources is an error here, whereas getByKeyOrDefault returns its
                // default in that case.
                throw new BaseException(message);
            } else {
                // 读配置文件成功要缓存到Redis里
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                // The value read through ConfigUtils is written into the Redis hash
                // iiot:system_configuration:map under the same key; a value found in the system
                // configuration model is not written here.
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }
        return value;
    }

    /**
     * 从工程资源(表格-系统配置)中获取系统配置项，若无则返回默认值
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        String value;
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                // The default is returned exactly as given, even if it is null or blank.
                value = defaultValue;
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }
        return value;
    }

}
