/*
 * Carries one device dispatch decision as plain public fields: origin and destination services and
 * endpoints, device IDs, transfer queues, a dispatch type and a queue threshold.
 */
package com.lanrilor.iiot.apps.clustermanager.common;

import java.util.List;

public class DeviceDispatchInfo {
    public static final String DISPATCH_NONE = "none";
    public static final String DISPATCH_TRANSFER = "transfer";

    public String originServiceName;
    public String destServiceName;
    public String originEndpoint;
    public String destEndpoint;
    public List<String> deviceIdList;
    public List<String> transferQueueList;
    public String dispatchType;
    public Integer transferQueueThreshold;
}
