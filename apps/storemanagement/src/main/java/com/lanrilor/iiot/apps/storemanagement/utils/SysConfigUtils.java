/*
 * Resolves a configuration value by key, first from the iiot_system_configuration model through
 * its getByKey call, then from the configuration file through ConfigUtils. At each step a null,
 * empty or whitespace-only value counts as missing. getByKey fails when both sources lack the key,
 * while getByKeyOrDefault returns the caller's default instead.
 */
package com.lanrilor.iiot.apps.storemanagement.utils;

import com.lanrilor.iiot.apps.storemanagement.common.exception.StoreManagementException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置工具类
 *
 */
public class SysConfigUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 根据配置项key获取配置项value
     *
     * @param key 配置项key
     * @return 配置项value
     */
    public static String getByKey(String key) {
        Meta meta = null;
        try {
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelNameInAsync(
                    meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);
            if (StringUtils.isBlank(value)) {
                LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                    LOGGER.error(message);
                    throw new StoreManagementException(message);
                }
            }
            return value;
        } finally {
            // Because this is in finally, destroyMeta is called on every exit, including the
            // exception thrown when both sources are blank.
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 根据配置项key获取配置项value，不存在时，返回指定值
     *
     * @param key          配置项key
     * @param defaultValue 默认值
     * @return 配置项value
     */
    public static String getByKeyOrDefault(String key, String defaultValue) {
        Meta meta = null;
        try {
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelNameInAsync(
                    meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);
            if (StringUtils.isBlank(value)) {
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    // The default is returned as given, without a blank check, so a null default
                    // yields null.
                    value = defaultValue;
                }
            }
            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }
}
