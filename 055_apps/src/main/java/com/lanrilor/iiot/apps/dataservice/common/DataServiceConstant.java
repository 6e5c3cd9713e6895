package com.lanrilor.iiot.apps.dataservice.common;

public class DataServiceConstant {

    /**
     * These four fields are set elsewhere at startup and stay null until then; log labels read
     * them on every call.
     */
    public static String CURRENT_APP_NAME;
    public static String CURRENT_SERVICE_NAME;
    public static String CURRENT_REPLICA_NAME;
    public static String DEPLOYMENT;

    public static class RedisKey{
        public static final String CONFIG_DATA_CHANNEL = "iiot:queue:data:forward_config";
        public static final String xx = "iiot:queue:data:config_update";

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
    }
}
