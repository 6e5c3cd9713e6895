/*
 * Shared string and numeric constants; as interface fields they are implicitly public, static and
 * final.
 */
package com.lanrilor.iiot.apps.dataservice.common.constant;

/**
 * 常量
 */
public interface Constants {

    String COMMA = ",";
    String COLON = ":";
    String SEMICOLON = ";";
    /**
     * Has five {} placeholders, so a log call must pass five arguments in this order.
     */
    String LOG_TRACE_INFO = "跟踪ID【{}】，项目【{}】，应用【{}】，状态：【{}】,信息：【{}】";
    int CONNECT_TIMEOUT_MILLISECOND = 200;
    int READ_TIMEOUT_MILLISECOND = 200;
    int MAX_RETRIES = 3;
    int TIMEOUT_MiLLISECOND = 3000;
    int TIMEOUT_SECOND = 30;
    int INSTALL_TIMEOUT_MINUTES = 30;
    long DEFAULT_DELAY = 500;
    String KEY_RESULT = "result";
    String KEY_DATA = "data";
    String KEY_INSTALL_TIMEOUT = "installTimeout";
    String SERVICE_PATH = "/root/rpc/service";
    String JSON_MEDIA_TYPE = "application/json; charset=utf-8";

    class RedisKey{
        /**
         * A %s template filled with String.format; the lock key below uses its own separate
         * prefix.
         */
        public static final String DATASERVICE_CLIENT_KEY = "iiot:dataservice:subscribe:%s";
        public static final String DATASERVICE_CLIENT_LOCK_KEY = "iiot:dataservice:subscribe:lock:%s";
    }
}
