/*
 * Manages moving devices between service replicas. Three service methods back this work:
 * checkIsDispatch and getServicesInfoForDispatch read transfer state from iiot_monitor_proxy and
 * service data from RS_METRICS_MANAGER, and deviceDispatch builds a DeviceDispatchInfo. That info
 * is sent to iiot_device_schedule, and only a successful schedule is published as JSON on the
 * iiotChannel:deviceDispatch channel. After subServiceStatusEvent registers
 * serviceStatusEventCallback, status messages on iiotChannel:ClusterServiceStatus update the
 * status in iiot_metrics_manager and then refresh its load metrics.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.DeviceDispatchInfo;
import com.lanrilor.iiot.apps.clustermanager.common.LoadMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_cluster_manager_notify", type = Model.ModelType.Data, displayName = "集群通知", displayFormat = "{name}")
public class ClusterNotify extends BaseModel<ClusterNotify> {
    /**
     * Logger for debugging
     */
    private static final Logger logger = LoggerFactory.getLogger(ClusterNotify.class);

    // 有需要进行转移的队列
    private static final Set<String> ENABLE_TRANSFER_QUEUE_TYPE = new HashSet<String>(){{
        // Only queue metric keys in this set are checked on the origin service during a transfer,
        // so only they can appear in transferQueueList; it is built with double-brace
        // initialisation and only read afterwards.
        add(MonitorMetricsEnums.ServiceMetrics.HISTORICAL_CONDITION_QUEUE.getKey());
        add(MonitorMetricsEnums.ServiceMetrics.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey());
    }};


    public void subServiceStatusEvent(RecordSet rs){
        logger.info("iiot_cluster_manager_notify-->订阅服务状态通知事件 {}", "iiotChannel:ClusterServiceStatus");
        // The callback is located by model name and method name, so renaming
        // serviceStatusEventCallback or changing its parameters breaks delivery of status
        // messages.
        ClusterConstant.Rs.RS_REDIS.callAsync("subscribe",
                rs,
                Collections.singletonList("iiotChannel:ClusterServiceStatus"),
                "iiot_cluster_manager_notify",
                "serviceStatusEventCallback");
    }

    public Map<String, ServiceInfo> getServicesInfo(RecordSet rs){
        // The cast is unchecked and rs is not passed on; getServicesInfoForDispatch iterates the
        // returned map directly, so a null return makes it throw.
        return (Map<String, ServiceInfo>) ClusterConstant.Rs.RS_METRICS_MANAGER.call(
                "getServiceInfo"
        );
    }

    public Map<String, LoadMetrics> getServicesMetrics(RecordSet rs){
        return (Map<String, LoadMetrics>) ClusterConstant.Rs.RS_METRICS_MANAGER.call(
                "getServiceLoadMetrics"
        );
    }

    public boolean pubDeviceDispatchEvent(RecordSet rs, DeviceDispatchInfo deviceDispatchInfo){
        // Serialised before the remote call, so the published payload is exactly the info that was
        // scheduled.
        String data = JSONObject.toJSONString(deviceDispatchInfo);
        logger.info("iiot_cluster_manager_notify-->发布设备调度事件 {}, {}", "iiotChannel:deviceDispatch", data);
        // Scheduling runs before publishing, so a rejected or failed schedule throws AppException
        // and nothing is announced on the channel.
        Map<String, Object> result = (Map<String, Object>)rs.getMeta().get(
                "iiot_device_schedule"
        ).call(
                "scheduleReplica",
                deviceDispatchInfo.deviceIdList, deviceDispatchInfo.destServiceName
        );
        if(MapUtils.isEmpty(result)){
            logger.error("iiot_cluster_manager_notify-->调度设备失败,远程调用iiot_device_schedule结果为空:[{}]", JSONObject.toJSONString(deviceDispatchInfo));
            throw new AppException("调度设备失败");
        }
        Boolean success = (Boolean)result.get("success");
        if(!success){
            logger.info("iiot_cluster_manager_notify-->调度设备[{}]失败,远程调用iiot_device_schedule结果:[{}]",
                    JSONObject.toJSONString(deviceDispatchInfo),
                    JSONObject.toJSONString(result));
            String msg = (String)result.get("msg");
            // With msg "busy" the exception text becomes the prefix plus ":busy"; an empty or null
            // msg leaves the bare prefix.
            throw new AppException("调度设备失败" + (StringUtils.isEmpty(msg) ? "" : (":" + msg)));
        }

        ClusterConstant.Rs.RS_REDIS.call(
                "publish",
                rs,
                        "iiotChannel:deviceDispatch",
                        data
        );
        // Reaching this point means both steps ran, so the method returns true and reports
        // failures only through exceptions.
        return true;
    }

    @MethodService(name = "checkIsDispatch",
            description = "检查是否可以调度")
    public Boolean checkIsDispatch(RecordSet rs, Map<String, Object> info){
        String originServiceName = (String)info.get("originServiceName");
        String destServiceName = (String)info.get("destServiceName");
        Boolean result = (Boolean) rs.getMeta().get("iiot_monitor_proxy").call("hasTransferIng",
                rs,
                originServiceName,
                destServiceName);

        logger.info("iiot_cluster_manager_notify-->检查是否可以调度，源服务[{}], 目标服务[{}]：{}", originServiceName, destServiceName, result);
        // The remote flag is inverted, so true means neither service has a transfer running; a
        // true hasTransferIng yields false here.
        return !result;
    }

    @MethodService(name = "getServicesInfoForDispatch",
            description = "设备调度服务信息获取")
    public Map<String, ServiceInfo> getServicesInfoForDispatch(RecordSet rs){
        logger.info("iiot_cluster_manager_notify-->设备调度服务信息获取");
        // A new map is filled, so services skipped below are simply absent from the answer rather
        // than flagged.
        Map<String, ServiceInfo> result = new HashMap<>();
        Map<String, ServiceInfo> servicesInfos =getServicesInfo(rs);
        for (Map.Entry<String, ServiceInfo> entry : servicesInfos.entrySet()) {
            String serviceName = entry.getKey();
            ServiceInfo serviceInfo = entry.getValue();
            // OFFLINE and ABNORMAL services are never offered as dispatch candidates.
            if("OFFLINE".equals(serviceInfo.status) || "ABNORMAL".equals(serviceInfo.status)){
                logger.info("iiot_cluster_manager_notify-->getServicesInfoForDispatch，服务状态为[{}]，服务名：[{}]", serviceInfo.status, serviceName);
                continue;
            }
            try {
                Boolean checkResult = (Boolean) rs.getMeta().get("iiot_monitor_proxy").call("checkIsTransferIngForServiceName",
                        rs,
                        serviceName);
                // The status field of the ServiceInfo taken from getServicesInfo is overwritten in
                // place, so callers see TRANSFERING instead of the reported status.
                if (checkResult) {
                    serviceInfo.status = "TRANSFERING";
                }
                result.put(serviceName, serviceInfo);
            }
            catch (Exception e){
                logger.error("iiot_cluster_manager_notify-->设备调度服务信息获取异常[{}]", serviceName, e);
            }
        }
        return result;
    }

    @MethodService(name = "deviceDispatch",
            description = "设备调度")
    public boolean deviceDispatch(RecordSet rs, Map<String, Object> info){
        DeviceDispatchInfo deviceDispatchInfo = new DeviceDispatchInfo();
        deviceDispatchInfo.originServiceName = (String)info.get("originServiceName");
        deviceDispatchInfo.destServiceName = (String)info.get("destServiceName");
        deviceDispatchInfo.deviceIdList = (List<String>)info.get("deviceIdList");
        deviceDispatchInfo.dispatchType = (String)info.get("dispatchType");

        // The destination is the one field required for every dispatch type; the origin may be
        // empty.
        if(StringUtils.isEmpty(deviceDispatchInfo.destServiceName)){
            logger.error("iiot_cluster_manager_notify-->设备调度失败，目标服务为空:[{}]", JSONObject.toJSONString(info));
            throw new AppException("设备调度失败，目标服务为空");
        }

        Map<String, ServiceInfo> servicesInfo = getServicesInfo(rs);
        // An empty origin name skips the lookup, so both originServiceInfo and originEndpoint end
        // up null.
        ServiceInfo originServiceInfo = StringUtils.isEmpty(deviceDispatchInfo.originServiceName) ? null : servicesInfo.get(deviceDispatchInfo.originServiceName);
        ServiceInfo destServiceInfo = servicesInfo.get(deviceDispatchInfo.destServiceName);

        deviceDispatchInfo.originEndpoint = null == originServiceInfo ? null : originServiceInfo.endpoint;
        // An unknown service leaves its endpoint null; only the transfer branch rejects that.
        deviceDispatchInfo.destEndpoint = null == destServiceInfo ? null : destServiceInfo.endpoint;


        // Every other dispatchType goes straight to scheduling with whatever endpoints were found.
        if("transfer".equals(deviceDispatchInfo.dispatchType)){
            if(null == originServiceInfo || null == destServiceInfo) {
                logger.error("iiot_cluster_manager_notify-->设备调度失败，源服务或目标服务信息未找到:[{},{}]", deviceDispatchInfo.originServiceName, deviceDispatchInfo.destServiceName);
                throw new AppException("调度业务数据，源副本和目标副本信息不能为空");
            }
            //源服务或目标服务是否有传输任务
            Boolean hasTransfering = (Boolean) rs.getMeta().get("iiot_monitor_proxy").call("hasTransferIng",
                    rs,
                    deviceDispatchInfo.originServiceName,
                    deviceDispatchInfo.destServiceName);
            if (hasTransfering) {
                logger.error("iiot_cluster_manager_notify-->设备调度失败，源服务[{}]或目标服务[{}]有数据迁移任务在进行", deviceDispatchInfo.originServiceName, deviceDispatchInfo.destServiceName);
                throw new AppException(String.format("源服务[%s]或目标服务[%s]有数据调度任务在进行", deviceDispatchInfo.originServiceName, deviceDispatchInfo.destServiceName));
            }

            Map<String, Object> originServiceMetrics = (Map<String, Object>) rs.getMeta().get("iiot_monitor_proxy").call("getLastServiceMonitorByService",
                    rs,
                    deviceDispatchInfo.originServiceName);
            if(MapUtils.isEmpty(originServiceMetrics)){
                logger.error("iiot_cluster_manager_notify-->设备调度失败，源服务指标信息未找到:[{}]", deviceDispatchInfo.originServiceName);
                throw new AppException(String.format("源服务[%s]指标信息未找到", deviceDispatchInfo.originServiceName));
            }

            Map<String, Integer> transferQueueTypeMap = new HashMap<>();
            for(String queueType : ENABLE_TRANSFER_QUEUE_TYPE){
                // A queue key missing from the origin metrics is logged and skipped rather than
                // treated as size zero.
                Integer size = (Integer) originServiceMetrics.get(queueType);
                if(null == size){
                    logger.warn("iiot_cluster_manager_notify-->设备调度，源服务队列指标信息未找到:[{}]", queueType);
                    continue;
                }
                logger.info("iiot_cluster_manager_notify-->设备调度事件，源服务检查队列大小：[{}, {}]", queueType, size);
                // The comparison is inclusive: a queue whose size equals TRANSFER_QUEUE_THRESHOLD
                // is marked for transfer, while one just below it is not.
                if(size >= ClusterConstant.TRANSFER_QUEUE_THRESHOLD){
                    logger.info("iiot_cluster_manager_notify-->设备调度事件, 队列大小超过阈值：[{}, {}]", queueType, size);
                    transferQueueTypeMap.put(queueType, size);
                }
            }
            // When no queue qualifies, transferQueueList and transferQueueThreshold are not set
            // here, and the dispatch is still published.
            if(transferQueueTypeMap.isEmpty()) {
                logger.info("iiot_cluster_manager_notify-->设备调度事件，源服务没有队列需要迁移, {}", deviceDispatchInfo.originServiceName);
            }
            else{
                logger.info("iiot_cluster_manager_notify-->设备调度事件，源服务需要迁移队列, [{}, {}]", deviceDispatchInfo.originServiceName, JSONObject.toJSONString(transferQueueTypeMap));
                // The list order follows HashMap iteration over the keys, so it is not guaranteed
                // to be stable.
                deviceDispatchInfo.transferQueueList = new ArrayList<>(transferQueueTypeMap.keySet());
                deviceDispatchInfo.transferQueueThreshold = ClusterConstant.TRANSFER_QUEUE_THRESHOLD;
            }
        }

        return pubDeviceDispatchEvent(rs, deviceDispatchInfo);
    }

    public void serviceStatusEventCallback(RecordSet rs, String channel, String message){
        logger.info("服务状态通知事件回调，channel:{}, message:{}", channel, message);
        // The message must be ServiceInfo JSON carrying serviceName and status, because those two
        // fields are forwarded unchanged.
        ServiceInfo serviceInfo = JSONObject.parseObject(message, ServiceInfo.class);
            rs.getMeta().get("iiot_metrics_manager").call("updateServiceStatus",
                    rs,
                    serviceInfo.serviceName,
                    serviceInfo.status);

        //刷新服务负载指标
        rs.getMeta().get("iiot_metrics_manager").call("refreshServiceLoadMetrics", rs);
    }
}
