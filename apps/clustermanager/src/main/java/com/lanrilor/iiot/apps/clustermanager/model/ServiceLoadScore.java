/*
 * Ranks cluster services by a load score built from machine and application metrics, and
 * recommends the least loaded one. recommendService fetches service info and load metrics from the
 * metrics manager. It scores each online service that has metrics through calculateLoadScore,
 * exceedThreshold and normalize, and keeps the lowest score below 90. When no service qualifies,
 * or no metrics exist at all, getFallbackMachine rotates through every known service using the
 * fallbackIndex counter. Each recommendService call replaces the scored list that
 * recommendServiceList returns, so that list reflects only the latest call.
 */
package com.lanrilor.iiot.apps.clustermanager.model;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.LoadMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.MethodService;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Model(name = "iiot_service_load_score", type = Model.ModelType.Data, displayName = "服务负载评分", displayFormat = "{name}")
public class ServiceLoadScore extends BaseModel<ServiceLoadScore> {

    private static final Logger logger = LoggerFactory.getLogger(ServiceLoadScore.class);

    /**
     * Service chosen by the latest recommendService run; it is reset to null at the start of each
     * run and stays null when the fallback decides.
     */
    private String bestMachine;
    /**
     * Sorted score entries from the latest recommendService run; the list is empty until that
     * method has run once.
     */
    private List<Map<String, Object>> scoreServiceList = new ArrayList<>();

    public void init() {
    }

    @MethodService(name = "recommendServiceList", description = "推荐服务列表", auth = "recommendServiceList")
    public List<Map<String, Object>> recommendServiceList() {
        return scoreServiceList;
    }

    @MethodService(name = "recommendService", description = "推荐服务", auth = "recommendService")
    public String recommendService(RecordSet rs) {
        // serviceName -> serviceInfo
        Map<String, ServiceInfo> serviceInfo = (Map<String, ServiceInfo>) ClusterConstant.Rs.RS_METRICS_MANAGER.call("getServiceInfo");
        // serviceName -> metric
        Map<String, LoadMetrics> loadMetrics = (Map<String, LoadMetrics>) ClusterConstant.Rs.RS_METRICS_MANAGER.call("getServiceLoadMetrics");

        // With no known services there is nothing to recommend, so the caller gets null.
        if(MapUtils.isEmpty(serviceInfo)){
           return null;
        }

        List<String> serviceList = new ArrayList<>(serviceInfo.keySet());

        // Without any metrics no score can be computed, so the choice falls to round-robin.
        if(loadMetrics.isEmpty()) {
            return getFallbackMachine(serviceList);
        }

        String bestService = null;
        double minScore = Double.MAX_VALUE;
        bestMachine = null;

        List<Map<String, Object>> tmpServiceScoreList = new ArrayList<>();
        for (String service : serviceList) {
            LoadMetrics metrics = loadMetrics.get(service);

            // The status lookup cannot return null here, because service comes from serviceInfo's
            // own keys.
            if (metrics != null &&
                    Objects.equals(serviceInfo.get(service).status, "ONLINE")) {

                double score = calculateLoadScore(metrics);

                // A score of 90 marks a service that is past some threshold, so it stays in the
                // list but can never be chosen. On equal scores the first service seen wins.
                if (score < 90 && score < minScore) {
                    minScore = score;
                    bestMachine = service;
                }

                tmpServiceScoreList.add(new HashMap<String, Object>() {{
                    put("service", service);
                    // Rounds to two decimals, so 37.456 becomes 37.46. Locale.ROOT keeps a dot as
                    // the decimal separator so that Double.valueOf can parse the text.
                    put("score", Double.valueOf(String.format(Locale.ROOT, "%.2f", score)));
                    put("mqttAddress", serviceInfo.get(service).mqttAddress);
                }});
            } else {
                logger.warn("iiot_service_load_score -->service {} metrics is null or status is not online", service);
            }
        }
        // 分数排序
        tmpServiceScoreList.sort((o1, o2) -> {
            Object score1 = o1.get("score");
            Object score2 = o2.get("score");
            if (score1 != null && score2 != null) {
                return ((Double) score1).compareTo((Double) score2);
            }
            return 0;
        });
        // The fallback may return an offline or unscored service, since it rotates over every key
        // of serviceInfo.
        String result = bestMachine != null ? bestMachine : getFallbackMachine(serviceList);

        if(null == bestMachine && ObjectUtils.isNotEmpty(result)) { // 调度降级时将当期选择的主机换到第一位
            Iterator<Map<String, Object>> iterator = tmpServiceScoreList.iterator();
            Map<String, Object> first = null;
            while (iterator.hasNext()) {
                Map<String, Object> next = iterator.next();
                // Only a fallback service that was scored is found here; otherwise the list keeps
                // its sorted order.
                if(result.equals(next.get("service"))) {
                    first = next;
                    iterator.remove();
                    break;
                }
            }
            if(null != first) {
                logger.info("iiot_service_load_score --> recommend service, 降级策略，将降级服务增加到第一个[{}]", JSONObject.toJSONString(first));
                tmpServiceScoreList.add(0, first);
            }
        }

        this.scoreServiceList = tmpServiceScoreList;
        logger.info("iiot_service_load_score --> recommend service:{}, scoreServiceList:{}", result, JSONObject.toJSONString(scoreServiceList));
        // 选择负载最小的服务。如果没有找到适合的服务，则使用轮询策略选择一个
        return result;
    }

    /**
     * Returns 90 when any metric is at or past its threshold. Otherwise health is inverted as 100
     * - health so that a higher value means more load. Each application metric is scaled to 0-100
     * against its threshold, and the machine and application parts are blended by their weights.
     */
    private double calculateLoadScore(LoadMetrics metrics) {
        // 检查是否有任何指标超过阈值
        if (exceedThreshold(metrics)) {
            return 90;
        }

        // 计算一级指标 - 机器指标
        double machineScore = metrics.cpuUtilization * ClusterConstant.CPU_WEIGHT +
                metrics.memoryUtilization * ClusterConstant.MEM_WEIGHT +
                (100 - metrics.health) * ClusterConstant.HEALTH_WEIGHT;


        // 正常化并计算一级指标 - 应用指标
        double queueScore = normalize(metrics.queueBacklog, 0, ClusterConstant.QUEUE_THRESHOLD);
        double activateConnScore = normalize(metrics.activateConnections, 0, ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD);
        double onlineConnScore = normalize(metrics.onlineConnections, 0, ClusterConstant.ONLINE_CONNECTION_THRESHOLD);
        double throughputScore = normalize(metrics.dataThroughput, 0, ClusterConstant.THROUGHPUT_THRESHOLD);
        double appScore = queueScore * ClusterConstant.QUEUE_WEIGHT +
                activateConnScore * ClusterConstant.ACTIVATE_CONNECTION_WEIGHT +
                onlineConnScore * ClusterConstant.ONLINE_CONNECTION_WEIGHT +
                throughputScore * ClusterConstant.THROUGHPUT_WEIGHT;

        // 计算总体负载分数
        return machineScore * ClusterConstant.MACHINE_WEIGHT + appScore * ClusterConstant.SERVICE_WEIGHT;
    }

    /**
     * Health fails downward, so it is tested with <=, while every other metric fails upward and is
     * tested with >=.
     */
    private boolean exceedThreshold(LoadMetrics metrics) {
        return metrics.cpuUtilization >= ClusterConstant.CPU_THRESHOLD ||
                metrics.memoryUtilization >= ClusterConstant.MEM_THRESHOLD  ||
                metrics.health <= ClusterConstant.HEALTH_THRESHOLD ||

                metrics.queueBacklog >= ClusterConstant.QUEUE_THRESHOLD  ||
                metrics.activateConnections >= ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD  ||
                metrics.onlineConnections >= ClusterConstant.ONLINE_CONNECTION_THRESHOLD  ||
                metrics.dataThroughput >= ClusterConstant.THROUGHPUT_THRESHOLD;
    }

    /**
     * Clamps value into min..max and scales it to 0-100; for example, value 250 with min 0 and max
     * 1000 gives 25.0.
     */
    private double normalize(long value, long min, long max) {
        if (value < min) return 0;
        if (value > max) return 100;
        return ((double) (value - min) / (max - min)) * 100;
    }

    // 轮询降级时下一个候选服务的下标
    private int fallbackIndex = 0;

    /**
     * Reads the index with a modulo so that a shrunken list still yields a valid index, then
     * advances it. For example, with three services and index 2 it returns the third service and
     * resets the index to 0. Callers pass a non-empty list, because recommendService returns early
     * when serviceInfo is empty.
     */
    private String getFallbackMachine(List<String> serviceList) {
        String machine = serviceList.get(fallbackIndex % serviceList.size());
        fallbackIndex = (fallbackIndex + 1) % serviceList.size();
        logger.warn("iiot_service_load_score --> service metrics is null, fallback to {}, serviceList:{}", machine, JSONObject.toJSONString(serviceList));
        return machine;
    }
}
