/*
 * Resolves a configuration value by key, first from the iiot_system_configuration record set and,
 * when that value is blank, from ConfigUtils. The two methods differ only in what happens when
 * both sources are blank: one throws, the other returns a default.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Description: 优先调用【getByKey】从【系统配置iiot_system_configuration】获取配置项，
 *              若获取结果为空，则以【ConfigUtils.get】从【配置文件】获取相应的配置项。
 * </pre>
 *
 */
public class SysConfigUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 依据key从系统配置中获取值
     *
     * @param key 配置项Key
     * @return 配置项Key的值
     */
    public static String getByKey(String key) {
        // meta stays null here and is passed as is to both the record set lookup and destroyMeta
        // in finally.
        Meta meta = null;
        try {
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_system_configuration");
            // A blank result, meaning null, empty or whitespace only, triggers the config file
            // fallback.
            String value = (String) sysConfigRs.call("getByKey", key);
            if (StringUtils.isBlank(value)) {
                LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    final String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                    LOGGER.error(message);
                    // Throws instead of returning null, so a returned value from getByKey is never
                    // blank; destroyMeta still runs.
                    throw new DataArchiveException(message);
                }
            }
            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

    /**
     * 依据key从系统配置中获取值，若为空则返回默认值
     *
     * @param key          配置项Key
     * @param defaultValue 配置项Key的值为空时使用之默认值
     * @return 配置项Key的值
     */
    public static String getByKeyOrDefault(String key, String defaultValue) {
        Meta meta = null;
        try {
            RecordSet sysConfigRs = CommonUtils.getRecordSetByModelNameInAsync(meta, "iiot_system_configuration");
            String value = (String) sysConfigRs.call("getByKey", key);
            if (StringUtils.isBlank(value)) {
                value = ConfigUtils.get(key);
                if (StringUtils.isBlank(value)) {
                    // defaultValue is returned unchanged even if it is null or blank, with no log
                    // entry or exception, e.g. a key absent from both sources with default "30"
                    // returns "30".
                    value = defaultValue;
                }
            }
            return value;
        } finally {
            CommonUtils.destroyMeta(meta);
        }
    }

}
