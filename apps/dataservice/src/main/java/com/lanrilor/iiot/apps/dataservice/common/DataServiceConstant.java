package com.lanrilor.iiot.apps.dataservice.common;

import com.lanrilor.snest.engine.data.RecordSet;

import java.io.File;

public class DataServiceConstant {

    /**
     * These four fields are set elsewhere at startup and stay null until then; log labels read
     * them on every call.
     */
    public static String CURRENT_APP_NAME;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String DEPLOYMENT;

    public static final String KEY_MINIO_ENDPOINT = "minio.endpoint";
    public static final String KEY_MINIO_ACCESS_KEY = "minio.accessKey";
    public static final String KEY_MINIO_SECRET_KEY = "minio.secretKey";
    public static final String KEY_MINIO_BUCKET_NAME = "minio.bucketName";
    public static final String DEFAULT_MINIO_BUCKET_NAME = "apps";
    public static final String MINIO_FILE_TYPE = "application/json";
    //转发数据落盘的临时目录
    public static final String TEMP_DIR = System.getProperty("java.io.tmpdir") + File.separator + "iiot_dataservice";
    //MQTT证书保存目录
    public static final String CERT_FILE_PATH = "./cert";

    /**
     * 启动时缓存的模型句柄
     */
    public static class Rs {
        public static RecordSet RS_REDIS;
        public static RecordSet RS_TASK;
    }

    public static class RedisKey{
        public static final String CONFIG_DATA_CHANNEL = "iiot:queue:data:forward_config";
        public static final String CONFIG_UPDATE_CHANNEL = "iiot:queue:data:config_update";

        public static final String FORWARD_DATA_CHANNEL = "iiot:queue:data:forward";

        /**
         * The %s placeholder is filled with String.format to build a key for each scope.
         */
        public static final String MSG_CACHE = "iiot:data:dataservice:cache:%s";
        public static final String HASH_MSG_CACHE = "iiot:data:dataservice:hashCache:%s";

        /**
         * Uses a hyphen prefix, unlike the colon-separated keys above.
         */
        public static final String MSG_STAT = "iiot-dataservice:msg:stat:%s";

        /**
         * 落盘待补发的转发数据文件，按副本名称、按转发配置/协议ID记录
         */
        public static final String FORWARD_FILE_KEY = "iiot:file:forward:%s";
        public static final String FORWARD_FILE_KEY2 = "iiot:file:forward:config:%s";
    }
}
