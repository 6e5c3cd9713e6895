/*
 * Reads system configuration values by key through the "getByKey" call of the
 * iiot_system_configuration model. The RecordSet overloads delegate using the record set's Meta,
 * and a failed model lookup surfaces as FabricException from CommonUtils.
 */
package com.lanrilor.iiot.apps.datafabric.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 系统配置工具类
 * </p>
 *
 */
public class SysConfigUtils {

    private final static Logger logger = LoggerFactory.getLogger(SysConfigUtils.class);

    public static String getByKey(RecordSet rs, String key) {
        return getByKey(rs.getMeta(), key);
    }

    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    public static String getByKey(Meta meta, String key) {
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        // The model's result is returned as is, so it may be null or blank.
        return (String) sysConfigRs.call("getByKey", key);
    }

    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value =  (String) sysConfigRs.call("getByKey", key);
        // Fallback order is the model value, then ConfigUtils.get(key), then defaultValue. At each
        // step a null, empty or whitespace-only value counts as missing.
        if(StringUtils.isBlank(value)){
            value = ConfigUtils.get(key);
            if(StringUtils.isBlank(value)){
                value = defaultValue;
            }
        }
        return value;
    }
}
