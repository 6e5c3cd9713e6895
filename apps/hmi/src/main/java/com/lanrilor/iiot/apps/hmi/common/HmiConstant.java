/*
 * Holds shared names for the HMI module: model names, a local directory path, a bucket name and
 * content type, configuration property keys, and Redis key and channel names. The path is built
 * from File.separator, so it uses the host's separator; on Unix it becomes "/tmp/apps/hmi". The
 * two non-final static fields start as null and are meant to be assigned at runtime, so code
 * reading them depends on that assignment happening first. Several Redis names are format patterns
 * whose %s placeholders are filled in order.
 */
package com.lanrilor.iiot.apps.hmi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;

/**
 * Only static members. Callers read values directly, such as HmiConstant.HMI_DIR or
 * HmiConstant.RedisKey.STORE_FILE_KEY.
 */
public class HmiConstant {

    /**
     * A plain underscore identifier, unlike the colon-separated Redis names in RedisKey.
     */
    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    /**
     * 资源文件免密链接模型名称
     */
    public static final String IIOT_HMI_FILE_FREE = "iiot_hmi_file_free";
    /**
     * redis 工具类
     */
    public static final String IIOT_REDIS_UTILS = "redis_utils";

    /**
     * hmi 文件目录
     */
    public static final String HMI_DIR = File.separator + "tmp"+File.separator + "apps" + File.separator + "hmi";

    /**
     * minio 文件桶相关
     */
    public static final String KEY_MINIO_HMI_BUCKET_NAME = "iiot-hmi";

    /**
     * Content type given to stored objects, so files in the bucket are labelled as JSON.
     */
    public static final String MINIO_FILE_TYPE = "application/json";

    /**
     * These three are property names, not values; the actual endpoint and credentials come from
     * whatever resolves these keys.
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";

    /**
     * 当前服务名称
     */
    public static String CURRENT_SERVICE_NAME;


    /**
     * redis 记录集
     */
    public static RecordSet RS_REDIS;


    /**
     * Names beginning "iiot:data:" or "iiot:file:" are keys, and those beginning "iiot:queue:" are
     * channels. Patterns with two placeholders take arguments in order; for example, formatting
     * ACCESS_TOKEN_KEY with "a" and "b" gives "iiot:data:token:a:b".
     */
    public static class RedisKey {

        /**
         * A fixed key with no placeholder, unlike the per-entity patterns further down.
         */
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";

        /**
         * 设备信息key
         */
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";

        /**
         * 设备状态key
         */
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        /**
         * 模型服务通道
         */
        public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";
        /**
         * 执行指令
         */
        public static final String EXECUTE_ORDER_CHANNEL = "iiot:queue:data:execute_order";

        /**
         * 属性服务通道
         */
        public static final String PROPERTY_ASYNC_CHANNEL = "iiot:queue:data:property_service";



        /**
         * 通用执行指令
         */
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";
        /**
         * 异步服务通道
         */
        public static final String MODEL_SERVICE_ASYNC_CHANNEL = "iiot:queue:data:model_service";
        /**
         * 设备通道标识 key 格式
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";

        // 设备更新通道
        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";

        // 资源文件存储 key
        public static final String STORE_FILE_KEY = "iiot:file:store:%s";
        // 资源文件存储 key 错误记录
        public static final String STORE_FILE_ERROR_KEY = "iiot:file:error:store:%s";

        // 下发指令生成下发路由
        public static final String ORDER_ISSUED_CHANNEL = "iiot:queue:data:order:orderissued";

        /**
         * 指令下发停止信号
         */
        public static final String ENTITY_ORDER_STOP_SIGNAL = "iiot:data:stopOrder:%s:%s";

        /**
         * 指令缓存
         */
        public static final String ENTITY_ORDER_CACHE = "iiot:data:order:offline";


        /**
         * 指令参数key
         * 1、设备标识
         * 2、指令标识符
         */
        public static final String ENTITY_ORDER_PARAMETER = "iiot:data:order:parameter:%s:%s";


        /**
         * 边缘网关下发网关级配置
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";

        /**
         * 边缘网关下发网关级配置 最新配置操作
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";

        /**
         * 聚合运算通道
         */
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";

        /**
         * 边缘网关下发配置 下发结果
         */
        public static final String EDGE_CONFIG_SEND_RESULT ="iiot:data:edgeConfig:result:%s";

        //设备编辑更新信息队列
        public static final String ENTITY_INFO_ASYNC_CHANNEL= "iiot:queue:data:entity_info";

        //token
        public static final String ACCESS_TOKEN_KEY = "iiot:data:token:%s:%s";

        //系统配置表 hash key
        public static final String SYSTEM_CONFIGURATION_MAP = "iiot:system_configuration:map";


    }





}
