/*
 * Resolves configuration values by key, checking the iiot_system_configuration model first and the
 * configuration file second, with blank values (null, empty or whitespace) treated as missing. The
 * RecordSet overloads only take the Meta from the record set and delegate. getByKey throws
 * EdgeDriverException when both sources are blank and writes a value found only in the file into
 * the Redis hash iiot:system_configuration:map. getByKeyOrDefault instead falls back to the
 * default and writes only that default into the same hash.
 */
package com.lanrilor.iiot.apps.edgedrive.utils;

import com.lanrilor.iiot.apps.edgedrive.common.exception.EdgeDriverException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置项工具类
 */
public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 获取系统配置参数值
     * @param key 键值
     */
    public static String getByKey(RecordSet rs, String key){
        Meta meta = rs.getMeta();
        return getByKey(meta, key);
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue){
        Meta meta = rs.getMeta();
        return getByKeyOrDefault(meta, key, defaultValue);
    }

    /**
     * 获取系统配置参数值
     * @param key 键值
     */
    public static String getByKey(Meta meta, String key){
        // Fails with EdgeDriverException if the configuration model cannot be obtained from this
        // Meta.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                throw new EdgeDriverException(message);
            } else {
                // 把配置文件的值放到系统配置里
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                // Stored so later reads from the system configuration can find the value without
                // falling back to the file.
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }
        return value;
    }

    /**
     * 获取系统配置参数值
     *
     * @param key 键值
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            // A value found only in the configuration file is returned but, unlike getByKey, not
            // written back to the hash.
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                // The default is returned and stored only when both sources are blank.
                value = defaultValue;
                // 把默认值放到系统配置里
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }
        return value;
    }
}
