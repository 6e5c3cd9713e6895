/*
 * Shared names for this app: model names, a cache name, the id field key, the app name and Redis
 * keys.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

/**
 * 常量
 */
public class DataServiceOpcuaConstant {
    /**
     * Not final and given no value here, so it stays null until assigned at runtime.
     */
    public static String DEPLOYMENT;

    /// 模型名或者数据库
    // 物模型
    public static final String IIOT_THING_MODEL = "iiot_thing_model";
    // 物模型实例
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    // 物模型实例属性
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";
    // 系统配置
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    public static final String IIOT_FORWARD_CONFIG_CACHE = "iiot_forwardconfig_cache";



    public static final String ID = "id";
    /**
     * Not final, so it can be reassigned at runtime, unlike the other names.
     */
    public static String CURRENT_APP_NAME = "iiot_dataservice_opcua";


    public static class RedisKey {
        public static final String OPCUA_FORWARD_SYNC_CHANNEL = "iiot:queue:data:forward_opcua";
        /**
         * A format pattern whose %s is filled through String.format to build a per-key statistics
         * key.
         */
        public static final String MSG_STAT = "iiot-dataservice:msg:stat:%s";
    }
}
