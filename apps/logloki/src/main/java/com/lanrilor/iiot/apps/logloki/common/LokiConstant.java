package com.lanrilor.iiot.apps.logloki.common;

/**
 * loki日志常量，启动事件中赋值
 */
public class LokiConstant {

    /**
     * 部署方式，取自engine.run.mode
     */
    public static String DEPLOYMENT;

    /**
     * 当前服务名
     */
    public static String CURRENT_SERVICE_NAME;

    /**
     * 当前服务副本名
     */
    public static String CURRENT_REPLICA_NAME;

    /**
     * loki日志查询地址（/loki/api/v1/query_range）
     */
    public static String IIOT_LOKI_SEARCH_URL;
}
