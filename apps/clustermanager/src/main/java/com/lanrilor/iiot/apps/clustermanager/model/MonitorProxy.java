/*
 * Serves cluster monitoring. It reads the service registry from a Redis hash and looks up each
 * service's endpoint through the iiot_metrics_manager model. It then calls remote JSON-RPC
 * services on that endpoint, sending the superuser token loaded once in init. A live snapshot per
 * service combines the machine/container, service and JVM metrics groups, and can also be written
 * to the monitor store. Chart methods read stored samples for a time range and turn them into an
 * xAxis list of formatted times plus a yAxis map of series, padding the head, the gaps and the
 * tail with null points. Every remote answer passes through parseJsonrpcResponse, so init must run
 * before any remote call.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.HttpClientUtils;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.ContainerMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.MetricsType;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums.ServiceMetrics;
import com.lanrilor.iiot.apps.clustermanager.utils.DateUtil;
import com.lanrilor.iiot.apps.clustermanager.utils.NumberUtil;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant.Rs.RS_MONITOR_STORE;
import static com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant.Rs.RS_REDIS;

/**
 * @desc 集群监控代理
 */
@Model(
        name = "iiot_monitor_proxy",
        type = Model.ModelType.Data,
        displayName = "集群监控代理",
        displayFormat = "{name}"
)
public class MonitorProxy extends BaseModel<MonitorProxy> {
    private static final Logger logger = LoggerFactory.getLogger(MonitorProxy.class);
    /**
     * One Jackson mapper shared by parseResponse and parseJsonrpcResponse for every decode; it is
     * only read and never reconfigured after construction, so all calls decode with the same
     * default settings.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Static, so it is replaced on every init call and the last init to run sets the timeouts held
     * here for all instances of the model.
     */
    private static OkHttpClient.Builder CLIENT;
    /**
     * Per-instance token set only in init and sent with every HttpClientUtils request in this
     * class; it stays null until init runs, and stays null or empty when the token lookup failed,
     * since init only logs that case.
     */
    private String superuserToken;

    //年月日时分秒格式化器
    public static final DateTimeFormatter DATE_SECOND_DTF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    //容器波形图指标
    private static final Set<ContainerMetrics> CONTAINER_WAVEFORM_METRICS = new HashSet<ContainerMetrics>(){
        {

            // Series every container chart carries in yAxis; the V1/V2 formatters, the deprecated
            // formatter, the empty-data builder and the head/tail padding all iterate this set, so
            // adding a metric here adds a series everywhere at once. HashSet order is unspecified,
            // which does not matter because each series is keyed by the metric key, not by
            // position.
            add(ContainerMetrics.CPU_UTILIZATION);
            add(ContainerMetrics.MEMORY_UTILIZATION);
            add(ContainerMetrics.INBOUND_TRAFFIC);
            add(ContainerMetrics.OUTBOUND_TRAFFIC);
        }
    };

    //服务指标
    private static final Set<ServiceMetrics> SERVICE_WAVEFORM_METRICS = new HashSet<ServiceMetrics>(){
        {
            // Series every service queue chart carries; it drives formatWaveformDataForService,
            // both service V1/V2 formatters and buildWaveformEmptyDataForServiceV1, so each listed
            // metric appears as a yAxis key even when the stored samples lack it, those points
            // becoming null or 0 depending on the formatter.
            add(ServiceMetrics.TOTAL_QUEUE_MESSAGES);
            add(ServiceMetrics.DATA_THROUGHPUT);
            add(ServiceMetrics.HISTORICAL_CONDITION_QUEUE);
            add(ServiceMetrics.REAL_TIME_CONDITION_CACHE_QUEUE);
            add(ServiceMetrics.REAL_TIME_SUBSCRIPTION_PROCESSING_QUEUE);
            add(ServiceMetrics.ALARM_TRIGGER_RECORD_QUEUE);
            add(ServiceMetrics.ALARM_RELEASE_RECORD_QUEUE);
            add(ServiceMetrics.ALARM_RECEIVE_MESSAGE_QUEUE);
            add(ServiceMetrics.RULE_ENGINE_QUEUE);
            add(ServiceMetrics.DATA_SERVICE_DATA_REPORT_QUEUE);
            add(ServiceMetrics.DATA_SERVICE_CLIENT_SEND_QUEUE);
        }
    };

    /**
     * Must run before any remote call: it replaces the static client builder and loads the
     * superuser token into this instance. A missing token is only logged, not thrown, so later
     * requests still go out carrying that null or empty value.
     */
    public void init() {

        //初始化 okhttp
        logger.info("集群监控代理初始化， 初始化okhttp");
        // The builder is stored, not built into a client; connect is capped at 1 second while
        // reads and writes get 10 seconds each.
        CLIENT = new OkHttpClient.Builder()
                .connectTimeout(1, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
        ;

        // The token is read once here and never refreshed, so a token that changes afterwards is
        // picked up only by calling init again.
        superuserToken = getRbacTokenSuperuser();
        if(ObjectUtils.isEmpty(superuserToken)){
            logger.error("获取超级用户token失败");
        }
    }

    /**
     * 获取集群服务信息列表
     *
     * @param rs SNEST请求上下文
     * @return 服务信息列表
     */
    public Map<String, ServiceInfo> getClusterServiceInfo(RecordSet rs) {

        // The whole registry lives in one Redis hash: field = service name, value = JSON text of a
        // ServiceInfo. hgetAll returns every field at once, so the result holds one entry per
        // registered service.
        Map<String, String> serviceMap = (Map<String, String>) RS_REDIS.call("hgetAll", rs, "iiot:cluster:service:map");
        Map<String, ServiceInfo> result = new HashMap<>();
        // Negated isNotEmpty: a null or empty hash yields an empty map, never null, so callers can
        // simply test with isEmpty.
        if(!MapUtils.isNotEmpty(serviceMap)){
            return result;
        }
        for (Map.Entry<String, String> entry : serviceMap.entrySet()) {
            String serviceName = entry.getKey();
            String info = entry.getValue();
            // fastjson parses each value on its own; a value that is not valid JSON throws out of
            // the whole method rather than skipping that one service.
            ServiceInfo serviceInfo = JSONObject.parseObject(info, ServiceInfo.class);
            // Entries stored without a status count as ONLINE, so only an explicit non-ONLINE
            // status keeps a service out of the monitor listing.
            if(ObjectUtils.isEmpty(serviceInfo.status)){
                serviceInfo.status = "ONLINE";
            }
            result.put(serviceName, serviceInfo);
        }
        return result;
    }

    /**
     * 检查集群是否存在数据迁移
     *
     * @param rs SNEST请求上下文
     * @param originServiceName 原服务名称
     * @param destServiceName 目标服务名称
     */
    public Boolean hasTransferIng(RecordSet rs, String originServiceName, String destServiceName) {
        // Short-circuit ||: when the origin service reports a transfer, the destination is never
        // asked. Either lookup throws AppException if its service is not known to
        // iiot_metrics_manager.
        return checkIsTransferIngForServiceName(rs, originServiceName) || checkIsTransferIngForServiceName(rs, destServiceName);
    }

    public Boolean checkIsTransferIngForServiceName(RecordSet rs, String serviceName) {
        // Endpoints come from iiot_metrics_manager.getServiceInfo, not from the Redis hash read by
        // getClusterServiceInfo; a service must be known to that model for any remote call in this
        // class to be made.
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String appName = "iiot_cluster_data_transfer";
            String modelName = "iiot_cluster_queues_data_transfer";
            String executeServiceName = "checkIsTransferIng";
            // No-args JSON-RPC body for checkIsTransferIng on the
            // iiot_cluster_queues_data_transfer model of the iiot_cluster_data_transfer app,
            // posted to the endpoint of the service being checked.
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBody(appName, modelName, executeServiceName);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                logger.info("checkIsTransferIngByServiceName--> checkIsTransferIng 响应成功: {}", responseBody);
                TypeReference<Boolean> responseTypeReference = new TypeReference<Boolean>() {};
                // Only IOException is caught below, so an answer whose result cannot be read as a
                // Boolean escapes as the RuntimeException raised by parseJsonrpcResponse.
                Boolean result = parseJsonrpcResponse(responseBody, responseTypeReference);
                logger.info("checkIsTransferIngByServiceName--> checkIsTransferIng 响应结果: {}", result);
                return result;
            } catch (IOException e) {
                logger.error("checkIsTransferIngByServiceName--> 请求失败: ", e);
                // A transport failure is reported as no transfer in progress, so hasTransferIng
                // treats an unreachable node as idle.
                return false;
            }
        }
        logger.warn("checkIsTransferIngForServiceName-->serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        // Unlike a transport failure, an unknown service is an error: the caller gets AppException
        // instead of false.
        throw new AppException(String.format("服务【%s】信息未找到", serviceName));
    }

    /**
     * 获取集群服务信息和监控指标
     *
     * @param rs SNEST请求上下文
     * @param query 查询参数 {"serviceName":"xx"}
     * @return 服务信息列表
     */
    @MethodService(name = "getClusterServiceInfoAndMonitor", description = "获取集群服务列表和监控指标")
    public List<Map<String, Object>> getClusterServiceInfoAndMonitor(RecordSet rs, Map<String, String> query) {

        // Registry read from Redis; an empty registry is an error rather than an empty listing.
        Map<String, ServiceInfo> clusterServiceInfo = getClusterServiceInfo(rs);
        if(MapUtils.isEmpty(clusterServiceInfo)){
            throw new AppException("集群服务列表为空");
        }
        // Sized for every registered service, though only online services that return data are
        // added.
        List<Map<String, Object>> result = new ArrayList<>(clusterServiceInfo.size());

        //获取指定服务监控数据
        if(MapUtils.isNotEmpty(query)){
            // An empty query, or one without serviceName, goes straight to the listing of every
            // online service below.
            String serviceName = query.get("serviceName");
            if(ObjectUtils.isNotEmpty(serviceName)){
                ServiceInfo serviceInfo = clusterServiceInfo.get(serviceName);
                if(ObjectUtils.isEmpty(serviceInfo)){
                    throw new AppException("服务名不存在");
                }
                // If the named service is not ONLINE, or its snapshot comes back empty, control
                // falls through to the loop below and every online service is returned instead of
                // only the named one; only an unknown name throws.
                if(Objects.equals(serviceInfo.status, "ONLINE")){
                    //获取并返回监控数据
                    Map<String, Map<String, Object>> monitor = getLastMonitorByService(rs, serviceName, false);
                    if(MapUtils.isNotEmpty(monitor)) {
                        // Wrapped in a one-element list so the single-service answer has the same
                        // shape as the full listing.
                        result.add(convertToClusterMonitor(rs, serviceName, monitor));
                        //返回指定服务监控数据
                        return result;
                    }
                }
            }
        }

        //获取所有服务监控数据
        for (Map.Entry<String, ServiceInfo> entry : clusterServiceInfo.entrySet()) {
            // Each online service costs three sequential HTTP calls in getLastMonitorByService, so
            // the listing takes longer as services are added; the list order follows HashMap
            // iteration, not registration order.
            String serviceName = entry.getKey();
            ServiceInfo serviceInfo = entry.getValue();
            if(!Objects.equals(serviceInfo.status, "ONLINE")){
                //服务非在线
                continue;
            }
            //获取并返回监控数据
            Map<String, Map<String, Object>> monitor = getLastMonitorByService(rs, serviceName, false);
            // A service whose endpoint is unknown (null snapshot) or whose three calls all failed
            // (empty snapshot) is left out of the list without an error.
            if(MapUtils.isNotEmpty(monitor)) {
                result.add(convertToClusterMonitor(rs, serviceName, monitor));
            }
        }
        return result;
    }

    /**
     * Flattens one snapshot into a row: serviceName plus each metrics group under its own key,
     * e.g. serviceName, the service and jvm groups, and whatever group keys the machine/container
     * call returned.
     */
    private Map<String, Object> convertToClusterMonitor(RecordSet rs, String serviceName, Map<String, Map<String, Object>> monitor) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("serviceName", serviceName);
        for (Map.Entry<String, Map<String, Object>> entry : monitor.entrySet()) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * Returns only the service-metrics group of a live, unstored snapshot; an unknown service and
     * an empty service group both give null, so callers cannot tell the two cases apart.
     */
    public Map<String, Object> getLastServiceMonitorByService(RecordSet rs, String serviceName) {
        Map<String, Map<String, Object>> lastMonitorByService = getLastMonitorByService(rs, serviceName, false);
        if(MapUtils.isEmpty(lastMonitorByService)){
            return null;
        }
        // The same SERVICE key that getLastMonitorByService uses for the result of the
        // getLastMetrics call.
        Map<String, Object> serviceMonitor = lastMonitorByService.get(MetricsType.SERVICE.getKey());
        if(MapUtils.isEmpty(serviceMonitor)){
            return null;
        }
        return serviceMonitor;
    }

    /**
     * 获取集群服务监控数据
     *
     * @param rs SNEST请求上下文
     * @param serviceName 服务名
     * @param isStored 是否存储监控数据
     * @return 服务监控数据
     */
    public Map<String, Map<String, Object>> getLastMonitorByService(RecordSet rs, String serviceName, boolean isStored) {
        // An unknown service returns null at the end; a known one always returns a non-null map,
        // which is empty when all three calls failed.
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            // LinkedHashMap keeps insertion order: groups from the machine/container call first,
            // then service, then JVM.
            Map<String, Map<String, Object>> result = new LinkedHashMap<>();

            //获取容器和机器监控数据
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String appName = "iiot_base";
            String modelName = "iiot_machine_monitor";
            String executeServiceName = "getMachineAndContainerLastMetrics";
            // No-args request for iiot_machine_monitor.getMachineAndContainerLastMetrics, whose
            // result is decoded as a map of groups, each a map of metric values.
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBody(appName, modelName, executeServiceName);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                logger.info("container & machine 响应成功: {}", responseBody);
                TypeReference<Map<String, Map<String, Object>>> responseTypeReference = new TypeReference<Map<String, Map<String, Object>>>() {};
                Map<String, Map<String, Object>> resultMap = parseJsonrpcResponse(responseBody, responseTypeReference);
                // Every group of the answer is copied in as it stands, so the group keys the
                // remote returns become top-level keys of the snapshot.
                result.putAll(resultMap);
                // Only the container group is stored from this call; any other group it returns is
                // handed back but never written to the monitor store.
                if(isStored){
                    addMetricsToStore(rs, MetricsType.CONTAINER, serviceName, resultMap.get(MetricsType.CONTAINER.getKey()));
                }
            } catch (IOException e) {
                // Only IOException is caught, so a failed container call still lets the service
                // and JVM calls run; a decoding failure, raised as RuntimeException by
                // parseJsonrpcResponse, ends the whole method instead.
                logger.error("container & machine [{}]请求失败: ", endpoint, e );
            }

            //获取服务监控数据
            String endpoint1 = serviceInfoMap.get(serviceName).getEndpoint();
            String appName1 = "iiot_base";
            String modelName1 = "iiot_base_monitor";
            String executeServiceName1 = "getLastMetrics";
            // Second call to the same endpoint, iiot_base_monitor.getLastMetrics; its whole result
            // is one group filed under the SERVICE key.
            String jsonBody1 = HttpClientUtils.buildJsonRpcRequestBody(appName1, modelName1, executeServiceName1);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint1, superuserToken, jsonBody1);
                logger.info("service 响应成功: {}", responseBody);
                TypeReference<Map<String, Object>> responseTypeReference = new TypeReference<Map<String, Object>>() {};
                Map<String, Object> resultMap = parseJsonrpcResponse(responseBody, responseTypeReference);
                // Put even when the decoded value is null, so the SERVICE key is present whenever
                // this call did not fail in transport.
                result.put(MetricsType.SERVICE.getKey(), resultMap);
                if(isStored){
                    // These stored samples are what getSubQueuesMsgCountByServiceV1 later reads
                    // back by time range.
                    addMetricsToStore(rs, MetricsType.SERVICE, serviceName, resultMap);
                }
            } catch (IOException e) {
                logger.error("service [{}]请求失败: ", endpoint1, e);
            }

            //获取JVM监控数据
            String jsonBody2 = HttpClientUtils.buildJsonRpcRequestBody("iiot_base", "iiot_jvm_monitor", "getJvmLastMetrics");
            // JVM metrics use the same endpoint and token; unlike the other two groups they are
            // never passed to addMetricsToStore, so this method writes no JVM history.
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint1, superuserToken, jsonBody2);
                logger.info("jvm 响应成功: {}", responseBody);
                TypeReference<Map<String, Object>> responseTypeReference = new TypeReference<Map<String, Object>>() {};
                result.put(MetricsType.JVM.getKey(), parseJsonrpcResponse(responseBody, responseTypeReference));
            } catch (IOException e) {
                logger.error("jvm [{}]请求失败: ", endpoint1, e);
            }
            return result;
        }
        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        // Null rather than an empty map; getClusterServiceInfoAndMonitor and
        // getLastServiceMonitorByService both handle it through MapUtils.isEmpty.
        return null;
    }

    private void addMetricsToStore(RecordSet rs, MetricsType metricsType, String replicaName, Map<String, Object> metrics){
        // Null or empty groups are skipped, so the store never receives an empty sample.
        if(MapUtils.isEmpty(metrics)){
            logger.info("addMetricsToStore--> 指标为空，不存储");
            return;
        }
        // The service name is passed as the replica name and the metrics type selects the series;
        // queryByTimeRange reads samples back with the same type and name pair.
        RS_MONITOR_STORE.call("addServiceMetricsByReplicaName", rs, metricsType, replicaName, metrics);
    }

    /**
     * 获取机器和容器监控数据
     * @param query 查询条件
     *              serviceName 服务名称
     *              startTs 开始时间戳
     *              endTs 结束时间戳 <= LocalDateTime.now()
     */
    @MethodService(name = "getMachineAndContainerMonitorByService", description = "获取指定服务当前机器和容器及程序内部的最新各项负载指标")
    public Map<String, Object> getMachineAndContainerMonitorByServiceV1(RecordSet rs, Map<String, String> query) {

        // Only an empty query is rejected here; the time fields are handled next.
        if(MapUtils.isEmpty(query)){
            throw new AppException("query参数不能为空");
        }

        // Long.valueOf throws NumberFormatException when startTs or endTs is missing or not
        // numeric text, so both must be sent as millisecond numbers.
        Long startTs = Long.valueOf(query.get("startTs"));
        Long endTs = Long.valueOf(query.get("endTs"));
        if(ObjectUtils.isEmpty(startTs) || ObjectUtils.isEmpty(endTs)){
            throw new AppException("时间参数不能为空");
        }
        String serviceName = query.get("serviceName");
        // The registry lookup only decides whether the service is known; the data itself comes
        // from the monitor store, not from the service endpoint.
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            try {
                // The formatter takes the first and last rows as the covered range and diffs
                // consecutive rows, so it relies on the store returning rows in ascending
                // timestamp order.
                List<Map<String, Object>> result = (List<Map<String, Object>>)RS_MONITOR_STORE.call("queryByTimeRange", rs, MetricsType.CONTAINER, serviceName, startTs, endTs);
                // Null means the store had no rows; the full-range skeleton below then keeps the
                // requested time axis on the chart.
                Map<String, Object> formatDatas = formatWaveformDataForContainerV2(startTs, endTs, result);
                if(!MapUtils.isEmpty(formatDatas)){
                    return formatDatas;
                }
                //如果result为空，则构建一个空的数据
                return buildWaveformEmptyDataForContainerV1(startTs, endTs);
            } catch (Exception e) {
                // Any exception, including a cast failure on the store result or a timestamp that
                // is not a Long, yields null instead of propagating.
                logger.error("getMachineAndContainerMonitorByServiceV1 请求失败: ", e);
                return null;
            }
        }
        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        return null;
    }

    /**
     * 构建服务指标的空数据
     * @param startTs 开始时间戳
     * @param endTs 结束时间戳
     * @return 空数据
     */
    private Map<String, Object> buildWaveformEmptyDataForServiceV1(Long startTs, Long endTs) {
        // Both ends inclusive: startTs 0, endTs 20000 and a 10000 ms step give labels at 0, 10000
        // and 20000 ms; startTs greater than endTs gives an empty axis.
        List<String> xAxis = new ArrayList<>();
        // METRICS_SAMPLING_FREQUENCY is multiplied by 1000 to get milliseconds, so it is used as a
        // sampling period in seconds.
        long samplingSecond = ClusterConstant.METRICS_SAMPLING_FREQUENCY * 1000;
        for (long timestamp = startTs; timestamp <= endTs; timestamp += samplingSecond) {
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);

        Map<String, List<Object>> yAxis = new HashMap<>();
        // Series are empty lists, not null-filled, so in this skeleton every yAxis series is
        // shorter than xAxis.
        SERVICE_WAVEFORM_METRICS.forEach(metric -> {
            yAxis.put(metric.getKey(), new ArrayList<>());
        });
        result.put("yAxis", yAxis);

        return result;
    }

    /**
     * 构建容器指标的空数据
     * @param startTs 开始时间戳
     * @param endTs 结束时间戳
     * @return 空数据
     */
    private Map<String, Object> buildWaveformEmptyDataForContainerV1(Long startTs, Long endTs) {
        // Also used by both V2 formatters to produce head and tail time labels; only its xAxis is
        // read there.
        List<String> xAxis = new ArrayList<>();
        long samplingSecond = ClusterConstant.METRICS_SAMPLING_FREQUENCY * 1000;
        for (long timestamp = startTs; timestamp <= endTs; timestamp += samplingSecond) {
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);

        Map<String, List<Object>> yAxis = new HashMap<>();
        // As in the service skeleton, every container series is created empty so the chart gets
        // all keys even with no data.
        CONTAINER_WAVEFORM_METRICS.forEach(metric -> {
            yAxis.put(metric.getKey(), new ArrayList<>());
        });
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * 格式化波形数据
     * @param value List<Map<String, Object>> 波形数据
     * @return Map<String, Object> 格式化后的数据 {"xAxis":["2025-06-06 17:12:53"], "yAxis": {"cpu":[], "memory":[18.98]}}
     */
    private Map<String, Object> formatWaveformDataForContainerV1(List<Map<String, Object>> value) {
        // Null for no rows, leaving the empty result to the caller.
        if(CollectionUtils.isEmpty(value)){
            return null;
        }
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();
        //上次时间戳
        Long lastTimestamp = null;
        //采样间隔 = 采样频率 * 1.5 * 1000 ms
        int samplingSecond = (ClusterConstant.METRICS_SAMPLING_FREQUENCY + ClusterConstant.METRICS_SAMPLING_FREQUENCY / 2) * 1000;
        // The first row has no predecessor, so its interval is 0 and no filler comes before it.
        for (Map<String, Object> container : value) {
            Long timestamp = (Long) container.get(ContainerMetrics.TIMESTAMP.getKey());
            //计算时间戳差值
            long interval = null != lastTimestamp ? timestamp - lastTimestamp : 0;
            Long zeroCount = null;
            // Worked gap with a 15000 ms threshold: previous sample 0, this sample 40000 gives
            // interval 40000 and zeroCount 40000 / 15000 = 2, so filler labels at 15000 and 30000
            // come before the real 40000 label. A gap of exactly 15000 adds nothing.
            if(interval > samplingSecond) {
                //出现网络波动或其他故障，则补充空数据
                //xAxis 补充时间戳null值
                zeroCount = interval / samplingSecond;
                //补充缺失的数据
                for (int i = 0; i < zeroCount; i++) {
                    // Filler labels step from the previous sample by the threshold, not by one
                    // sampling period.
                    long tmpTimestamp = lastTimestamp + (long) (i + 1) * samplingSecond;
                    xAxis.add(DateUtil.timestampToFormatDate(tmpTimestamp, DATE_SECOND_DTF));
                }
            }
            //处理有效时间戳
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
            for (ContainerMetrics metric : CONTAINER_WAVEFORM_METRICS) {
                // getOrDefault does not insert the new list, which is why every branch below puts
                // it back; without those puts the first value of each series would be lost.
                List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                // The same zeroCount nulls go into every series, keeping each series as long as
                // xAxis.
                if(zeroCount != null) {
                    //如果存在缺失时间戳，则前置补充空数据
                    for (int i = 0; i < zeroCount; i++) {
                        list.add(null);
                        yAxis.put(metric.getKey(), list);
                    }
                }
                // A missing metric becomes the text "null" through String.valueOf and is then
                // judged by isDoubleRegex like any other value.
                String metricValue = String.valueOf(container.get(metric.getKey()));
                if (NumberUtil.isDoubleRegex(metricValue)) {
                    // Rounded to two decimals through text; Locale.ROOT forces a dot as the
                    // decimal separator so the Double constructor can read it back, e.g. 18.976
                    // becomes 18.98.
                    list.add(new Double(String.format(Locale.ROOT, "%.2f", Double.parseDouble(metricValue))));
                    yAxis.put(metric.getKey(), list);
                }else{
                    //存储null标记
                    list.add(null);
                    yAxis.put(metric.getKey(), list);
                }
            }
            // Updated after every row, including rows whose values were all null, so a gap is
            // measured only between consecutive timestamps.
            lastTimestamp = timestamp;
        }
        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    //定位数据起止时间戳，然后分别去和起止时间戳比较，分别补充起止缺失时间戳
    private Map<String, Object> formatWaveformDataForContainerV2(Long startTs, Long endTs, List<Map<String, Object>> value) {
        // Null for no rows, so the caller falls back to buildWaveformEmptyDataForContainerV1 for
        // the whole range.
        if(CollectionUtils.isEmpty(value)){
            return null;
        }
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();

        //首尾定点对齐
        //数据记录存在起始时间戳缺失，则补全起始缺失数据
        Long firstTs = (Long) value.get(0).get(ContainerMetrics.TIMESTAMP.getKey());
        // The first and last rows are taken as the ends of the covered range.
        Long lastTs = (Long) value.get(value.size() - 1).get(ContainerMetrics.TIMESTAMP.getKey());
        int frequencyMs = ClusterConstant.METRICS_SAMPLING_FREQUENCY * 1000;
        // Head padding only when the first sample is more than two periods after startTs: with a
        // 10 s period, startTs 0 and firstTs 25000 exceeds 20000 and gets labels 0, 10000 and
        // 20000; firstTs 20000 gets none.
        if(firstTs - startTs > frequencyMs * 2) {
            //构建缺失时间戳数据
            Map<String, Object> headMap = buildWaveformEmptyDataForContainerV1(startTs, firstTs);
            // Only the skeleton's time labels are used; its empty series are discarded and
            // replaced by explicit nulls of the same count.
            List<String> tmpX = (List<String>) headMap.get("xAxis");
            if(CollectionUtils.isNotEmpty(tmpX)) {
                xAxis.addAll(tmpX);
                //构建null值数据
                List<Object> tmpYValue = new ArrayList<>(tmpX.size());
                // One null list is built once and appended to every series; addAll copies the
                // elements, so the series do not share storage.
                for (int i = 0; i < tmpX.size(); i++) {
                    tmpYValue.add(null);
                }
                CONTAINER_WAVEFORM_METRICS.forEach(entry -> {
                    List<Object> tmp = yAxis.get(entry.getKey());
                    // On the head pass yAxis is still empty, so each series is created here; by
                    // the tail pass the main loop has already created them all.
                    if(CollectionUtils.isEmpty(tmp)){
                        tmp = new ArrayList<>();
                        yAxis.put(entry.getKey(), tmp);
                    }
                    tmp.addAll(tmpYValue);
                });
            }

        }

        Long lastTimestamp = null;
        // Threshold of 1.5 periods computed in whole seconds before scaling: a period of 10 gives
        // 15000 ms, but a period of 5 gives (5 + 2) * 1000 = 7000 ms because 5 / 2 truncates.
        int samplingSecond = (ClusterConstant.METRICS_SAMPLING_FREQUENCY + ClusterConstant.METRICS_SAMPLING_FREQUENCY / 2) * 1000;

        // Same gap filling as formatWaveformDataForContainerV1, run after the head padding so
        // labels stay in time order.
        for (Map<String, Object> container : value) {
            Long timestamp = (Long) container.get(ContainerMetrics.TIMESTAMP.getKey());
            //计算时间戳差值
            long interval = null != lastTimestamp ? timestamp - lastTimestamp : 0;
            Long zeroCount = null;
            if(interval > samplingSecond) {
                //出现网络波动或其他故障，则补充空数据
                //xAxis 补充时间戳null值
                zeroCount = interval / samplingSecond;
                //补充缺失的数据
                for (int i = 0; i < zeroCount; i++) {
                    long tmpTimestamp = lastTimestamp + (long) (i + 1) * samplingSecond;
                    xAxis.add(DateUtil.timestampToFormatDate(tmpTimestamp, DATE_SECOND_DTF));
                }
            }
            //处理有效时间戳
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
            // Each series gets zeroCount nulls and then this row's value, matching the labels just
            // added to xAxis.
            for (ContainerMetrics metric : CONTAINER_WAVEFORM_METRICS) {
                List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                if(zeroCount != null) {
                    //如果存在缺失时间戳，则前置补充空数据
                    for (int i = 0; i < zeroCount; i++) {
                        list.add(null);
                        yAxis.put(metric.getKey(), list);
                    }
                }
                // Container values that fail isDoubleRegex become null here, leaving a hole in the
                // chart rather than a zero.
                String metricValue = String.valueOf(container.get(metric.getKey()));
                if (NumberUtil.isDoubleRegex(metricValue)) {
                    list.add(new Double(String.format(Locale.ROOT, "%.2f", Double.parseDouble(metricValue))));
                    yAxis.put(metric.getKey(), list);
                }else{
                    //存储null标记
                    list.add(null);
                    yAxis.put(metric.getKey(), list);
                }
            }
            // The previous timestamp is kept per row so the next gap is measured from the last
            // real sample, never from a filler label.
            lastTimestamp = timestamp;
        }
        //数据记录存在结束时间戳缺失，则补全结束缺失数据
        if(endTs - lastTs > frequencyMs * 2) {
            //构建缺失时间戳数据
            Map<String, Object> tailMap = buildWaveformEmptyDataForContainerV1(lastTs, endTs);
            // Only the skeleton's time labels are used; nulls of the same count are appended to
            // every series below so the lengths stay equal.
            List<String> tmpX = (List<String>) tailMap.get("xAxis");
            if(CollectionUtils.isNotEmpty(tmpX)) {
                xAxis.addAll(tmpX);
                //构建null值数据
                List<Object> tmpYValue = new ArrayList<>(tmpX.size());
                for (int i = 0; i < tmpX.size(); i++) {
                    tmpYValue.add(null);
                }
                CONTAINER_WAVEFORM_METRICS.forEach(entry -> {
                    List<Object> tmp = yAxis.get(entry.getKey());
                    if(CollectionUtils.isEmpty(tmp)){
                        tmp = new ArrayList<>();
                        yAxis.put(entry.getKey(), tmp);
                    }
                    tmp.addAll(tmpYValue);
                });
            }

        }

        // Both keys are always present, and every yAxis series has the same length as xAxis after
        // head, gap and tail padding.
        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * @deprecated 使用getMachineAndContainerMonitorByServiceV1方法
     */
    @Deprecated
    public Map<String, Object> getMachineAndContainerMonitorByService(RecordSet rs, Map<String, String> query) {

        // Live variant: forwards the raw query as JSON-RPC args to the service's own
        // getMachineAndContainerMetrics instead of reading the monitor store.
        if(MapUtils.isEmpty(query)){
            throw new AppException("query参数不能为空");
        }

        // Long.valueOf throws NumberFormatException on missing or non-numeric time text, as in the
        // V1 method.
        Long startTs = Long.valueOf(query.get("startTs"));
        Long endTs = Long.valueOf(query.get("endTs"));
        if(ObjectUtils.isEmpty(startTs) || ObjectUtils.isEmpty(endTs)){
            throw new AppException("时间参数不能为空");
        }
        String serviceName = query.get("serviceName");
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String appName = "iiot_base";
            String modelName = "iiot_machine_monitor";
            String executeServiceName = "getMachineAndContainerMetrics";
            // The query map is serialized with fastjson, so serviceName, startTs and endTs travel
            // as the strings the caller sent.
            String args = JSONObject.toJSONString(query);
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBodyWithArgs(appName, args, modelName, executeServiceName);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                logger.info("响应成功: {}", responseBody);
                TypeReference<Map<String, List<Object>>> responseTypeReference = new TypeReference<Map<String, List<Object>>>() {};
                Map<String, List<Object>> response = parseJsonrpcResponse(responseBody, responseTypeReference);
                // The answer is decoded as a map of sample lists and flattened by
                // formatWaveformDataForContainer without any gap or edge padding.
                return formatWaveformDataForContainer(response);
            } catch (IOException e) {
                logger.error("请求失败: ", e);
                return null;
            }
        }
        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        return null;
    }

    /**
     * 格式化波形数据
     * @param data Map<String, List<Object>> 波形数据
     * @return Map<String, Object> 格式化后的波形数据 {"xAxis":["2025-06-06 17:12:53"], "yAxis": {"cpu":[], "memory":[18.98]}}
     */
    private Map<String, Object> formatWaveformDataForContainer(Map<String, List<Object>> data) {
        // Unlike the V1/V2 formatters there is no padding, and non-numeric values become 0.0
        // rather than null, so missing data draws as zero.
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();
        // Samples of every entry are appended, in map iteration order, to one xAxis, so with
        // several entries the axis is not guaranteed to be in time order.
        for (Map.Entry<String, List<Object>> entry : data.entrySet()) {

            List<Object> value = entry.getValue();
            for (Object item : value) {
                // Each item must be a map holding a Long timestamp and a metrics map whose
                // container group carries the values; any other shape fails with
                // ClassCastException or NullPointerException.
                Map<String, Object> itemMap = (Map<String, Object>) item;
                Long timestamp = (Long) itemMap.get("timestamp");
                xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
                Map<String, Object> metrics = (Map<String, Object>) itemMap.get("metrics");
                Map<String, Object> container = (Map<String, Object>) metrics.get(MetricsType.CONTAINER.getKey());
                for (ContainerMetrics metric : CONTAINER_WAVEFORM_METRICS) {
                    // A missing container value becomes the text "null", fails isDoubleRegex and
                    // is charted as 0.0.
                    String metricValue = String.valueOf(container.get(metric.getKey()));
                    if (NumberUtil.isDoubleRegex(metricValue)) {
                        List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                        list.add(new Double(String.format(Locale.ROOT, "%.2f", Double.parseDouble(metricValue))));
                        yAxis.put(metric.getKey(), list);
                    }else{
                        List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                        list.add(0.0);
                        yAxis.put(metric.getKey(), list);
                    }
                }
            }
        }

        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * 格式化波形数据
     *
     * @param datas List<Map<String, Object>> 波形数据
     * @return Map<String, Object> 格式化后的波形数据 {"xAxis":["2025-06-06 17:12:53"], "yAxis": {"totalQueueMessages":[1,2,3], "dataThroughput":[1,2,3]}}
     */
    private Map<String, Object> formatWaveformDataForService(List<Map<String, Object>> datas) {
        // Used by the deprecated getSubQueuesMsgCountByService; values are whole counts, and
        // anything failing isIntRegex is charted as 0.
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();
        // No gap or edge padding: one label per sample, and each series gets exactly one value per
        // sample.
        for (Map<String, Object> data : datas) {
            Long timestamp = (Long) data.get("timestamp");
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
            // Each sample is a map of timestamp and metrics, where metrics is the flat map of
            // queue counts, not grouped by type as in the container variant.
            Map<String, Object> metrics = (Map<String, Object>) data.get("metrics");
            for (ServiceMetrics metric : SERVICE_WAVEFORM_METRICS) {
                String metricValue = String.valueOf(metrics.get(metric.getKey()));
                // Integer.parseInt throws NumberFormatException for numbers outside the int range,
                // and nothing in this method catches it.
                if (NumberUtil.isIntRegex(metricValue)) {
                    List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                    list.add(Integer.parseInt(metricValue));
                    yAxis.put(metric.getKey(), list);
                }else{
                    List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                    list.add(0);
                    yAxis.put(metric.getKey(), list);
                }
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * 获取子队列消息数
     * @param query 查询条件
     *             serviceName 服务名称
     *             startTs 开始时间戳
     *             endTs 结束时间戳 <= LocalDateTime.now()
     */
    @MethodService(name = "getSubQueuesMsgCountByService", description = "获取指定服务各队列消息数")
    public Map<String, Object> getSubQueuesMsgCountByServiceV1(RecordSet rs, Map<String, String> query) {

        if(MapUtils.isEmpty(query)){
            throw new AppException("query参数不能为空");
        }

        Long startTs = Long.valueOf(query.get("startTs"));
        Long endTs = Long.valueOf(query.get("endTs"));
        if(ObjectUtils.isEmpty(startTs) || ObjectUtils.isEmpty(endTs)){
            throw new AppException("时间参数不能为空");
        }
        String serviceName = query.get("serviceName");
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            try {
                // Reads the SERVICE samples that getLastMonitorByService stores when called with
                // isStored true, so the chart has data only for periods when such snapshots were
                // being stored.
                List<Map<String, Object>> result = (List<Map<String, Object>>)RS_MONITOR_STORE.call("queryByTimeRange", rs, MetricsType.SERVICE, serviceName, startTs, endTs);
                //数据格式化
                Map<String, Object> formatDatas = formatWaveformDataForServiceV2(startTs, endTs, result);
                // Null only when the store returned no rows; the full-range service skeleton then
                // keeps the requested time axis.
                if(!MapUtils.isEmpty(formatDatas)){
                    return formatDatas;
                }
                //如果result为空，则构建一个空的数据
                return buildWaveformEmptyDataForServiceV1(startTs, endTs);
            } catch (Exception e) {
                // A failure returns null just as an unknown service does, so callers see no
                // difference between the two.
                logger.error("getSubQueuesMsgCountByServiceV1请求失败: ", e);
                return null;
            }
        }
        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        return null;
    }

    /**
     * Same gap filling as formatWaveformDataForContainerV1 but over SERVICE_WAVEFORM_METRICS;
     * timestamps are read under ContainerMetrics.TIMESTAMP's key, so stored service samples must
     * carry their time under that same key.
     */
    private Map<String, Object> formatWaveformDataForServiceV1(List<Map<String, Object>> value) {
        if(CollectionUtils.isEmpty(value)){
            return null;
        }
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();
        //上次时间戳
        Long lastTimestamp = null;
        //采样间隔 = 采样频率 * 1.5 * 1000 ms
        int samplingSecond = (ClusterConstant.METRICS_SAMPLING_FREQUENCY + ClusterConstant.METRICS_SAMPLING_FREQUENCY / 2) * 1000;
        // Rows are assumed to be in ascending time; a later row with an earlier timestamp gives a
        // negative interval and no filler.
        for (Map<String, Object> service : value) {
            Long timestamp = (Long) service.get(ContainerMetrics.TIMESTAMP.getKey());
            //计算时间戳差值
            long interval = null != lastTimestamp ? timestamp - lastTimestamp : 0;

            Long zeroCount = null;
            // With a 15000 ms threshold, a 31000 ms gap gives zeroCount 2 and filler labels 15000
            // and 30000 ms after the previous sample.
            if(interval > samplingSecond) {
                //出现网络波动或其他故障，则补充空数据
                //xAxis 补充时间戳null值
                zeroCount = interval / samplingSecond;
                //补充缺失的数据
                for (int i = 0; i < zeroCount; i++) {
                    long tmpTimestamp = lastTimestamp + (long) (i + 1) * samplingSecond;
                    xAxis.add(DateUtil.timestampToFormatDate(tmpTimestamp, DATE_SECOND_DTF));
                }
            }
            //处理有效时间戳
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
            for (ServiceMetrics metric : SERVICE_WAVEFORM_METRICS) {
                List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                if(zeroCount != null) {
                    //如果存在缺失时间戳，则前置补充空数据
                    for (int i = 0; i < zeroCount; i++) {
                        list.add(null);
                        yAxis.put(metric.getKey(), list);
                    }
                }
                String metricValue = String.valueOf(service.get(metric.getKey()));
                // Queue counts take the double path, so a count of 3 is returned as 3.0;
                // non-numeric values become null, unlike the 0 used by
                // formatWaveformDataForService.
                if (NumberUtil.isDoubleRegex(metricValue)) {
                    list.add(new Double(String.format(Locale.ROOT, "%.2f", Double.parseDouble(metricValue))));
                    yAxis.put(metric.getKey(), list);
                }else{
                    list.add(null);
                    yAxis.put(metric.getKey(), list);
                }
            }

            lastTimestamp = timestamp;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * Head padding, gap filling and tail padding exactly as in formatWaveformDataForContainerV2,
     * but over the service metric set; every series ends with the same length as xAxis.
     */
    private Map<String, Object> formatWaveformDataForServiceV2(Long startTs, Long endTs, List<Map<String, Object>> value) {
        if(CollectionUtils.isEmpty(value)){
            return null;
        }
        List<String> xAxis = new ArrayList<>();
        Map<String, List<Object>> yAxis = new HashMap<>();

        //首尾定点对齐
        //数据记录存在起始时间戳缺失，则补全起始缺失数据
        Long firstTs = (Long) value.get(0).get(ContainerMetrics.TIMESTAMP.getKey());
        // The first and last rows bound the data; both are read under the container timestamp key.
        Long lastTs = (Long) value.get(value.size() - 1).get(ContainerMetrics.TIMESTAMP.getKey());
        int frequencyMs = ClusterConstant.METRICS_SAMPLING_FREQUENCY * 1000;
        // Same two-period rule as the container version: with a 10 s period the first sample must
        // lie more than 20000 ms after startTs before any head padding is added.
        if(firstTs - startTs > frequencyMs * 2) {
            //构建缺失时间戳数据
            Map<String, Object> headMap = buildWaveformEmptyDataForContainerV1(startTs, firstTs);
            // The labels come from the container skeleton builder; only its xAxis is read, so the
            // metric set that builder uses does not affect this result.
            List<String> tmpX = (List<String>) headMap.get("xAxis");
            if(CollectionUtils.isNotEmpty(tmpX)) {
                xAxis.addAll(tmpX);
                //构建null值数据
                List<Object> tmpYValue = new ArrayList<>(tmpX.size());
                for (int i = 0; i < tmpX.size(); i++) {
                    tmpYValue.add(null);
                }
                SERVICE_WAVEFORM_METRICS.forEach(entry -> {
                    List<Object> tmp = yAxis.get(entry.getKey());
                    if(CollectionUtils.isEmpty(tmp)){
                        tmp = new ArrayList<>();
                        yAxis.put(entry.getKey(), tmp);
                    }
                    tmp.addAll(tmpYValue);
                });
            }

        }
        // lastTimestamp restarts at null, so the first stored sample is never treated as a gap
        // after the head padding.
        Long lastTimestamp = null;
        int samplingSecond = (ClusterConstant.METRICS_SAMPLING_FREQUENCY + ClusterConstant.METRICS_SAMPLING_FREQUENCY / 2) * 1000;
        for (Map<String, Object> service : value) {
            Long timestamp = (Long) service.get(ContainerMetrics.TIMESTAMP.getKey());
            //计算时间戳差值
            long interval = null != lastTimestamp ? timestamp - lastTimestamp : 0;

            Long zeroCount = null;
            if(interval > samplingSecond) {
                //出现网络波动或其他故障，则补充空数据
                //xAxis 补充时间戳null值
                zeroCount = interval / samplingSecond;
                //补充缺失的数据
                for (int i = 0; i < zeroCount; i++) {
                    long tmpTimestamp = lastTimestamp + (long) (i + 1) * samplingSecond;
                    xAxis.add(DateUtil.timestampToFormatDate(tmpTimestamp, DATE_SECOND_DTF));
                }
            }
            //处理有效时间戳
            xAxis.add(DateUtil.timestampToFormatDate(timestamp, DATE_SECOND_DTF));
            // Each series gets zeroCount nulls and then this sample's value, one entry per label
            // added to xAxis above.
            for (ServiceMetrics metric : SERVICE_WAVEFORM_METRICS) {
                List<Object> list = yAxis.getOrDefault(metric.getKey(), new ArrayList<>());
                if(zeroCount != null) {
                    //如果存在缺失时间戳，则前置补充空数据
                    for (int i = 0; i < zeroCount; i++) {
                        list.add(null);
                        yAxis.put(metric.getKey(), list);
                    }
                }
                String metricValue = String.valueOf(service.get(metric.getKey()));
                // Values go through the same two-decimal rounding as the container metrics, e.g. 7
                // becomes 7.0 and 2.345 becomes 2.35 or 2.34 depending on its binary value.
                if (NumberUtil.isDoubleRegex(metricValue)) {
                    list.add(new Double(String.format(Locale.ROOT, "%.2f", Double.parseDouble(metricValue))));
                    yAxis.put(metric.getKey(), list);
                }else{
                    list.add(null);
                    yAxis.put(metric.getKey(), list);
                }
            }

            lastTimestamp = timestamp;
        }

        //数据记录存在结束时间戳缺失，则补全结束缺失数据
        if(endTs - lastTs > frequencyMs * 2) {
            //构建缺失时间戳数据
            Map<String, Object> tailMap = buildWaveformEmptyDataForContainerV1(lastTs, endTs);
            // Tail labels from the same skeleton builder; nulls of the same count are appended to
            // every service series below.
            List<String> tmpX = (List<String>) tailMap.get("xAxis");
            if(CollectionUtils.isNotEmpty(tmpX)) {
                xAxis.addAll(tmpX);
                //构建null值数据
                List<Object> tmpYValue = new ArrayList<>(tmpX.size());
                for (int i = 0; i < tmpX.size(); i++) {
                    tmpYValue.add(null);
                }
                SERVICE_WAVEFORM_METRICS.forEach(entry -> {
                    List<Object> tmp = yAxis.get(entry.getKey());
                    if(CollectionUtils.isEmpty(tmp)){
                        tmp = new ArrayList<>();
                        yAxis.put(entry.getKey(), tmp);
                    }
                    tmp.addAll(tmpYValue);
                });
            }

        }

        Map<String, Object> result = new HashMap<>();
        result.put("xAxis", xAxis);
        result.put("yAxis", yAxis);
        return result;
    }

    /**
     * 获取子队列消息数
     * @param query 查询条件
     *              serviceName 服务名称
     *              startTs 开始时间戳
     *              endTs 结束时间戳 <= LocalDateTime.now()
     * @deprecated 使用getSubQueuesMsgCountByServiceV1方法
     */
    @Deprecated
    public Map<String, Object> getSubQueuesMsgCountByService(RecordSet rs, Map<String, String> query) {

        // Live variant: asks the service's own iiot_base_monitor.getSubQueuesMsgCount with the raw
        // query as args, then formats with zero-filling and no padding.
        if(MapUtils.isEmpty(query)){
            throw new AppException("query参数不能为空");
        }

        // Long.valueOf rejects missing or non-numeric time text with NumberFormatException.
        Long startTs = Long.valueOf(query.get("startTs"));
        Long endTs = Long.valueOf(query.get("endTs"));
        if(ObjectUtils.isEmpty(startTs) || ObjectUtils.isEmpty(endTs)){
            throw new AppException("时间参数不能为空");
        }

        String serviceName = query.get("serviceName");
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String appName = "iiot_base";
            String modelName = "iiot_base_monitor";
            String executeServiceName = "getSubQueuesMsgCount";
            // The query, serviceName included, is sent as its fastjson text, so the remote
            // receives the time bounds as strings.
            String args = JSONObject.toJSONString(query);
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBodyWithArgs(appName, args, modelName, executeServiceName);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                logger.info("响应成功: {}", responseBody);
                TypeReference<List<Map<String, Object>>> responseTypeReference = new TypeReference<List<Map<String, Object>>>() {};
                // Decoded as a list of samples, each a map holding timestamp and metrics, as
                // formatWaveformDataForService expects.
                List<Map<String, Object>> response = parseJsonrpcResponse(responseBody, responseTypeReference);
                return formatWaveformDataForService(response);
            } catch (IOException e) {
                logger.error("请求失败: ", e);
                return null;
            }
        }

        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        return null;
    }

    /**
     * 获取数据流量
     */
    @MethodService(name = "getDataTrafficByService", description = "获取指定服务数据流量")
    public List<Object> getDataTrafficByService(RecordSet rs, Map<String, String> query) {

        // Unlike the time-range methods, only serviceName is read from the query; the remote
        // getDataTraffic call takes no arguments.
        if(MapUtils.isEmpty(query)){
            throw new AppException("query参数不能为空");
        }

        String serviceName = query.get("serviceName");
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String appName = "iiot_base";
            String modelName = "iiot_base_monitor";
            String executeServiceName = "getDataTraffic";
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBody(appName, modelName, executeServiceName);
            try {
                String responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                logger.info("响应成功: {}", responseBody);
                TypeReference<List<Object>> responseTypeReference = new TypeReference<List<Object>>() {};
                // Returned as decoded, with no formatting; the elements are whatever the remote
                // result holds.
                return parseJsonrpcResponse(responseBody, responseTypeReference);
            } catch (IOException e) {
                logger.error("请求失败: ", e);
                // A transport failure and an unknown service both return null.
                return null;
            }
        }

        logger.warn("serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        return null;
    }

    /**
     * 根据服务名称发送请求
     * @param serviceName 服务名称
     * @param appName 应用名称
     * @param modelName 模型名称
     * @param executeService 执行服务
     * @param args 参数
     * @return 响应结果
     */
    public Object sendAppModelServiceByServiceName(RecordSet rs, String serviceName,
                                                     String appName, String modelName,
                                                     String executeService, Object args) {

        // Generic JSON-RPC pass-through to any app, model and service on a named node; unlike the
        // monitor getters it throws AppException for both an unknown service and a transport
        // failure, so callers get an error rather than null.
        Map<String, ServiceInfo> serviceInfoMap = (Map<String, ServiceInfo>) rs.getMeta().get("iiot_metrics_manager").call("getServiceInfo");
        if (!MapUtils.isEmpty(serviceInfoMap) && serviceInfoMap.containsKey(serviceName)) {
            String endpoint = serviceInfoMap.get(serviceName).getEndpoint();
            String jsonBody = HttpClientUtils.buildJsonRpcRequestBody(appName, modelName, executeService);
            try {
                String responseBody;
                // Args judged empty by ObjectUtils.isEmpty (null, empty text, empty collection,
                // map or array) select the no-args body; otherwise they are serialized with
                // fastjson and embedded in the request.
                if(ObjectUtils.isNotEmpty(args)){
                    String argsJsonBody = HttpClientUtils.buildJsonRpcRequestBodyWithArgs(appName, JSONObject.toJSONString(args),
                            modelName, executeService);
                    responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, argsJsonBody);
                    logger.info("sendAppModelServiceByServiceName--> 响应成功: [{}, {}, {}, {}, {}, {}, {}]",
                            serviceName,
                            endpoint,
                            appName,
                            modelName,
                            executeService,
                            JSONObject.toJSONString(args),
                            responseBody);
                }else{
                    responseBody = HttpClientUtils.sendJsonPostRequest(endpoint, superuserToken, jsonBody);
                    logger.info("sendAppModelServiceByServiceName--> 响应成功: [{}, {}, {}, {}, {}, {}]",
                            serviceName,
                            endpoint,
                            appName,
                            modelName,
                            executeService,
                            responseBody);
                }
                // TypeReference<Object> lets Jackson return plain maps, lists, strings, numbers or
                // booleans, whatever the result holds.
                TypeReference<Object> responseTypeReference = new TypeReference<Object>() {};
                return parseJsonrpcResponse(responseBody, responseTypeReference);
            } catch (IOException e) {
                logger.error("sendAppModelServiceByServiceName--> 请求失败: [{}, {}, {}, {}, {}]",
                        serviceName,
                        endpoint,
                        appName,
                        modelName,
                        executeService
                        );
                // Transport failures surface as AppException, so the caller's request fails
                // instead of receiving null.
                throw new AppException("服务【{}】信息获取异常",serviceName);
            }
        }
        logger.warn("sendAppModelServiceByServiceName--> serviceInfoMap为空或服务【{}】信息未找到", serviceName);
        // Reached when the registry is empty or lacks the name; no request is sent.
        throw new AppException("服务【{}】信息未找到",serviceName);
    }

    /**
     * Two-stage decode: parse the envelope to a map, take result, write that value back to JSON
     * and read it as the target type. Example: {"result":{"data":[1,2]}} with
     * TypeReference<List<Object>> yields [1, 2]; {"result":true} with TypeReference<Boolean>
     * yields true.
     */
    public static <T> T parseJsonrpcResponse(String json, TypeReference<T> typeRef) {
        try {
            TypeReference<Map<String, Object>> responseTypeReference = new TypeReference<Map<String, Object>>() {};
            Map<String, Object> stringObjectMap = parseResponse(json, responseTypeReference);
            // An envelope without result gives null here; it is written as the JSON text null and
            // decodes back to null for the caller.
            Object result = stringObjectMap.get("result");

            // the answer carries the value in result.data, or (as the host stand-in answers) in result itself
            Object data = result instanceof Map && ((Map<?, ?>) result).containsKey("data") ? ((Map<?, ?>) result).get("data") : result;

            // Round-tripping through text lets Jackson turn the generic map or list into the
            // requested type, at the cost of serializing the value once more.
            return parseResponse(objectMapper.writeValueAsString(data), typeRef);
        } catch (Exception e) {
            // Every failure, envelope step included, becomes an unchecked RuntimeException, so it
            // passes straight through the IOException catches of the callers.
            throw new RuntimeException("parseResponse JSON解析失败", e);
        }
    }

    /**
     * Plain decode with the shared mapper; checked Jackson exceptions are rethrown unchecked with
     * the same message as parseJsonrpcResponse uses.
     */
    public static <T> T parseResponse(String json, TypeReference<T> typeRef) {
        try {
            return objectMapper.readValue(json, typeRef);
        } catch (Exception e) {
            throw new RuntimeException("parseResponse JSON解析失败", e);
        }
    }

    /**
     * Static lookup through BaseContextHandler.getMeta() rather than a RecordSet, which is how
     * init can call it without a request context argument.
     */
    public static String getRbacTokenSuperuser() {
        // Searches the rbac_token model for the record whose id is rbac_token_superuser, asking
        // for all fields.
        List<Map<String, Object>> tokenList = BaseContextHandler.getMeta()
                .get("rbac_token").search(Filter.equal("id", "rbac_token_superuser"), Collections.singletonList("*"), 0, 0, "");
        if(CollectionUtils.isNotEmpty(tokenList)){
            // Only the first matching row is used, and its token value is turned into text with
            // toString.
            return tokenList.get(0).get("token").toString();
        }
        // Null when no record exists; init then logs the failure and keeps the null token.
        return null;
    }
}
