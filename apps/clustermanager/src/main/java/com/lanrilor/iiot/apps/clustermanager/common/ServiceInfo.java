/*
 * Tracks one service's address, endpoint and status, and escalates the status on request failures.
 * Each increaseRequestFailCount call adds one to the count, setting ABNORMAL for counts 1 and 2
 * and OFFLINE from 3 on.
 */
package com.lanrilor.iiot.apps.clustermanager.common;

public class ServiceInfo {
    public static final String STATUS_ONLINE = "ONLINE";
    public static final String STATUS_OFFLINE = "OFFLINE";
    public static final String STATUS_ABNORMAL = "ABNORMAL";
    public static final String STATUS_TRANSFERING = "TRANSFERING";

    public String serviceName;
    public String mqttAddress;
    public String endpoint;
    public String status;

    private Integer requestFailCount;

    /**
     * Setting the count leaves status unchanged, so resetting it to 0 does not bring an OFFLINE
     * service back.
     */
    public void setRequestFailCount(Integer requestFailCount) {
        this.requestFailCount = requestFailCount;
    }

    public Integer getRequestFailCount() {
        return requestFailCount;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void increaseRequestFailCount() {
        // A null count is treated as zero, so the first failure gives count 1 and ABNORMAL.
        if (null == this.requestFailCount) {
            this.requestFailCount = 0;
        }
        this.requestFailCount++;
        if (this.requestFailCount >= 3) {
            this.status = ServiceInfo.STATUS_OFFLINE;
        } else {
            this.status = ServiceInfo.STATUS_ABNORMAL;
        }
    }
}
