package com.lanrilor.iiot.apps.access.utils;

import com.lanrilor.iiot.apps.access.common.exception.AccessException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 获取配置项值，配置项为空或不存在 抛出异常
     *
     * @param rs 入参
     * @param key 配置项key
     * @return string
     */
    public static String getByKey(RecordSet rs, String key) {
        return getByKey(rs.getMeta(), key);
    }

    /**
     * 获取系统配置项值，未获取到值返回默认值
     *
     * @param rs 入参
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return string
     */
    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    /**
     * 获取配置项值，配置项为空或不存在 抛出异常
     *
     * @param meta Meta
     * @param key  配置项key
     * @return string
     * @throws AccessException 配置项为空或不存在
     */
    public static String getByKey(Meta meta, String key) {
        // Lookup order is system configuration first, then the config file; a blank value,
        // including whitespace only, counts as missing at each step.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                // Throws only when both sources give a blank value; the returned value is never
                // blank.
                throw new AccessException(message);
            }
        }
        return value;
    }

    /**
     * 获取系统配置项值，为空或不存在返回默认值
     *
     * @param meta 入参
     * @param key 配置项key
     * @param defaultValue 默认值
     * @return string
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        // Same lookup order as getByKey, but falls back to defaultValue instead of throwing, so
        // the result may be blank or null if the default is.
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        String value = (String) sysConfigRs.call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                value = defaultValue;
            }
        }
        return value;
    }
}
