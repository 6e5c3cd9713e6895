/*
 * Reads a configuration value by key, first from the iiot_system_configuration model and then from
 * the configuration file through ConfigUtils. Some fallback results are written into the Redis
 * hash iiot:system_configuration:map through the redis_utils model. The RecordSet overloads only
 * take the record set's Meta and delegate to the Meta versions.
 */
package com.lanrilor.iiot.apps.accessopcua.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKey(RecordSet rs, String key){
        return getByKey(rs.getMeta(), key);
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue){
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    /**
     * Blank means null, empty or whitespace only. A value found only in the configuration file is
     * also stored in the Redis hash. If both sources are blank, an AppException is thrown.
     */
    public static String getByKey(Meta meta, String key){
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");

        String value = (String)sysConfigRs.call("getByKey", key);

        if(StringUtils.isBlank(value)){
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            value = ConfigUtils.get(key);
            if(StringUtils.isBlank(value)){
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                throw new AppException(message);
            }
            RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
            redisRs.call("hset", "iiot:system_configuration:map", key, value);
        }

        return value;
    }

    /**
     * Never throws for a missing key. Only when both sources are blank is the default returned and
     * written to the Redis hash; a value taken from the configuration file is returned without
     * being stored.
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue){
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");

        String value = (String)sysConfigRs.call("getByKey", key);

        if(StringUtils.isBlank(value)){
            value = ConfigUtils.get(key);
            if(StringUtils.isBlank(value)){
                value = defaultValue;

                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset", "iiot:system_configuration:map", key, value);
            }
        }

        return value;
    }

}
