package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.container.Meta;

public class SysConfigUtils {

    /**
     * 从系统配置中获取配置项，若无则返回默认值
     */
    public static String getByKeyOrDefault(Meta meta, String key, String defaultValue) {
        return (String) meta.get("iiot_system_configuration").call("getByKeyOrDefault", key, defaultValue);
    }
}
