/*
 * Keeps the cluster's service list and the current per-service load scores in two static maps
 * shared by every instance, and mirrors each service's state into the iiot_cluster_monitor table
 * and into a hash under iiot:cluster:service:map. refreshServiceInfoAndLoadMetrics drives the
 * cycle. refreshServiceInfo first pulls the service list from the monitor proxy.
 * refreshServiceLoadMetrics then asks the proxy for the monitor data of each service that is not
 * OFFLINE, turns it into LoadMetrics, and writes one view row per service. Services without usable
 * metrics get their failure count raised, and at SERVICE_MAX_FAIL_COUNT their row and hash entry
 * are removed, while status changes go through updateServiceStatus.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.LoadMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 服务负载分管理
 */
@Model(name = "iiot_metrics_manager", type = Model.ModelType.Data, displayName = "服务负载评分", displayFormat = "{name}")
public class MetricsManager extends BaseModel<MetricsManager> {

    private static final Logger logger = LoggerFactory.getLogger(MetricsManager.class);

    /**
     * 服务负载评分
     */
    private static final Map<String, LoadMetrics> serviceLoadMetrics = new ConcurrentHashMap<>();

    /**
     * 服务信息
     */
    private static final Map<String, ServiceInfo> serviceInfoMap = new ConcurrentHashMap<>();

    /**
     * 失败次数上限
     */
    public static final Integer SERVICE_MAX_FAIL_COUNT = 180;

    /**
     * 获取最新的服务负载分
     *
     * @return
     */
    @MethodService(name = "getServiceLoadMetrics", description = "获取服务评分指标", auth = "getServiceLoadMetrics")
    public Map<String, LoadMetrics> getServiceLoadMetrics() {
        // Returns the static ConcurrentHashMap itself rather than a copy. A caller therefore sees
        // later refreshes, and any change the caller makes alters the shared scores.
        return serviceLoadMetrics;
    }

    /**
     * 获取服务信息
     *
     * @return
     */
    public Map<String, ServiceInfo> getServiceInfo() {
        // Also the live shared map. refreshServiceInfo replaces its entries wholesale with clear
        // and putAll, so a ServiceInfo reference held by a caller can stop being the one in the
        // map after the next refresh.
        return serviceInfoMap;
    }

    /**
     * 修改服务状态
     *
     * @param rs
     * @param serviceName
     * @param status
     */
    public void updateServiceStatus(RecordSet rs, String serviceName, String status) {
        // 强制刷新服务信息
        this.refreshServiceInfo(rs);
        // 修改服务状态
        if (!serviceInfoMap.containsKey(serviceName)) {
            // The existence check runs against the list that was just refreshed. A name the proxy
            // no longer reports is logged and ignored, and no table or hash write happens.
            logger.info("服务不存在，无法更新状态，服务名{}", serviceName);
            return;
        }
        // Only the status column of the matching iiot_cluster_monitor row is written. If no row
        // exists yet, that update is skipped silently, but the in-memory entry and the hash below
        // are still changed.
        updateModelDataByServiceName(rs, serviceName, new HashMap<String, Object>() {{
            put("status", status);
        }});
        // 赋值到内存
        ServiceInfo serviceInfo = serviceInfoMap.get(serviceName);
        // The in-memory object is changed before it is serialised, so the JSON written to the hash
        // field carries the new status.
        serviceInfo.status = status;
        // 最新数据保存到Redis
        ClusterConstant.Rs.RS_REDIS.call("hset", rs,
                "iiot:cluster:service:map", serviceName, JSONObject.toJSONString(serviceInfo));
    }

    /**
     * 增加服务失败次数
     *
     * @param rs
     * @param serviceName
     */
    public void increaseServiceFailCount(RecordSet rs, String serviceName) {
        // 强制刷新服务信息
        this.refreshServiceInfo(rs);
        // 修改服务指标失败次数
        if (!serviceInfoMap.containsKey(serviceName)) {
            logger.info("服务不存在，无法更新状态，服务名{}", serviceName);
            return;
        }
        // 赋值到内存
        ServiceInfo serviceInfo = serviceInfoMap.get(serviceName);
        // The count is raised on the object the refresh just placed in the map. The table update
        // below writes only status, so the new count reaches storage only through the JSON in the
        // hash.
        serviceInfo.increaseRequestFailCount();
        // 检查失败次数是否超过最大值
        if (serviceInfo.getRequestFailCount() >= SERVICE_MAX_FAIL_COUNT) {
            // 删除表中数据
            deleteModelDataByServiceName(rs, Collections.singletonList(serviceName));
            // 最新数据保存到Redis
            ClusterConstant.Rs.RS_REDIS.call("hdel", rs,
                    "iiot:cluster:service:map", Collections.singletonList(serviceName));
            // Reached when the raised count is at least 180. For example, a count of 179 becomes
            // 180 and triggers this branch, which removes the table row and the hash field and
            // skips the status write below.
            logger.info("服务失败次数超过最大值[{}]，删除服务信息，服务{}", SERVICE_MAX_FAIL_COUNT, JSONObject.toJSONString(serviceInfo));
            return;
        }
        // 更新表中数据
        updateModelDataByServiceName(rs, serviceName, new HashMap<String, Object>() {{
            // Writes the current status back unchanged. The failure count never goes to the table.
            put("status", serviceInfo.status);
        }});
        // 最新数据保存到Redis
        ClusterConstant.Rs.RS_REDIS.call("hset", rs,
                "iiot:cluster:service:map", serviceName, JSONObject.toJSONString(serviceInfo));
        logger.info("服务指标未获取到，增加服务失败次数，服务{}", JSONObject.toJSONString(serviceInfo));
    }

    /**
     * 刷新管理的服务列表
     *
     * @param rs
     */
    @MethodService(name = "refreshServiceInfo", description = "刷新集群服务信息")
    public void refreshServiceInfo(RecordSet rs) {
        // The proxy result is cast unchecked to a map of ServiceInfo, and nothing is converted
        // here.
        Map<String, ServiceInfo> serviceMap = (Map<String, ServiceInfo>) ClusterConstant.Rs.RS_MONITOR_PROXY.call("getClusterServiceInfo", rs);
        // A null or empty answer leaves the previous list in place, so an empty reply does not
        // wipe the known services.
        if (MapUtils.isNotEmpty(serviceMap)) {
            // clear followed by putAll is not atomic, so a concurrent reader may briefly see an
            // empty or partly filled map.
            serviceInfoMap.clear();
            serviceInfoMap.putAll(serviceMap);
        }
    }

    /**
     * 刷新服务负载指标
     *
     * @param rs 因为获取内存集合中的服务指标并同步到表中，需要rs上下文
     */
    @MethodService(name = "refreshServiceLoadMetrics", description = "刷新集群服务负载指标信息")
    public void refreshServiceLoadMetrics(RecordSet rs) {
        // 如果ServiceInfo为空，不刷新负载指标
        if (MapUtils.isEmpty(serviceInfoMap)) {
            // With no service list there is nothing to score. serviceLoadMetrics keeps whatever it
            // held from the last run.
            logger.info("serviceInfoMap为空，不刷新负载指标");
            return;
        }
        // 获取服务负载指标
        Map<String, LoadMetrics> serviceMetricsForLoadScore = getServiceMetricsForLoadScore(rs);
        // An empty result means no service produced usable metrics, which includes the case where
        // every service was already OFFLINE and so skipped. All scores are dropped and every
        // listed service is set OFFLINE, without raising any failure count.
        if (MapUtils.isEmpty(serviceMetricsForLoadScore)) {
            logger.info("没有获取到指标，清空serviceLoadMetrics缓存, 当前集群信息{}", JSONObject.toJSONString(serviceInfoMap));
            serviceLoadMetrics.clear();
            // 修改服务状态为离线
            HashMap<String, ServiceInfo> tmpServiceInfoMap = new HashMap<>(serviceInfoMap);
            for (Map.Entry<String, ServiceInfo> entry : tmpServiceInfoMap.entrySet()) {
                String serviceName = entry.getKey();
                updateServiceStatus(rs, serviceName, "OFFLINE");
            }
            logger.info("没有获取到指标，修改所有服务为离线状态{}", JSONObject.toJSONString(tmpServiceInfoMap));
            return;
        }
        // 只保存在线的服务指标
        HashMap<String, ServiceInfo> tmpServiceInfoMap = new HashMap<>(serviceInfoMap);
        for (Map.Entry<String, ServiceInfo> entry : tmpServiceInfoMap.entrySet()) {
            String serviceName = entry.getKey();
            LoadMetrics loadMetrics = serviceMetricsForLoadScore.get(serviceName);
            // A service has no entry here if it was OFFLINE when metrics were gathered, or if its
            // metrics were empty, incomplete or failed to convert. Such a service loses its score,
            // and its failure count rises by one on each refresh.
            if (ObjectUtils.isEmpty(loadMetrics)) {
                increaseServiceFailCount(rs, serviceName);
                serviceLoadMetrics.remove(serviceName);
                continue;
            }
            ServiceInfo serviceInfo = entry.getValue();
            // Any status other than the exact string ONLINE, including null, is switched to ONLINE
            // once usable metrics arrive. Services already ONLINE skip the extra refresh and
            // writes.
            if (!"ONLINE".equals(serviceInfo.status)) {
                logger.info("服务重新上线，更新服务状态为上线，服务{}", serviceName);
                updateServiceStatus(rs, serviceName, "ONLINE");
            }
            // The score map is keyed by the service-list name, and the same name is set on the
            // value so each LoadMetrics carries its own key.
            loadMetrics.serviceName = serviceName;
            serviceLoadMetrics.put(serviceName, loadMetrics);
        }
    }

    /**
     * 刷新服务信息和负载指标
     *
     * @param rs 因为获取内存集合中的服务指标并同步到表中，需要rs上下文
     */
    @MethodService(name = "refreshServiceInfoAndLoadMetrics", description = "刷新集群服务信息及负载指标信息")
    public void refreshServiceInfoAndLoadMetrics(RecordSet rs) {
        // Order matters: the load pass reads serviceInfoMap and skips OFFLINE entries, so the list
        // and statuses must be refreshed first.
        this.refreshServiceInfo(rs);
        this.refreshServiceLoadMetrics(rs);
    }

    /**
     * 获取所有服务的指标
     *
     * @return
     */
    public Map<String, LoadMetrics> getServiceMetricsForLoadScore(RecordSet rs) {
        // Builds one LoadMetrics for each service that is not OFFLINE and has complete metrics.
        // Other services are left out of the result rather than mapped to null.
        HashMap<String, LoadMetrics> result = new HashMap<>();
        for (Map.Entry<String, ServiceInfo> entry : serviceInfoMap.entrySet()) {
            String serviceName = entry.getKey();
            ServiceInfo serviceInfo = entry.getValue();
            // 服务离线状态时，不获取指标
            if ("OFFLINE".equals(serviceInfo.status)) {
                logger.info("服务已下线，不获取指标，服务{}", serviceName);
                continue;
            }
            // The proxy answer is grouped by metric type, with each group a map of metric key to
            // value. metricsToLoadMetrics and buildModelForView read the container, service, JVM
            // and machine groups from it.
            Map<String, Map<String, Object>> metrics = (Map<String, Map<String, Object>>) ClusterConstant.Rs.RS_MONITOR_PROXY.call("getLastMonitorByService", serviceName, true);
            // 如果metrics为空，不处理
            if (MapUtils.isEmpty(metrics)) {
                continue;
            }
            logger.debug("服务指标{}", JSONObject.toJSONString(metrics));
            // 转换成LoadMetrics模型
            LoadMetrics loadMetrics = metricsToLoadMetrics(serviceName, metrics);
            // The view row below is written whether or not conversion succeeded. A service with
            // incomplete metrics therefore still gets its display data, and ONLINE as its table
            // status.
            if (null != loadMetrics) {
                result.put(serviceName, loadMetrics);
            }
            // 更新前端展示数据
            buildModelForView(rs, serviceName, metrics);
        }
        return result;
    }

    /**
     * 转成LoadMetrics
     *
     * @param serviceName
     * @param metrics
     * @return
     */
    private LoadMetrics metricsToLoadMetrics(String serviceName, Map<String, Map<String, Object>> metrics) {
        // The container, JVM and service groups are all required. The machine group is only read
        // by buildModelForView.
        Map<String, Object> containerMetrics = metrics.get(MonitorMetricsEnums.MetricsType.CONTAINER.getKey());
        Map<String, Object> serviceMetrics = metrics.get(MonitorMetricsEnums.MetricsType.SERVICE.getKey());
        Map<String, Object> jvmMetrics = metrics.get(MonitorMetricsEnums.MetricsType.JVM.getKey());

        if (MapUtils.isEmpty(containerMetrics)) {
            logger.warn("metricsToLoadMetrics container指标未获取到，服务{}", serviceName);
            return null;
        }
        if (MapUtils.isEmpty(jvmMetrics)) {
            logger.warn("metricsToLoadMetrics jvm指标未获取到，服务{}", serviceName);
            return null;
        }
        if (MapUtils.isEmpty(serviceMetrics)) {
            logger.warn("metricsToLoadMetrics service指标未获取到，服务{}", serviceName);
            return null;
        }

        // Any cast or parse failure in this block is caught below and yields null instead of
        // propagating. Examples are cpuUtilization stored as an Integer, or a heap usage string
        // such as N/A.
        try {
            LoadMetrics loadMetrics = new LoadMetrics();
            loadMetrics.serviceName = serviceName;
            // A direct cast: a missing value gives null, while a value that is not a Double throws
            // ClassCastException.
            loadMetrics.cpuUtilization = (Double) containerMetrics.get(MonitorMetricsEnums.ContainerMetrics.CPU_UTILIZATION.getKey());
            Object headHeapUsage = jvmMetrics.get(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_USAGE.getKey());
            // Heap usage accepts other types by parsing their text. For example, an Integer 75
            // becomes the text 75 and then 75.0.
            if (null != headHeapUsage) {
                if (headHeapUsage instanceof Double) {
                    loadMetrics.memoryUtilization = (Double) headHeapUsage;
                } else {
                    loadMetrics.memoryUtilization = Double.parseDouble(headHeapUsage.toString());
                }
            } else {
                logger.warn("metricsToLoadMetrics jvm堆内存使用率未获取到，服务{}", serviceName);
                // A missing heap usage is not treated as an error here. The field is set to 101
                // and the record still goes through checkMetrics.
                loadMetrics.memoryUtilization = 101D;
            }
            // Health has its own fallback. A missing value throws on intValue(), a value that is
            // not a Double fails the cast, and both cases give 100. A Double such as 3.7 is
            // truncated to 3.
            try {
                Double health = (Double) containerMetrics.get(MonitorMetricsEnums.ContainerMetrics.HEALTH.getKey());
                loadMetrics.health = health.intValue();
            } catch (Exception e) {
                loadMetrics.health = 100;
            }
            // These four values are cast straight to Integer, so a Long or Double from the proxy
            // sends the whole conversion to the outer catch.
            loadMetrics.queueBacklog = (Integer) serviceMetrics.get(MonitorMetricsEnums.ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey());
            loadMetrics.activateConnections = (Integer) serviceMetrics.get(MonitorMetricsEnums.ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey());
            loadMetrics.onlineConnections = (Integer) serviceMetrics.get(MonitorMetricsEnums.ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey());
            loadMetrics.dataThroughput = (Integer) serviceMetrics.get(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey());

            // Final acceptance is left to LoadMetrics.checkMetrics. A false result discards the
            // record and logs the raw metrics.
            boolean checkMetrics = loadMetrics.checkMetrics();
            if (checkMetrics) {
                return loadMetrics;
            } else {
                logger.warn("服务[{}]指标不完整，服务{}", serviceName, JSONObject.toJSONString(metrics));
                return null;
            }
        } catch (Exception e) {
            logger.error("服务[{}]指标转换失败，{}", serviceName, JSONObject.toJSONString(metrics), e);
            return null;
        }
    }

    /**
     * 根据ServiceName删除表中的数据
     *
     * @param rs
     * @param serviceNameList
     */
    private void deleteModelDataByServiceName(RecordSet rs, List<String> serviceNameList) {
        // Each name is looked up in iiot_cluster_monitor by equality on serviceName, and a name
        // with no row is skipped. Repeating the call for an already deleted service therefore
        // changes nothing.
        for (String serviceName : serviceNameList) {
            RecordSet configCacheRs = rs.getMeta().get("iiot_cluster_monitor").find(Filter.equal("serviceName", serviceName), 1, 0, "");
            if (configCacheRs.any()) {
                configCacheRs.delete();
            }
        }
    }

    /**
     * 更新表中的数据，只更新确定的字段
     *
     * @param rs
     * @param serviceName
     * @param data
     */
    private void updateModelDataByServiceName(RecordSet rs, String serviceName, Map<String, Object> data) {
        // Uses the same lookup as the delete and writes only the keys present in data. A missing
        // row means no write and no error signal.
        RecordSet configCacheRs = rs.getMeta().get("iiot_cluster_monitor").find(Filter.equal("serviceName", serviceName), 1, 0, "");
        if (configCacheRs.any()) {
            configCacheRs.update(data);
        }
    }

    /**
     * 更新成前端展示表模型
     *
     * @param serviceName
     * @param data        original map
     */
    private void buildModelForView(RecordSet rs, String serviceName, Map<String, Map<String, Object>> data) {
        // Upsert for the view table: look up by serviceName, then create or update with the same
        // merged map.
        RecordSet iiotClusterMonitor = rs.getMeta().get("iiot_cluster_monitor");
        Map<String, Object> serviceMonitor = data.get(MonitorMetricsEnums.MetricsType.SERVICE.getKey());
        Map<String, Object> containerMonitor = data.get(MonitorMetricsEnums.MetricsType.CONTAINER.getKey());
        Map<String, Object> machineMonitor = data.get(MonitorMetricsEnums.MetricsType.MACHINE.getKey());
        Map<String, Object> jvmMonitor = data.get(MonitorMetricsEnums.MetricsType.JVM.getKey());
        RecordSet configCacheRs = iiotClusterMonitor.find(Filter.equal("serviceName", serviceName), 1, 0, "");
        if (!configCacheRs.any()) {
            // On a first sighting the row is created, and its status here is always ONLINE
            // whatever the in-memory status is.
            iiotClusterMonitor.create(
                    monitorToModelMap(
                            serviceName,
                            "ONLINE",
                            serviceMonitor,
                            containerMonitor,
                            machineMonitor,
                            jvmMonitor
                    )
            );
        } else {
            // Later runs overwrite the row with the fresh snapshot. This also resets status to
            // ONLINE until updateServiceStatus or increaseServiceFailCount writes another value.
            configCacheRs.update(
                    monitorToModelMap(
                            serviceName,
                            "ONLINE",
                            serviceMonitor,
                            containerMonitor,
                            machineMonitor,
                            jvmMonitor
                    )
            );
        }
    }

    /**
     * 合并所有Map数据
     *
     * @param serviceMonitor
     * @param containerMonitor
     * @param machineMonitor
     * @param jvmMonitor
     * @return
     */
    private Map<String, Object> monitorToModelMap(
            String serviceName,
            String status,
            Map<String, Object> serviceMonitor,
            Map<String, Object> containerMonitor,
            Map<String, Object> machineMonitor,
            Map<String, Object> jvmMonitor) {
        // Flattens the metric groups into one row map keyed by column name. serviceName and status
        // are always set, and each group is copied only when it is non-empty.
        HashMap<String, Object> result = new HashMap<>();
        /* serviceName */
        result.put("serviceName", serviceName);
        /* status */
        result.put("status", status);
        // Keys missing from a present group default to the empty string, so the row gets a blank
        // column rather than no column. The four traffic and disk-rate values also go through
        // clearNAValue, which turns N/A into 0.
        if (MapUtils.isNotEmpty(containerMonitor)) {
            /* ip */
            result.put("ip", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.IP.getKey(), ""));
            /* RunningDuration */
            result.put("runningTime", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.RUNNING_TIME.getKey(), ""));
            /* 0-活跃 数值越大越不健康 */
            result.put("health", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.HEALTH.getKey(), ""));
            /* 机器内存 */
            result.put("totalMemory", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.TOTAL_MEMORY.getKey(), ""));
            /* cpu核数 */
            result.put("cpuCount", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.CPU_COUNT.getKey(), ""));
            /* 系统负载 */
            result.put("systemLoad1m", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.SYSTEM_LOAD_1M.getKey(), ""));
            /* CPU使用率 */
            result.put("cpuUtilization", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.CPU_UTILIZATION.getKey(), ""));
            /* 内存使用率 */
            result.put("memoryUtilization", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.MEMORY_UTILIZATION.getKey(), ""));
            /* 连接数 */
            result.put("connections", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.CONNECTIONS.getKey(), ""));
            /* TCP等待关闭数 */
            result.put("tcpTw", containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.TCP_TW.getKey(), ""));
            /* 出网流量 */
            result.put("outboundTraffic", clearNAValue(containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.OUTBOUND_TRAFFIC.getKey(), "")));
            /* 入网流量 */
            result.put("inboundTraffic", clearNAValue(containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.INBOUND_TRAFFIC.getKey(), "")));
            /* 磁盘读取速率 */
            result.put("diskReadRate", clearNAValue(containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.DISK_READ_RATE.getKey(), "")));
            /* 磁盘写入速率 */
            result.put("diskWriteRate", clearNAValue(containerMonitor.getOrDefault(MonitorMetricsEnums.ContainerMetrics.DISK_WRITE_RATE.getKey(), "")));
        } else {
            logger.warn("monitorToModelMap->container指标未获取到，服务{}", serviceName);
        }
        // Service group: queue sizes, throughput and device connection counts, copied without
        // conversion.
        if (MapUtils.isNotEmpty(serviceMonitor)) {
            /* 历史条件触发队列 */
            result.put("historicalConditionQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.HISTORICAL_CONDITION_QUEUE.getKey(), ""));
            /* 实时条件触发队列 */
            result.put("realTimeConditionCacheQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.REAL_TIME_CONDITION_CACHE_QUEUE.getKey(), ""));
            /* 实时订阅处理队列 */
            result.put("realTimeSubscriptionProcessingQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE.getKey(), ""));
            /* 告警触发记录队列容量 */
            result.put("alarmTriggerRecordQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.ALARM_TRIGGER_RECORD_QUEUE.getKey(), ""));
            /* 告警解除记录队列容量 */
            result.put("alarmReleaseRecordQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.ALARM_RELEASE_RECORD_QUEUE.getKey(), ""));
            /* 告警规则接收消息队列容量 */
            result.put("alarmReceiveMessageQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.ALARM_RECEIVE_MESSAGE_QUEUE.getKey(), ""));
            /* 规则引擎队列 */
            result.put("ruleEngineQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.RULE_ENGINE_QUEUE.getKey(), ""));
            /* DataServiceDataReport队列 */
            result.put("dataserviceDataReportQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.DATA_SERVICE_DATA_REPORT_QUEUE.getKey(), ""));
            /* DataServiceClientSend队列 */
            result.put("dataserviceClientSendQueue", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.DATA_SERVICE_CLIENT_SEND_QUEUE.getKey(), ""));
            result.put("totalQueueMessages", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.TOTAL_QUEUE_MESSAGES.getKey(), ""));
            result.put("dataThroughput", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT.getKey(), ""));
            result.put("dataThroughputFromInfo", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.DATA_THROUGHPUT_INFO.getKey(), ""));
            result.put("onlineDeviceConnections", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.ONLINE_DEVICE_CONNECTIONS.getKey(), ""));
            result.put("activatedDeviceConnections", serviceMonitor.getOrDefault(MonitorMetricsEnums.ServiceMetrics.ACTIVATED_DEVICE_CONNECTIONS.getKey(), ""));
        } else {
            logger.warn("monitorToModelMap->service指标未获取到，服务{}", serviceName);
        }
        // JVM group: heap, non-heap, metaspace, memory pool and GC figures, also copied without
        // conversion.
        if (MapUtils.isNotEmpty(jvmMonitor)) {
            /* 【JVM堆】 */
            result.put("headHeapMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_MAX.getKey(), ""));
            result.put("headHeapUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_USED.getKey(), ""));
            result.put("headHeapCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_COMMITTED.getKey(), ""));
            result.put("headHeapUsage", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.HEAD_HEAP_USAGE.getKey(), ""));
            /* 【JVM非堆-Non-Heap】 */
            result.put("nonHeadNonHeapMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_MAX.getKey(), ""));
            result.put("nonHeadNonHeapUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_USED.getKey(), ""));
            result.put("nonHeadNonHeapCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_COMMITTED.getKey(), ""));
            result.put("nonHeadNonHeapUsage", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.NON_HEAD_NON_HEAP_USAGE.getKey(), ""));
            /* 【JVM元空间】 */
            result.put("metaspaceMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.METASPACE_MAX.getKey(), ""));
            result.put("metaspaceUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.METASPACE_USED.getKey(), ""));
            result.put("metaspaceCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.METASPACE_COMMITTED.getKey(), ""));
            /* 【JVM-PS Eden区】 */
            result.put("psEdenSpaceMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_MAX.getKey(), ""));
            result.put("psEdenSpaceUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_USED.getKey(), ""));
            result.put("psEdenSpaceCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_EDEN_SPACE_COMMITTED.getKey(), ""));
            /* 【JVM-PS幸存者内存空间】 */
            result.put("psSurvivorSpaceMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_MAX.getKey(), ""));
            result.put("psSurvivorSpaceUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_USED.getKey(), ""));
            result.put("psSurvivorSpaceCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SURVIVOR_SPACE_COMMITTED.getKey(), ""));
            /* 【JVM-PS老年代开销】 */
            result.put("psOldGenMax", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_MAX.getKey(), ""));
            result.put("psOldGenUsed", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_USED.getKey(), ""));
            result.put("psOldGenCommitted", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_OLD_GEN_COMMITTED.getKey(), ""));
            /* 【JVM-GC】 */
            result.put("psScavengeCollectionCount", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_COLLECTION_COUNT.getKey(), ""));
            result.put("psMarkSweepCollectionCount", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_COLLECTION_COUNT.getKey(), ""));
            result.put("psScavengeTotalTime", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_TOTAL_TIME.getKey(), ""));
            result.put("psMarkSweepTotalTime", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_TOTAL_TIME.getKey(), ""));
            result.put("psScavengeCollectionsPerMinute", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_SCAVENGE_COLLECTIONS_PER_MINUTE.getKey(), ""));
            result.put("psMarkSweepCollectionsPerMinute", jvmMonitor.getOrDefault(MonitorMetricsEnums.JvmMetrics.PS_MARK_SWEEP_COLLECTIONS_PER_MINUTE.getKey(), ""));
        } else {
            logger.warn("monitorToModelMap->jvm指标未获取到，服务{}", serviceName);
        }
        // A fresh map is built on every call, so the create and update branches in
        // buildModelForView never share one instance.
        return result;
    }

    /**
     * 清空 value 为 "N/A" 的值
     *
     * @param value
     * @return
     */
    private Object clearNAValue(Object value) {
        // Because callers default missing keys to the empty string, null arrives here only for a
        // key that is present with a null value. That null also becomes the empty string.
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            String strValue = (String) value;
            // Only the exact string N/A becomes the Integer 0; for example, outboundTraffic N/A is
            // stored as 0. Other strings, such as n/a or an empty string, pass through unchanged.
            if ("N/A".equals(strValue)) {
                return 0;
            }
        }
        return value;
    }

    /**
     * 获取服务endpoint
     *
     * @param rs
     * @param serviceName
     * @return
     */
    @MethodService(name = "getServiceEndpoint", description = "获取服务endpoint")
    public List<String> getServiceEndpoint(RecordSet rs, String serviceName) {
        return null;
    }

}
