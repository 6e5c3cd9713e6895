/*
 * Looks up configuration values by key, first from the iiot_system_configuration model and then
 * from the configuration file through ConfigUtils. A value reached through the fallback path is
 * written into the Redis hash "iiot:system_configuration:map" by way of the redis_utils model. The
 * RecordSet overloads take the record set's Meta and delegate, and the last two methods read only
 * the configuration file.
 */
package com.lanrilor.iiot.apps.edgeproject.utils;

import com.lanrilor.iiot.apps.edgeproject.common.exception.EdgeProjectException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKey(RecordSet rs, String key) {
        return getByKey(rs.getMeta(), key);
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    /**
     * A blank result from either source counts as missing. A file value is written to Redis only
     * once it is found. If both sources are blank, the key is logged and EdgeProjectException is
     * thrown, and nothing is written.
     */
    public static String getByKey(Meta meta, String key) {
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");

        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                throw new EdgeProjectException(message);
            }

            // redis插入
            RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
            redisRs.call("hset", "iiot:system_configuration:map", key, value);
        }

        return value;
    }

    /**
     * Never throws for a missing key. The default is returned and written to Redis only when both
     * sources are blank, while a value found in the configuration file is returned without a Redis
     * write.
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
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

    public static String getKeyFromConfigFile(String key) {
        return ConfigUtils.get(key);
    }

    /**
     * A blank file value, not only an absent one, yields defaultValue.
     */
    public static String getKeyFromConfigFileOrDefault(String key, String defaultValue) {
        String value = ConfigUtils.get(key);
        if (StringUtils.isBlank(value)) {
            value = defaultValue;
        }

        return value;
    }


}
