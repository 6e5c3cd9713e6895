package com.lanrilor.iiot.apps.base.common.cluster;

/**
 * Plain data holder for one data transfer between two services; status uses the same
 * ONLINE/OFFLINE strings as ServiceInfo.
 */
public class DataTransferStatus {
    //源服务名称
    public String originServiceName;

    //目标服务名称
    public String destServiceName;

    //源服务的mqtt端点
    public String originEndpoint;

    //目标服务的mqtt端点
    public String destEndpoint;

    //数据转移队列名称
    public String queue;

    //数据转移状态 ONLINE(已上线)  OFFLINE(已离线)
    public String status;
}
