/*
 * Shared constants for the HMI service: a local temp directory path, an object-storage bucket
 * name, a content type and configuration keys, plus Redis key and queue-channel names grouped in a
 * nested class. Two static fields are non-final shared state that no code here assigns, so they
 * stay null until something sets them and readers must allow for that.
 */
package com.lanrilor.iiot.apps.hmi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;

/**
 * Every member is static, so callers reference the constants directly and never need an instance.
 */
public class HmiConstant {

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * Built from File.separator, so the path is "/tmp/apps/hmi" on Unix-like systems and uses
     * backslashes on Windows, where it resolves against the current drive root.
     */
    public static final String HMI_DIR = File.separator + "tmp" + File.separator + "apps" + File.separator + "hmi";

    /**
     * Uses a hyphen rather than an underscore, since S3-style bucket naming rules allow only
     * lowercase letters, digits, dots and hyphens.
     */
    public static final String KEY_MINIO_HMI_BUCKET_NAME = "iiot-hmi";

    /**
     * Standard JSON MIME type.
     */
    public static final String MINIO_FILE_TYPE = "application/json";

    /**
     * 当前服务名称
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * Mutable shared handle, null until assigned.
     */
    public static RecordSet RS_REDIS;

    /**
     * 对象存储地址
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";

    /**
     * 对象存储 accessKey
     */
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";

    /**
     * 对象存储 secretKey
     */
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";


    /**
     * Names ending in %s are String.format templates: String.format(STORE_FILE_KEY, "x") yields
     * "iiot:file:store:x", while the two-placeholder keys such as ENTITY_ORDER_STOP_SIGNAL need
     * two arguments, and passing fewer throws MissingFormatArgumentException.
     */
    public static class RedisKey {

        /**
         * 实例属性点位值缓存key
         */
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        /**
         * 实例信息缓存key
         */
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";
        /**
         * 实例在线状态key
         */
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        /**
         * 模型计算-队列通道
         */
        public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";
        /**
         * 指令下发-队列通道
         */
        public static final String EXECUTE_ORDER_CHANNEL = "iiot:queue:data:execute_order";
        /**
         * 场景联动-队列通道
         */
        public static final String PROPERTY_ASYNC_CHANNEL = "iiot:queue:data:property_service";
        /**
         * 指令下发-队列通道-来自操作台接口调用
         */
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";
        /**
         * 模型服务调用-队列通道
         */
        public static final String MODEL_SERVICE_ASYNC_CHANNEL = "iiot:queue:data:model_service";
        /**
         * 实例信息推送-队列通道
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";

        /**
         * 实例信息推送-队列通道
         */
        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";

        /**
         * 保存预处理文件的文件名
         */
        public static final String STORE_FILE_KEY = "iiot:file:store:%s";
        /**
         * 保存预处理异常文件的文件名
         */
        public static final String STORE_FILE_ERROR_KEY = "iiot:file:error:store:%s";
        /**
         * 消息队列下发配置通道
         */
        public static final String ORDER_ISSUED_CHANNEL = "iiot:queue:data:order:orderissued";
        /**
         * 实例下指令停止信号
         */
        public static final String ENTITY_ORDER_STOP_SIGNAL = "iiot:data:stopOrder:%s:%s";
        /**
         * 边缘计算网关指令缓存
         */
        public static final String ENTITY_ORDER_CACHE = "iiot:data:order:offline";
        /**
         * 放置实例信号参数信息缓存
         */
        public static final String ENTITY_ORDER_PARAMETER = "iiot:data:order:parameter:%s:%s";
        /**
         * 边缘计算网关配置缓存
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";

        /**
         * 边缘网关配置最后一次缓存
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";
        /**
         * 聚合计算系统通道
         */
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";
        /**
         * 边缘计算网关指令下发结果
         */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";

        /**
         * 模型实例信息推送到消息队列key
         */
        public static final String ENTITY_INFO_ASYNC_CHANNEL = "iiot:queue:data:entity_info";
        /**
         * 登录账号token缓存
         */
        public static final String ACCESS_TOKEN_KEY = "iiot:data:token:%s:%s";
        /**
         * 系统参数配置缓存
         */
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";

    }
}
