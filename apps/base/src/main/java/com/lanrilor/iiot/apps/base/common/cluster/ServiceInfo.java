/*
 * Plain record of one service's name, MQTT address, endpoint and status, plus the three status
 * strings the status field takes.
 */
package com.lanrilor.iiot.apps.base.common.cluster;

public class ServiceInfo {
    public static final String STATUS_ONLINE = "ONLINE";
    public static final String STATUS_OFFLINE = "OFFLINE";
    public static final String STATUS_ABNORMAL = "ABNORMAL";

    //服务名称
    public String serviceName;

    //ip:port
    public String mqttAddress;

    //集群的队列名称
    public String endpoint;

    //服务状态 ONLINE / OFFLINE / ABNORMAL
    public String status;
}
