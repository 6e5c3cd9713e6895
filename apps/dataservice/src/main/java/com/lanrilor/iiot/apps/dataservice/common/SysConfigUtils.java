package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统配置工具类
 */
public class SysConfigUtils {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SysConfigUtils.class);

    /**
     * 通过存储的 KEY 值获取相应的配置信息
     *
     * @param rs  RecordSet 对象实例
     * @param key 主键
     * @return 对应的值
     */
    public static String getByKey(RecordSet rs, String key) {
        return getByKey(rs.getMeta(), key);
    }

    /**
     * 通过存储的 KEY 值获取相应的配置信息或默认值
     *
     * @param rs           RecordSet 对象实例
     * @param key          主键
     * @param defaultValue 默认值
     * @return 对应的值
     */
    public static String getByKeyOrDefault(RecordSet rs, String key, String defaultValue) {
        return getByKeyOrDefault(rs.getMeta(), key, defaultValue);
    }

    /**
     * 通过存储的 KEY 值获取相应的配置信息
     *
     * @param meta Meta 容器
     * @param key  主键
     * @return 对应的值
     */
    public static String getByKey(Meta meta, String key) {
        // 优先从【系统配置】中获取指定的数据信息
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        // The system configuration model is checked first. Blank values count as missing, in both
        // sources.
        String value = (String) sysConfigRs.call("getByKey", key);
        // 若未获取到，则从【配置文件】中获取对应的值
        if (StringUtils.isBlank(value)) {
            LOGGER.info("从【系统配置】未获取到配置项【{}】，尝试从【配置文件】获取", key);
            // The config file is the fallback. If both sources are blank, an AppException is
            // thrown.
            value = ConfigUtils.get(key);

            // 若未获取到，则直接抛出异常
            if (StringUtils.isBlank(value)) {
                String message = String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key);
                LOGGER.error(message);
                throw new AppException(message);
            }

            // 获取成功后，将配置项存储到缓存中
            RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
            // A value found in the config file is written to the redis hash
            // "iiot:system_configuration:map" under the key. Values found in the system
            // configuration are not written.
            redisRs.call("hset",
                    "iiot:system_configuration:map",
                    key,
                    value);
        }

        return value;
    }

    /**
     * 通过存储的 KEY 值获取相应的配置信息或默认值
     *
     * @param meta         Meta 容器
     * @param key          主键
     * @param defaultValue 默认值
     * @return 对应的值
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        // 优先从【系统配置】中获取指定的数据信息
        RecordSet sysConfigRs = CommonUtils.getRecordSetByModelName(meta, "iiot_system_configuration");
        // Same lookup order as getByKey, but this method never throws on a missing value.
        String value = (String) sysConfigRs.call("getByKey", key);
        // 若未获取到，则从【配置文件】中获取对应的值
        if (StringUtils.isBlank(value)) {
            value = ConfigUtils.get(key);


            // 若仍未获取到，则使用默认值
            if (StringUtils.isBlank(value)) {
                // Only the default value is written to the redis hash. A value found in the config
                // file is returned without caching, unlike getByKey. A null defaultValue is also
                // passed to hset.
                value = defaultValue;

                // 将默认值存储到缓存中
                RecordSet redisRs = CommonUtils.getRecordSetByModelName(meta, "redis_utils");
                redisRs.call("hset",
                        "iiot:system_configuration:map",
                        key,
                        value);
            }
        }

        return value;
    }

}
