/*
 * Shared string constants for the data-forward sender: fixed identifiers, Redis channel names, and
 * two mutable static fields filled in at runtime.
 */
package com.lanrilor.iiot.apps.dataforwardsender.common;

/**
 * 常量定义类
 */
public class DataForwardSenderConstant {

    /**
     * 当前副本名称
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * Compile-time constants, so they can be used in switch labels and annotation values.
     */
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String ENTITY_ID = "entity_id";
    public static final String PROPERTY_ID = "property_id";
    public static final String WORKING_DATA = "working_data";

    /**
     * Redis消息通道
     */
    public static class RedisKey {

        /**
         * 配置数据变更通知
         */
        public static final String CONFIG_DATA_UPDATE_CHANNEL = "iiot:queue:data:config_update";

        /**
         * 转发至规则引擎的通道
         */
        public static final String FORWARD_RULE_ENGINE_CHANNEL = "iiot:queue:data:forward:rule_engine";

        /**
         * WebSocket订阅数据推送
         */
        public static final String WS_SUBSCRIBE_DATA_CHANNEL = "iiot:queue:data:ws_subscribe";

        /**
         * 副本启动信号
         */
        public static final String REPLICA_START_CHANNEN = "iiot:queue:data:replica_start";
    }

    /**
     * Non-final and not initialised, so it stays null until some code assigns it; readers must
     * allow for null before that.
     */
    public static String DEPLOYMENT;

}
