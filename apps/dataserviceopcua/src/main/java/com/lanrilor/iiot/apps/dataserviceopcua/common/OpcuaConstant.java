/*
 * Model names, a Redis channel and a runtime switch shared by the OPC UA side.
 */
package com.lanrilor.iiot.apps.dataserviceopcua.common;

/**
 * USE_WEBSOCKET is a mutable static flag, false by default, that can be changed at runtime.
 */
public class OpcuaConstant {

    /// 模型名或者数据库
    // 物模型实例
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    // 物模型实例属性
    public static final String IIOT_THING_PROPERTY = "iiot_thing_property";

    // 是否使用Websocket订阅接收数据（转发接收端为嵌入式时启用）
    public static boolean USE_WEBSOCKET = false;

    public static class RedisKey {
        /**
         * Redis channel name used for entity-wide schedule updates.
         */
        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";
    }


}
