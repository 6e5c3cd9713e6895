/*
 * Reads a configuration value by key, first through the getByKey method of the
 * iiot_system_configuration model and then from ConfigUtils. getByKey throws when both are blank,
 * while getByKeyOrDefault returns the given default instead.
 */
package com.lanrilor.iiot.apps.config.utils;

import com.lanrilor.iiot.apps.config.common.exception.EdgeConfigException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKey(RecordSet rs,String key){
        return getByKey(rs.getMeta(),key);
    }
    public static String getByKeyOrDefault(RecordSet rs,String key,String defaultValue){
        return getByKeyOrDefault(rs.getMeta(),key,defaultValue);
    }

    public static String getByKey(Meta meta, String key){
        // A missing model surfaces as the EdgeConfigException from CommonUtils before any key
        // lookup.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String)sysConfigRs.call("getByKey", key);
        if(StringUtils.isBlank(value)){
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取",key);
            // The file value is consulted only when the system value is blank, so a non-blank
            // system entry always wins.
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)){
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】",key);
                LOGGER.error(message);
                throw new EdgeConfigException(message);
            }
        }
        return value;
    }

    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue){
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String)sysConfigRs.call("getByKey", key);
        if(StringUtils.isBlank(value)){
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)){
                // defaultValue is returned as given, even if it is null or blank.
                value = defaultValue;
            }
        }
        return value;
    }
}
