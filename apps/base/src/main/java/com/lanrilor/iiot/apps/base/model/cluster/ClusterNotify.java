/*
 * Keeps this replica's entry in a shared Redis cluster-service hash and reacts to cluster events
 * published through the redis_utils model. init fills replicaName, endpoint and mqttAddress,
 * writes the ONLINE entry, subscribes to device dispatch and announces ONLINE; the other methods
 * read those fields, so init must run first. A dispatch message naming this replica as origin or
 * destination starts the iiot_cluster_queues_data_transfer model in transmit or receive mode and
 * subscribes, at most once per init, to transfer status events, which are forwarded unless this
 * replica published them. stop announces OFFLINE and marks the hash entry OFFLINE.
 */
package com.lanrilor.iiot.apps.base.model.cluster;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.iiot.apps.base.common.cluster.ServiceInfo;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 集群通知
 * <p>
 * 1.服务信息记录与管理
 * <p>
 * 2.服务状态事件通知
 * <p>
 * 3.数据迁移状态事件
 * <p>
 * 4.设备调度
 * <p>
 * 5.服务信息检查
 * <p>
 */
@Model(name = "iiot_cluster_notify", type = Model.ModelType.Data, displayName = "集群通知", displayFormat = "{name}")
public class ClusterNotify extends BaseModel<ClusterNotify> {

    private static final Logger logger = LoggerFactory.getLogger(ClusterNotify.class);

    /**
     * Mode passed to the transfer model's init when this replica is the dispatch origin;
     * CLIENT_RECEIVE is the destination counterpart.
     */
    public final static String CLIENT_TRANSMIT = "transmit";

    public final static String CLIENT_RECEIVE = "receive";

    /**
     * A dispatchType equal to this makes deviceDispatchEventCallback return without acting.
     */
    private static final String DISPATCH_NONE = "none";

    private static final String DISPATCH_TRANSFER = "transfer";

    /**
     * replicaName, endpoint and mqttAddress are set by init and copied into every ServiceInfo
     * written to the hash; checkServiceInfo compares the stored entry against them.
     */
    private String replicaName;

    private String endpoint;

    private String mqttAddress;

    /**
     * Guards subDataTransferStatusEvent so repeated dispatches subscribe to the status channel
     * only once; init resets it.
     */
    private boolean isSubTransferStatusEvent = false;


    public boolean init(RecordSet rs) {
        try {
            logger.info("iiot_cluster_notify-->初始化");
            replicaName = BaseConstants.CURRENT_REPLICA_NAME;
            endpoint = BaseConstants.CURRENT_ENDPOINT;
            endpoint = endpoint + ":" + getPort();
            mqttAddress = "127.0.0.1:1883";
            // 注册服务信息
            addServiceInfo(rs);
            // 设备调度事件订阅
            subDeviceDispatchEvent(rs);
            isSubTransferStatusEvent = false;
            // 发布服务状态通知事件
            pubServiceStatusEvent(rs, "ONLINE");
            logger.info("iiot_cluster_notify-->初始化完成");
            return true;
        } catch (Exception e) {
            // Any failure is logged and reported as false instead of being thrown, so the caller
            // must check the result.
            logger.error("iiot_cluster_notify-->初始化失败", e);
            return false;
        }
    }

    /**
     * Publishes OFFLINE before overwriting the hash entry; the entry is kept with status OFFLINE,
     * not removed.
     */
    public void stop(RecordSet rs) {
        // 发布服务状态通知事件
        pubServiceStatusEvent(rs, "OFFLINE");
        stopServiceInfo(rs);
    }

    /**
     * 获取服务端口
     */
    private String getPort() {
        try {
            String port = ConfigUtils.get("server.port");
            logger.info("iiot_cluster_notify-->当前server.port：{}", port);
            return port;
        } catch (Exception e) {
            logger.error("iiot_cluster_notify-->当前server.port获取失败", e);
        }
        return null;
    }

    /**
     * Returns a one-element list holding the local host's IP address, or null if resolution fails;
     * serviceName is used only in the error log.
     */
    private List<String> getLocalHostByInetAddress(String serviceName) {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            String ip = localHost.getHostAddress();
            return Arrays.asList(ip);
        } catch (Exception e) {
            logger.error("iiot_cluster_notify-->本地InetAddress,endpoint获取失败 {}", serviceName, e);
        }
        return null;
    }

    /**
     * 发布服务状态事件
     */
    public void pubServiceStatusEvent(RecordSet rs, String status) {
        // The published ServiceInfo carries only serviceName and status; endpoint and mqttAddress
        // stay unset.
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.serviceName = replicaName;
        serviceInfo.status = status;
        logger.info("iiot_cluster_notify-->发布服务状态通知事件 {}", JSONObject.toJSONString(serviceInfo));
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // 发布服务信息变更通知
        redisUtils.call("publish", rs, "iiotChannel:ClusterServiceStatus", JSONObject.toJSONString(serviceInfo));
    }

    /**
     * 数据传输状态事件
     */
    public void pubDataTransferStatusEvent(RecordSet rs, Map<String, Object> statusInfo) {
        // Writes pubServiceName into the caller's map, so the map must be mutable;
        // dataTransferStatusEventCallback uses this field to drop the replica's own events.
        statusInfo.put("pubServiceName", replicaName);
        logger.info("iiot_cluster_notify-->发布数据迁移状态事件 {}", JSONObject.toJSONString(statusInfo));
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        redisUtils.call("publish", rs, "iiotChannel:dataTransferStatus", JSONObject.toJSONString(statusInfo));
    }

    public void subDataTransferStatusEvent(RecordSet rs) {
        logger.info("iiot_cluster_notify-->订阅数据迁移状态事件 {}", "iiotChannel:dataTransferStatus");
        if (isSubTransferStatusEvent) {
            logger.info("iiot_cluster_notify-->数据迁移状态事件已订阅 {}", "iiotChannel:dataTransferStatus");
            return;
        }
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // Subscribes asynchronously; messages on the channel are delivered to this model's
        // dataTransferStatusEventCallback by model and method name.
        redisUtils.callAsync("subscribe", rs, Collections.singletonList("iiotChannel:dataTransferStatus"), "iiot_cluster_notify", "dataTransferStatusEventCallback");
        this.isSubTransferStatusEvent = true;
    }

    /**
     * 设备调度事件
     */
    public void subDeviceDispatchEvent(RecordSet rs) {
        logger.info("iiot_cluster_notify-->订阅设备调度 {}", "iiotChannel:deviceDispatch");
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        // Delivers deviceDispatch messages to deviceDispatchEventCallback.
        redisUtils.callAsync("subscribe", rs, Collections.singletonList("iiotChannel:deviceDispatch"), "iiot_cluster_notify", "deviceDispatchEventCallback");
    }

    /**
     * Rewrites this replica's hash entry when it is missing, not ONLINE, or its endpoint or
     * mqttAddress differ from the current fields; e.g. an entry left OFFLINE by stopServiceInfo is
     * restored to ONLINE.
     */
    public void checkServiceInfo(RecordSet rs) {
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        String info = (String) redisUtils.call("hget", rs, "iiot:cluster:service:map", replicaName);
        if (StringUtils.isNotEmpty(info)) {
            ServiceInfo serviceInfo = JSONObject.parseObject(info, ServiceInfo.class);
            if (!Objects.equals("ONLINE", serviceInfo.status) ||
                    !Objects.equals(endpoint, serviceInfo.endpoint) ||
                    !Objects.equals(mqttAddress, serviceInfo.mqttAddress)) {
                logger.info("iiot_cluster_notify-->服务信息不一致，重新添加[{}]", info);
                addServiceInfo(rs);
            }
        } else {
            logger.info("iiot_cluster_notify-->服务信息不存在，重新添加");
            addServiceInfo(rs);
        }
    }

    /**
     * hset overwrites the field keyed by replicaName, so repeated calls leave one entry;
     * stopServiceInfo writes the same fields with status OFFLINE.
     */
    public void addServiceInfo(RecordSet rs) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.serviceName = replicaName;
        serviceInfo.mqttAddress = mqttAddress;
        serviceInfo.endpoint = endpoint;
        serviceInfo.status = "ONLINE";
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        redisUtils.call("hset", rs, "iiot:cluster:service:map", replicaName, JSONObject.toJSONString(serviceInfo));
    }

    public void stopServiceInfo(RecordSet rs) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.serviceName = replicaName;
        serviceInfo.mqttAddress = mqttAddress;
        serviceInfo.endpoint = endpoint;
        serviceInfo.status = "OFFLINE";
        RecordSet redisUtils = rs.getMeta().get("redis_utils");
        redisUtils.call("hset", rs, "iiot:cluster:service:map", replicaName, JSONObject.toJSONString(serviceInfo));
    }

    /**
     * 设备调度事件回调
     */
    public void deviceDispatchEventCallback(RecordSet rs, String channel, String message) {
        // Ignores empty messages, dispatchType none and empty device lists; otherwise acts only if
        // this replica is the origin or destination, and any parse or cast failure is caught and
        // logged.
        logger.info("iiot_cluster_notify-->设备调度事件回调，channel:{}, message:{}", channel, message);
        if (StringUtils.isEmpty(message)) {
            logger.error("iiot_cluster_notify-->设备调度事件回调，调度信息为空,channel:{}", channel);
            return;
        }
        try {
            Map<String, Object> msgMap = JSONObject.parseObject(message, Map.class);
            String originService = (String) msgMap.get("originServiceName");
            String originEndpoint = (String) msgMap.get("originEndpoint");
            String destService = (String) msgMap.get("destServiceName");
            String destEndpoint = (String) msgMap.get("destEndpoint");
            List<String> deviceIdList = (List<String>) msgMap.get("deviceIdList");
            String dispatchType = (String) msgMap.get("dispatchType");
            if (DISPATCH_NONE.equals(dispatchType)) {
                logger.info("iiot_cluster_notify-->设备调度事件回调，无操作: {}", message);
                return;
            }
            if (CollectionUtils.isEmpty(deviceIdList)) {
                logger.info("iiot_cluster_notify-->设备调度事件回调，设备ID列表为空: {}", message);
                return;
            }
            // Both may be absent; the origin and destination branches each return when the queue
            // list is empty.
            List<String> transferQueueList = (List<String>) msgMap.get("transferQueueList");
            Integer transferQueueThreshold = (Integer) msgMap.get("transferQueueThreshold");
            // Origin is checked first, so a message naming this replica as both origin and
            // destination runs only the transmit branch.
            if (replicaName.equals(originService)) { // 当前是源服务
                if (StringUtils.isEmpty(destService)) {
                    logger.warn("iiot_cluster_notify-->设备调度事件回调，当前是源服务, 目标服务为空, 不处理此次调度: [{}, {}]", replicaName, message);
                    return;
                }
                if (CollectionUtils.isEmpty(transferQueueList)) {
                    logger.info("iiot_cluster_notify-->设备调度事件回调原服务[{}]，迁移队列为空", replicaName);
                    return;
                }
                // Subscription precedes the transfer init, and repeats are skipped by
                // isSubTransferStatusEvent.
                subDataTransferStatusEvent(rs);
                rs.getMeta().get("iiot_cluster_queues_data_transfer")
                        .call("init", rs, originService, destService, originEndpoint, destEndpoint, deviceIdList, transferQueueList, transferQueueThreshold, CLIENT_TRANSMIT);
                logger.info("iiot_cluster_notify-->设备调度事件，源服务[{}]迁移器init完成：{}", replicaName, message);
            } else if (replicaName.equals(destService)) { // 当前是目标服务
                if (StringUtils.isEmpty(originService)) {
                    logger.warn("iiot_cluster_notify-->设备调度事件回调，当前是目标服务, 源服务为空, 不处理此次调度: [{}, {}]", replicaName, message);
                    return;
                }
                if (CollectionUtils.isEmpty(transferQueueList)) {
                    logger.info("iiot_cluster_notify-->设备调度事件回调原服务[{}]，迁移队列为空", replicaName);
                    return;
                }
                // Same sequence as the origin branch but in receive mode; a replica that is
                // neither origin nor destination does nothing.
                subDataTransferStatusEvent(rs);
                rs.getMeta().get("iiot_cluster_queues_data_transfer")
                        .call("init", rs, originService, destService, originEndpoint, destEndpoint, deviceIdList, transferQueueList, transferQueueThreshold, CLIENT_RECEIVE);
                logger.info("iiot_cluster_notify-->设备调度事件，目标服务[{}]迁移器init完成：{}", replicaName, message);
            }
        } catch (Exception e) {
            logger.error("iiot_cluster_notify-->设备调度事件回调解析异常:{}", message, e);
        }
    }

    /**
     * Skips events whose pubServiceName is this replica; a message without pubServiceName throws
     * on equals and lands in the catch.
     */
    public void dataTransferStatusEventCallback(RecordSet rs, String channel, String message) {
        logger.info("iiot_cluster_notify-->数据迁移状态事件回调，channel:{}, message:{}", channel, message);
        try {
            Map<String, Object> statusInfo = JSONObject.parseObject(message, Map.class);
            String pubServiceName = (String) statusInfo.get("pubServiceName");
            if (pubServiceName.equals(replicaName)) { // 自己发布的不处理
                return;
            }
            // Hands the parsed map to the transfer model's updateStatus asynchronously.
            rs.getMeta().get("iiot_cluster_queues_data_transfer").callAsync("updateStatus", rs, statusInfo);
        } catch (Exception e) {
            logger.error("iiot_cluster_notify-->数据迁移状态事件回调解析异常:{}", message, e);
        }
    }
}
