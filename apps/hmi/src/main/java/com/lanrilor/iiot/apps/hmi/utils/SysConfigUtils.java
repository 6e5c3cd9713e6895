package com.lanrilor.iiot.apps.hmi.utils;

import com.lanrilor.iiot.apps.hmi.exception.HmiException;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import org.apache.commons.lang3.StringUtils;

public class SysConfigUtils {

    /**
     * 获取配置项值：先取系统配置，再取配置文件，都为空时抛出异常
     *
     * @param rs  入参
     * @param key 配置项key
     * @return string
     */
    public static String getByKey(RecordSet rs, String key) {
        String value = (String) rs.getMeta().get("iiot_system_configuration").call("getByKey", key);
        if (StringUtils.isBlank(value)) {
            value = ConfigUtils.get(key);
            if (StringUtils.isBlank(value)) {
                throw new HmiException(String.format("从【系统配置】、【配置文件】都未获取到配置项【%s】", key));
            }
        }
        return value;
    }
}
