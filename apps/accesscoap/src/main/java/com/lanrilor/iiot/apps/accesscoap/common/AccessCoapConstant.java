/*
 * Mutable static settings that Startup fills in at launch and that KeyLogUtils labels and
 * Startup's configuration values read.
 */
package com.lanrilor.iiot.apps.accesscoap.common;

public class AccessCoapConstant {
    public static String CURRENT_APP_NAME = "iiot_access_coap";
    //当前环境部署方式
    public static String DEPLOYMENT;
    //当前服务名称
    public static String CURRENT_SERVICE_NAME;
    //当前服务副本名称
    public static String CURRENT_REPLICA_NAME;

    //coap的端口最后1位
    public static String PORT_LAST_COAP = "4";
}
