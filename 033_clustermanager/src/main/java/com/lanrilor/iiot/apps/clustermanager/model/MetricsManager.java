/*
 * Keeps a cache of cluster services and their load metrics that is shared by the whole process. It
 * is filled from a monitor proxy, and it mirrors each service's latest monitor values and status
 * into iiot_cluster_monitor records and into the Redis hash "iiot:cluster:service:map", keyed by
 * service name. refreshServiceInfo replaces serviceInfoMap with the proxy's service list.
 * refreshServiceLoadMetrics then fetches each service's metrics, converts them to LoadMetrics and
 * marks services ONLINE or OFFLINE, counting misses until a service is removed.
 * refreshServiceLoadMetrics needs serviceInfoMap filled first, which
 * refreshServiceInfoAndLoadMetrics does in that order.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.LoadMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.ContainerMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.MetricsType;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.ServiceMetrics;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A data model whose records display by name; every method here works on the two static maps
 * below, so all instances see the same cache.
 */
@Model(name = "iiot_metrics_manager",
        type = Model.ModelType.Data,
        displayName = "服务负载评分",
        displayFormat = "{name}")
public class MetricsManager extends BaseModel<MetricsManager> {

    private static final Logger logger = LoggerFactory.getLogger(MetricsManager.class);

    /**
     * 服务负载评分信息
     * key: serviceName
     * value: metrics
     */
    private final static Map<String, LoadMetrics> serviceLoadMetrics = new HashMap<>();

    /**
     * Service name to ServiceInfo; refreshServiceInfo replaces it only when the proxy returns a
     * non-empty map, so an empty or failed fetch keeps the previous entries.
     */
    private final static Map<String, ServiceInfo> serviceInfoMap = new HashMap<>();

    //获取连续超过可用允许次数
    public static final Integer SERVICE_MAX_FAIL_COUNT = 180;

    /**
     * Returns the live static map, so callers see later refreshes and removals rather than a
     * snapshot.
     */
    public Map<String, LoadMetrics> getServiceLoadMetrics() {
        return serviceLoadMetrics;
    }

    public Map<String, ServiceInfo> getServiceInfo() {
        return serviceInfoMap;
    }

    /**
     * Writes a status to three places: the monitor record (only if one exists), the cached
     * ServiceInfo and the Redis hash.
     */
    public void updateServiceStatus(RecordSet rs, String serviceName, String status) {
        // Refreshing replaces the ServiceInfo objects in serviceInfoMap, so objects a caller
        // fetched earlier are no longer the cached ones; this is why callers loop over a copy of
        // the map.
        refreshServiceInfo(rs);
        if (!serviceInfoMap.containsKey(serviceName)) {
            logger.info("服务不存在，无法更新状态，服务名{}", serviceName);
            return;
        }
        // Only an existing record is updated; no record is created here, so a service without a
        // row gets its status only in the cache and Redis.
        updateModelDataByServiceName(rs,serviceName, new HashMap<String, Object>() {
            {
                put("status", status);
            }
        });
        ServiceInfo serviceInfo = serviceInfoMap.get(serviceName);
        serviceInfo.status = status;
        // hset overwrites the whole field with the serialized ServiceInfo, so the fail count and
        // other fields are written along with the status.
        ClusterConstant.Rs.RS_REDIS.call("hset",
                rs,
                "iiot:cluster:service:map",
                serviceName,
                JSONObject.toJSONString(serviceInfo));
    }

    /**
     * Counts one miss on the freshly refreshed ServiceInfo; once the count reaches the limit, the
     * service's record and Redis field are removed instead of updated.
     */
    public void increaseServiceFailCount(RecordSet rs, String serviceName) {
        refreshServiceInfo(rs);
        if (!serviceInfoMap.containsKey(serviceName)) {
            logger.info("服务不存在，无法更新状态，服务名{}", serviceName);
            return;
        }
        ServiceInfo serviceInfo = serviceInfoMap.get(serviceName);
        serviceInfo.increaseRequestFailCount();
        // With a limit of 180, a count that reaches 179 is still saved, and the call that brings
        // it to 180 removes the service.
        if (serviceInfo.getRequestFailCount() >= SERVICE_MAX_FAIL_COUNT) {
            // Removal touches only the record and Redis; serviceInfoMap keeps the entry until the
            // next refresh replaces it, and the caller drops its serviceLoadMetrics entry.
            deleteModelDataByServiceName(rs,Collections.singletonList(serviceName));
            ClusterConstant.Rs.RS_REDIS.call("hdel",
                    rs,
                    "iiot:cluster:service:map",
                    Collections.singletonList(serviceName));
            logger.info("服务失败次数超过最大值[{}]，删除服务信息，服务{}", SERVICE_MAX_FAIL_COUNT, JSONObject.toJSONString(serviceInfo));
            return;
        }
        // Below the limit the unchanged status is rewritten, and the Redis write below stores the
        // new count.
        updateModelDataByServiceName(rs,serviceName, new HashMap<String, Object>() {
            {
                put("status", serviceInfo.status);
            }
        });
        ClusterConstant.Rs.RS_REDIS.call("hset",
                rs,
                "iiot:cluster:service:map",
                serviceName,
                JSONObject.toJSONString(serviceInfo));
        logger.info("服务指标未获取到，增加服务失败次数，服务{}",JSONObject.toJSONString(serviceInfo));
    }

    /**
     * 刷新集群服务信息
     */
    @MethodService(name = "refreshServiceInfo", description = "刷新集群服务信息")
    public void refreshServiceInfo(RecordSet rs) {
        // The proxy result is cast without checking, so a different map shape fails later, where
        // its values are read as ServiceInfo.
        Map<String, ServiceInfo> serviceMap =
                (Map<String, ServiceInfo>) ClusterConstant.Rs.RS_MONITOR_PROXY.call("getClusterServiceInfo", rs);
        // clear and putAll change the existing map in place, so references returned by
        // getServiceInfo stay valid after a refresh.
        if (MapUtils.isNotEmpty(serviceMap)) {
            serviceInfoMap.clear();
            serviceInfoMap.putAll(serviceMap);
        }
    }

    /**
     * 刷新集群服务负载指标信息
     */
    @MethodService(name = "refreshServiceLoadMetrics", description = "刷新集群服务负载指标信息")
    public void refreshServiceLoadMetrics(RecordSet rs) {
        // Nothing has loaded services yet, so there is nothing to score; call refreshServiceInfo
        // first.
        if (MapUtils.isEmpty(serviceInfoMap)) {
            logger.info("serviceInfoMap为空，不刷新负载指标");
            return;
        }

        // Besides returning metrics, this call creates or updates the view record of every service
        // whose metrics were fetched.
        Map<String, LoadMetrics> serviceMetricsForLoadScore = getServiceMetricsForLoadScore(rs);
        // No service produced usable metrics, so every score is dropped and every known service is
        // set OFFLINE.
        if (MapUtils.isEmpty(serviceMetricsForLoadScore)) {
            logger.info("没有获取到指标，清空serviceLoadMetrics缓存, 当前集群信息{}", JSONObject.toJSONString(serviceInfoMap));
            serviceLoadMetrics.clear();

            // 遍历副本，状态更新会刷新serviceInfoMap
            for (Map.Entry<String, ServiceInfo> entry : new HashMap<>(serviceInfoMap).entrySet()) {
                String serviceName = entry.getKey();
                updateServiceStatus(rs, serviceName, "OFFLINE");
            }
            logger.info("没有获取到指标，修改所有服务为离线状态{}",JSONObject.toJSONString(serviceInfoMap));
            return;
        }

        // 遍历副本，状态更新会刷新serviceInfoMap
        for (Map.Entry<String, ServiceInfo> entry : new HashMap<>(serviceInfoMap).entrySet()) {
            String serviceName = entry.getKey();
            LoadMetrics loadMetrics = serviceMetricsForLoadScore.get(serviceName);
            // A service that was skipped as OFFLINE, returned no metrics or failed conversion has
            // no entry here.
            if (ObjectUtils.isEmpty(loadMetrics)) {
                increaseServiceFailCount(rs, serviceName);
                serviceLoadMetrics.remove(serviceName);
                continue;
            }
            // The status comes from the copy taken before the loop, not from the map that
            // updateServiceStatus just refreshed.
            ServiceInfo serviceInfo = entry.getValue();
            if (!"ONLINE".equals(serviceInfo.status)) {
                //服务重新上线后，更新服务状态为上线，放入负载评分计算中
                logger.info("服务重新上线，更新服务状态为上线，服务{}",serviceName);
                updateServiceStatus(rs, serviceName, "ONLINE");
            }
            // Makes the stored score's name match the key it is stored under.
            loadMetrics.serviceName=serviceName;
            serviceLoadMetrics.put(serviceName, loadMetrics);
        }
    }

    /**
     * 刷新集群服务信息及负载指标信息
     */
    @MethodService(name = "refreshServiceInfoAndLoadMetrics", description = "刷新集群服务信息及负载指标信息")
    public void refreshServiceInfoAndLoadMetrics(RecordSet rs) {
        refreshServiceInfo(rs);
        refreshServiceLoadMetrics(rs);
    }

    /**
     * 获取服务endpoint，当前固定返回null
     */
    @MethodService(name = "getServiceEndpoint", description = "获取服务endpoint")
    public List<String> getServiceEndpoint(RecordSet rs, String serviceName) {
        // Always returns null, so callers must handle a null list.
        return null;
    }

    /**
     * description 获取服务指标
     *
     * @return: 服务名到负载指标的映射
     */
    public Map<String, LoadMetrics> getServiceMetricsForLoadScore(RecordSet rs) {
        // The returned map holds only services whose metrics converted and passed checkMetrics.
        HashMap<String, LoadMetrics> result = new HashMap<>();

        //获取当前集群中服务的服务名
        for (Map.Entry<String, ServiceInfo> entry : serviceInfoMap.entrySet()) {
            String serviceName = entry.getKey();
            ServiceInfo serviceInfo = entry.getValue();
            // OFFLINE services are not queried, so they get no score and no view update on this
            // pass.
            if ("OFFLINE".equals(serviceInfo.status)) {
                //离线状态的服务跳过
                logger.info("服务已下线，不获取指标，服务{}",serviceName);
                continue;
            }
            // 获取服务指标
            Map<String, Map<String, Object>> metrics = (Map<String, Map<String, Object>>) ClusterConstant.Rs.RS_MONITOR_PROXY.call("getLastMonitorByService", serviceName, true);
            // An empty result skips both scoring and the view record for this service.
            if (MapUtils.isEmpty(metrics)) {
                continue;
            }
            logger.debug("服务指标{}", JSONObject.toJSONString(metrics));

            // 将服务指标转换为服务负载评分指标
            LoadMetrics loadMetrics = metricsToLoadMetrics(serviceName, metrics);
            if (null != loadMetrics) {
                result.put(serviceName, loadMetrics);
            }

            // The view record is written even when conversion returned null, and it is always
            // marked ONLINE.
            buildModelForView(rs, serviceName, metrics);
        }
        return result;
    }

    /**
     * 将服务指标转换为负载评分模块指标
     *
     * @return: 负载指标，指标缺失或转换失败时为null
     */
    private LoadMetrics metricsToLoadMetrics(String serviceName, Map<String, Map<String, Object>> metrics) {
        // 转换为负载指标类
        Map<String, Object> containerMetrics = metrics.get(MetricsType.CONTAINER.getKey());
        Map<String, Object> machineMetrics = metrics.get(MetricsType.MACHINE.getKey());
        Map<String, Object> serviceMetrics = metrics.get(MetricsType.SERVICE.getKey());
        // Container and service groups are required for scoring; the machine group may be missing.
        if (MapUtils.isEmpty(containerMetrics)) {
            logger.warn("container指标未获取到，服务{}", serviceName);
            return null;
        }
        if (MapUtils.isEmpty(serviceMetrics)) {
            logger.warn("service指标未获取到，服务{}", serviceName);
            return null;
        }

        // A cast to the wrong type, for example an Integer where Double is expected, throws
        // ClassCastException, which the outer catch turns into a null result.
        try {
            LoadMetrics loadMetrics = new LoadMetrics();
            loadMetrics.serviceName = serviceName;
            loadMetrics.cpuUtilization = (Double) containerMetrics.get(ContainerMetrics.CPU_UTILIZATION.getKey());
            loadMetrics.memoryUtilization = (Double) containerMetrics.get(ContainerMetrics.MEMORY_UTILIZATION.getKey());
            try {
                // A health value of another type falls back to 100; a missing health key gives
                // null without an exception.
                loadMetrics.health = (Integer) containerMetrics.get(ContainerMetrics.HEALTH.getKey());
            } catch (Exception e) {
                loadMetrics.health=100;
            }
            loadMetrics.queueBacklog = (Integer) serviceMetrics.get(ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey());
            loadMetrics.activateConnections = (Integer) serviceMetrics.get(ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey());
            loadMetrics.onlineConnections = (Integer) serviceMetrics.get(ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey());
            loadMetrics.dataThroughput = (Integer) serviceMetrics.get(ServiceMetrics.DATA_THROUGHPUT.getKey());

            // Only metrics that checkMetrics accepts are returned; otherwise the whole raw payload
            // is logged and null is returned.
            boolean checkMetrics = loadMetrics.checkMetrics();
            if (checkMetrics) {
                return loadMetrics;
            }
            logger.warn("服务[{}]指标不完整，服务{}", serviceName, JSONObject.toJSONString(metrics));
            return null;

        } catch (Exception e) {
            logger.error("服务[{}]指标转换失败，{}", serviceName, JSONObject.toJSONString(metrics), e);
            return null;
        }
    }

    private void deleteModelDataByServiceName(RecordSet rs,List<String> serviceNameList) {
        for(String serviceName:serviceNameList){
            // find asks for at most one matching row (limit 1, offset 0, no order), so each call
            // deletes at most one record per name.
            RecordSet configCacheRs = rs.getMeta().get("iiot_cluster_monitor").find(Filter.equal("serviceName", serviceName), 1, 0, "");
            if(configCacheRs.any()){
                configCacheRs.delete();
            }
        }
    }
    private void updateModelDataByServiceName(RecordSet rs,String serviceName, Map<String,Object> data) {
        // As with deletion, at most the first matching row is updated.
        RecordSet configCacheRs = rs.getMeta().get("iiot_cluster_monitor").find(Filter.equal("serviceName", serviceName), 1, 0, "");
        if(configCacheRs.any()){
            configCacheRs.update(data);
        }
    }

    /**
     * Creates or updates the service's record from the raw metric groups, with status set to
     * ONLINE in both cases.
     */
    private void buildModelForView(RecordSet rs,String serviceName, Map<String, Map<String, Object>> data) {
        RecordSet iiotClusterMonitor = rs.getMeta().get("iiot_cluster_monitor");
        Map<String, Object> serviceMonitor = data.get(MetricsType.SERVICE.getKey());
        Map<String, Object> containerMonitor = data.get(MetricsType.CONTAINER.getKey());
        Map<String, Object> machineMonitor = data.get(MetricsType.MACHINE.getKey());
        RecordSet configCacheRs = iiotClusterMonitor.find(Filter.equal("serviceName", serviceName), 1, 0, "");
        if(!configCacheRs.any()){
            iiotClusterMonitor.create(monitorToModelMap(serviceName,"ONLINE",serviceMonitor,containerMonitor,machineMonitor));
        }else {
            configCacheRs.update(monitorToModelMap(serviceName,"ONLINE",serviceMonitor,containerMonitor,machineMonitor));
        }
    }

    /**
     * Builds a flat record map; a key missing from a group becomes "", and a missing group leaves
     * all its fields out with only a warning.
     */
    private Map<String,Object> monitorToModelMap(String serviceName,String status ,Map<String, Object> serviceMonitor
                              ,Map<String, Object> containerMonitor , Map<String, Object> machineMonitor){
        HashMap<String, Object> result = new HashMap<>();
        result.put("serviceName",serviceName);
        result.put("status",status);
        if(MapUtils.isNotEmpty(containerMonitor)){
            result.put("ip",containerMonitor.getOrDefault(ContainerMetrics.IP.getKey(),""));
            result.put("runningTime",containerMonitor.getOrDefault(ContainerMetrics.RUNNING_TIME.getKey(),""));
            result.put("health",containerMonitor.getOrDefault(ContainerMetrics.HEALTH.getKey(),""));
            result.put("totalMemory",containerMonitor.getOrDefault(ContainerMetrics.TOTAL_MEMORY.getKey(),""));
            result.put("cpuCount",containerMonitor.getOrDefault(ContainerMetrics.CPU_COUNT.getKey(),""));
            result.put("systemLoad1m",containerMonitor.getOrDefault(ContainerMetrics.SYSTEM_LOAD_1M.getKey(),""));
            result.put("cpuUtilization",containerMonitor.getOrDefault(ContainerMetrics.CPU_UTILIZATION.getKey(),""));
            result.put("memoryUtilization",containerMonitor.getOrDefault(ContainerMetrics.MEMORY_UTILIZATION.getKey(),""));
            result.put("connections",containerMonitor.getOrDefault(ContainerMetrics.CONNECTIONS.getKey(),""));
            result.put("tcpTw",containerMonitor.getOrDefault(ContainerMetrics.TCP_TW.getKey(),""));
            // Traffic and disk rates go through clearNAValue, so an "N/A" reading is stored as 0.
            result.put("outboundTraffic",clearNAValue(containerMonitor.getOrDefault(ContainerMetrics.OUTBOUND_TRAFFIC.getKey(),"")));
            result.put("inboundTraffic",clearNAValue(containerMonitor.getOrDefault(ContainerMetrics.INBOUND_TRAFFIC.getKey(),"")));
            result.put("diskReadRate",clearNAValue(containerMonitor.getOrDefault(ContainerMetrics.DISK_READ_RATE.getKey(),"")));
            result.put("diskWriteRate",clearNAValue(containerMonitor.getOrDefault(ContainerMetrics.DISK_WRITE_RATE.getKey(),"")));
        }else{
            logger.warn("monitorToModelMap->container指标未获取到，服务{}", serviceName);
        }
        if(MapUtils.isNotEmpty(serviceMonitor)){
            result.put("historicalConditionQueue",serviceMonitor.getOrDefault(ServiceMetrics.HISTORICAL_CONDITION_QUEUE.getKey(),""));
            result.put("realTimeConditionCacheQueue",serviceMonitor.getOrDefault(ServiceMetrics.REAL_TIME_CONDITION_CACHE_QUEUE.getKey(),""));
            result.put("realTimeSubscriptionProcessingQueue",serviceMonitor.getOrDefault(ServiceMetrics.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey(),""));
            result.put("alarmTriggerRecordQueue",serviceMonitor.getOrDefault(ServiceMetrics.ALARM_TRIGGER_RECORD_QUEUE.getKey(),""));
            result.put("alarmReleaseRecordQueue",serviceMonitor.getOrDefault(ServiceMetrics.ALARM_RELEASE_RECORD_QUEUE.getKey(),""));
            result.put("alarmReceiveMessageQueue",serviceMonitor.getOrDefault(ServiceMetrics.ALARM_RECEIVE_MESSAGE_QUEUE.getKey(),""));
            result.put("ruleEngineQueue",serviceMonitor.getOrDefault(ServiceMetrics.RULE_ENGINE_QUEUE.getKey(),""));
            result.put("dataserviceDataReportQueue",serviceMonitor.getOrDefault(ServiceMetrics.DATA_SERVICE_DATA_REPORT_QUEUE.getKey(),""));
            result.put("dataserviceClientSendQueue",serviceMonitor.getOrDefault(ServiceMetrics.DATA_SERVICE_CLIENT_SEND_QUEUE.getKey(),""));
            result.put("totalQueueMessages",serviceMonitor.getOrDefault(ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey(),""));
            result.put("dataThroughput",serviceMonitor.getOrDefault(ServiceMetrics.DATA_THROUGHPUT.getKey(),""));
            result.put("onlineDeviceConnections",serviceMonitor.getOrDefault(ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey(),""));
            result.put("activatedDeviceConnections",serviceMonitor.getOrDefault(ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey(),""));
        }else {
            logger.warn("monitorToModelMap->service指标未获取到，服务{}", serviceName);
        }
        return result;
    }

    @SuppressWarnings("all")
    private Object clearNAValue(Object value){
        // getOrDefault returns null when the key is present with a null value, so that case also
        // becomes "".
        if(value==null){
            return "";
        }
        if(value instanceof  String){
            String strValue=(String)value;
            // Example: "N/A" becomes the Integer 0, while "12.5" or any other value is returned
            // unchanged.
            if("N/A".equals(strValue)){
                return 0 ;
            }
        }
        return value;
    }

}
