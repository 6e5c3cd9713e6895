/*
 * Mutable static settings shared across the process; Startup.startUp assigns the deployment mode,
 * service name and replica name at boot.
 */
package com.lanrilor.iiot.apps.accesshttp.common;

public class AccessHttpConstant {
    /** 当前应用名称 */
    public static String CURRENT_APP_NAME = "iiot_access_http";
    /** 当前部署形式 */
    public static String DEPLOYMENT;
    /** 当前代理服务名称 */
    public static String CURRENT_SERVICE_NAME;
    /** 当前代理服务副本名称 */
    public static String CURRENT_REPLICA_NAME;
}
