/*
 * Holds shared names for the HMI app: a config table name, a local working directory, the
 * object-storage bucket and its content type, the config keys for the storage endpoint and
 * credentials, and Redis keys and queue channels. Two public static fields are mutable and shared
 * by every caller in the process. Several Redis key values contain %s placeholders, so callers
 * must fill them with String.format before use.
 */
package com.lanrilor.iiot.apps.hmi.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;

public class HmiConstant {

    public static final String IIOT_SYSTEM_CONFIGURATION = "iiot_system_configuration";

    /**
     * Built with the platform separator: on Unix it is /tmp/apps/hmi, and on Windows it is
     * \tmp\apps\hmi, which has no drive letter and so resolves against the current drive.
     */
    public static final String HMI_DIR = File.separator + "tmp" + File.separator + "apps" + File.separator + "hmi";


    /**
     * FileRedisUtil writes to, reads from and deletes in this bucket, and creates it first if it
     * does not exist.
     */
    public static final String KEY_MINIO_HMI_BUCKET_NAME = "iiot-hmi";
    /**
     * FileRedisUtil.save sets this content type on every object it uploads.
     */
    public static final String MINIO_FILE_TYPE = "application/json";

    /**
     * This field is not final and has no initializer, so it stays null until some code assigns it,
     * and any reader must run after that.
     */
    public static String CURRENT_SERVICE_NAME;

    public static RecordSet RS_REDIS;

    /**
     * These three strings equal the keys that FileRedisUtil passes to SysConfigUtils.getByKey as
     * literals, so renaming one here does not change what FileRedisUtil reads.
     */
    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";

    /**
     * Entries with %s take their parts in order, so String.format(ENTITY_ORDER_STOP_SIGNAL, a, b)
     * gives iiot:data:stopOrder:a:b.
     */
    public static class RedisKey {
        /**
         * 数据存储key
         */
        public static final String TAG_VALUE_KEY = "iiot:data:tag_value";
        /**
         * 实体信息key
         */
        public static final String ENTITY_INFO_KEY = "iiot:data:entity_info";
        /**
         * 实体状态key
         */
        public static final String ENTITY_STATUS_KEY = "iiot:data:entity_status";
        /**
         * 模型计算队列
         */
        public static final String MODEL_ASYNC_CHANNEL = "iiot:queue:data:model";
        public static final String EXECUTE_ORDER_CHANNEL = "iiot:queue:data:execute_order";
        public static final String PROPERTY_ASYNC_CHANNEL = "iiot:queue:data:property_service";
        public static final String EXECUTE_ORDER_COMMON_CHANNEL = "iiot:queue:data:execute_order_common";


        public static final String MODEL_SERVICE_ASYNC_CHANNEL = "iiot:queue:data:model_service";
        /**
         * 定时调度通道修改通道
         */
        public static final String ENTITY_SCHEDULE_CHANNEL = "iiot:queue:data:%s";
        public static final String ENTITY_SCHEDULE_UPDATE_CHANNEL_ALL = "iiot:queue:data:entity:all";

        /**
         * 文件存储数据key
         */
        public static final String STORE_FILE_KEY = "iiot:file:store:%s";

        /**
         * 错误文件存储数据key
         */
        public static final String STORE_FILE_ERROR_KEY = "iiot:file:error:store:%s";

        /**
         * 机器人的工单下发队列
         */

        public static final String ORDER_ISSUED_CHANNEL = "iiot:queue:data:order:orderissued";
        /**
         * 机器人的工单停止信号key
         */
        public static final String ENTITY_ORDER_STOP_SIGNAL = "iiot:data:stopOrder:%s:%s";
        /**
         * 工单离线缓存
         */
        public static final String ENTITY_ORDER_CACHE = "iiot:data:order:offline";
        /**
         * 工单离线参数
         */
        public static final String ENTITY_ORDER_PARAMETER = "iiot:data:order:parameter:%s:%s";
        /**
         * 边缘计算配置下发
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE = "iiot:data:edgeConfig:offline";
        /**
         * 边缘计算配置下发
         */
        public static final String EDGE_CONFIG_GATEWAY_CACHE_LAST = "iiot:data:edgeConfig:offline:last";
        /**
         * 边缘计算设备聚合规则队列
         */
        public static final String AGG_MODEL_ASYNC_CHANNEL = "iiot:queue:data:agg_rule";
        /**
         * 边缘计算设备聚合规则下发结果
         */
        public static final String EDGE_CONFIG_SEND_RESULT = "iiot:data:edgeConfig:result:%s";
        /**
         * 实体信息接收队列
         */
        public static final String ENTITY_INFO_ASYNC_CHANNEL = "iiot:queue:data:entity_info";
        /**
         * AccessToken key
         */
        public static final String ACCESS_TOKEN_KEY = "iiot:data:token:%s:%s";
    }

}
