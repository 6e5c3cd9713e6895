package com.lanrilor.iiot.apps.base.common.loki;

/**
 * Settings of the Loki client, set at start by iiot_base_startup.initLoki.
 */
public class LokiConstant {

    // 部署方式（engine.run.mode）
    public static String DEPLOYMENT = "SINGLE";

    // 当前服务名
    public static String CURRENT_SERVICE_NAME = "server";

    // 当前副本名
    public static String CURRENT_REPLICA_NAME = "server";

    // Loki 查询地址 /loki/api/v1/query_range
    public static String IIOT_LOKI_SEARCH_URL;
}
