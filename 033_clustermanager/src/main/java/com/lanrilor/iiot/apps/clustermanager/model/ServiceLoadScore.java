/*
 * Ranks the known services by a weighted load score and picks the one with the lowest score.
 * recommendService gets service info and load metrics from the metrics manager record set held in
 * ClusterConstant. It skips services that have no metrics or are not ONLINE, and scores the rest
 * through calculateLoadScore, which uses exceedThreshold and normalize. It then publishes a sorted
 * score list, which recommendServiceList returns. When no metrics exist or no service qualifies,
 * getFallbackMachine rotates through the services round-robin. The weights and thresholds are
 * statics in ClusterConstant, filled by Startup's configuration load.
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务负载评分
 */
@Model(name = "iiot_service_load_score", type = Model.ModelType.Data, displayName = "服务负载评分", displayFormat = "{name}")
public class ServiceLoadScore extends BaseModel<ServiceLoadScore> {

    private static final Logger logger = LoggerFactory.getLogger(ServiceLoadScore.class);

    /**
     * Lowest-scoring service from the latest scored run; it is cleared at the start of each run so
     * a stale pick never survives.
     */
    private String bestMachine;
    /**
     * Replaced by a new list at the end of each scored run, so a list already handed out by
     * recommendServiceList is never changed afterwards.
     */
    private List<Map<String, Object>> scoreServiceList = new ArrayList<>();

    public void init() {
    }

    @MethodService(name = "recommendServiceList", description = "推荐服务列表", auth = "recommendServiceList")
    public List<Map<String, Object>> recommendServiceList() {
        // Stays empty until a run reaches the scoring loop; early returns for missing info or
        // metrics leave the previous list in place.
        return scoreServiceList;
    }

    /**
     * 1. 服务：应用程序级指标
     * 2. 机器：CPU/内存使用率、机器综合健康度
     */
    public String recommendService(RecordSet rs) {

        // Both maps are keyed by service name; the loop walks serviceInfo's keys, so metrics for
        // services without info are ignored.
        Map<String, ServiceInfo> serviceInfo = (Map<String, ServiceInfo>) ClusterConstant.Rs.RS_METRICS_MANAGER.call("getServiceInfo");
        Map<String, LoadMetrics> loadMetrics = (Map<String, LoadMetrics>) ClusterConstant.Rs.RS_METRICS_MANAGER.call("getServiceLoadMetrics");
        // Returns null here because getFallbackMachine takes a modulo by the list size and cannot
        // handle zero services.
        if (MapUtils.isEmpty(serviceInfo)) {
            return null;
        }
        List<String> serviceList = new ArrayList<>(serviceInfo.keySet());
        // With no metrics at all, no score can be computed, so round-robin chooses and the old
        // score list is kept.
        if (loadMetrics.isEmpty()) {
            return getFallbackMachine(serviceList);
        }

        String bestService = null;
        double minScore = Double.MAX_VALUE;
        List<Map<String, Object>> tmpServiceScoreList = new ArrayList<>();
        bestMachine = null;

        for (String service : serviceList) {
            LoadMetrics metrics = loadMetrics.get(service);
            // Services that are offline or unmeasured are left out of both the pick and the
            // published list.
            if (metrics == null || !Objects.equals(serviceInfo.get(service).status, "ONLINE")) {
                logger.warn("iiot_service_load_score -->service {} metrics is null or status is not online", service);
                continue;
            }
            double score = calculateLoadScore(metrics);
            // The comparison is strict, so on a tie the earlier service in key-set order wins.
            if (score < minScore) {
                minScore = score;
                bestMachine = service;
            }

            tmpServiceScoreList.add(new HashMap<String, Object>() {{
                put("service", service);
                // The score is rounded to two decimals with Locale.ROOT so the dot separator
                // parses back, e.g. 41.237 becomes 41.24; the pick above uses the unrounded value.
                put("score", new Double(String.format(Locale.ROOT, "%.2f", score)));
                put("mqttAddress", serviceInfo.get(service).mqttAddress);
            }});
        }
        // Sorts ascending, so the first entry has the lowest rounded score; entries lacking a
        // score compare as equal.
        tmpServiceScoreList.sort((o1, o2) -> {
            Object score1 = o1.get("score");
            Object score2 = o2.get("score");
            if (score1 != null && score2 != null) {
                return ((Double) score1).compareTo((Double) score2);
            }
            return 0;
        });
        scoreServiceList = tmpServiceScoreList;

        // bestMachine is still null only when every service was skipped.
        String result = bestMachine != null ? bestMachine : getFallbackMachine(serviceList);
        logger.info("iiot_service_load_score --> recommend service:{}, scoreServiceList:{}", result, JSONObject.toJSONString(scoreServiceList));
        return result;
    }

    /**
     * 负载评分 = 机器负载 * 权重 + 服务负载 * 权重
     * @param metrics 负载指标
     */
    private double calculateLoadScore(LoadMetrics metrics) {
        // Any single breach replaces the weighted formula with a flat 90.
        if (exceedThreshold(metrics)) {
            return 90;
        }

        // 机器负载评分
        double machineScore = metrics.cpuUtilization * ClusterConstant.CPU_WEIGHT
                + metrics.memoryUtilization * ClusterConstant.MEM_WEIGHT
                + (100 - metrics.health.intValue()) * ClusterConstant.HEALTH_WEIGHT;

        // 服务负载评分
        double queueScore = normalize(metrics.queueBacklog.intValue(), 0, ClusterConstant.QUEUE_THRESHOLD);
        double activateConnScore = normalize(metrics.activateConnections.intValue(), 0, ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD);
        double onlineConnScore = normalize(metrics.onlineConnections.intValue(), 0, ClusterConstant.ONLINE_CONNECTION_THRESHOLD);
        double throughputScore = normalize(metrics.dataThroughput.intValue(), 0, ClusterConstant.THROUGHPUT_THRESHOLD);

        double appScore = queueScore * ClusterConstant.QUEUE_WEIGHT
                + activateConnScore * ClusterConstant.ACTIVATE_CONNECTION_WEIGHT
                + onlineConnScore * ClusterConstant.ONLINE_CONNECTION_WEIGHT
                + throughputScore * ClusterConstant.THROUGHPUT_WEIGHT;

        // 负载评分 = 机器负载 * 权重 + 服务负载 * 权重
        return machineScore * ClusterConstant.MACHINE_WEIGHT + appScore * ClusterConstant.SERVICE_WEIGHT;
    }

    /**
     * 判断是否超出阈值
     * @param metrics 负载指标
     */
    private boolean exceedThreshold(LoadMetrics metrics) {
        // Load metrics breach at or above their limit, while health breaches at or below it, since
        // low health means trouble.
        return metrics.cpuUtilization >= ClusterConstant.CPU_THRESHOLD ||
               metrics.memoryUtilization >= ClusterConstant.MEM_THRESHOLD ||
               metrics.health.intValue() <= ClusterConstant.HEALTH_THRESHOLD ||
               metrics.queueBacklog.intValue() >= ClusterConstant.QUEUE_THRESHOLD ||
               metrics.activateConnections.intValue() >= ClusterConstant.ACTIVATE_CONNECTION_THRESHOLD ||
               metrics.onlineConnections.intValue() >= ClusterConstant.ONLINE_CONNECTION_THRESHOLD ||
               metrics.dataThroughput.intValue() >= ClusterConstant.THROUGHPUT_THRESHOLD;
    }

    /**
     * 归一化
     * @param value 值
     * @param min 最小值
     * @param max 最大值
     */
    private double normalize(long value, long min, long max) {
        // Clamps the result to the range 0..100.
        if (value < min) {
            return 0;
        }
        if (value > max) {
            return 100;
        }
        // Example: a backlog of 2500 with min 0 and max 10000 gives 2500 / 10000 * 100 = 25.0.
        return (double) (value - min) / (max - min) * 100;
    }

    /**
     * Round-robin cursor that persists across calls on this instance.
     */
    private int fallbackIndex = 0;
    private String getFallbackMachine(List<String> serviceList) {
        // Wraps first because the list may have shrunk since the last call; for example, index 3
        // with 2 services becomes 1.
        fallbackIndex = fallbackIndex % serviceList.size();
        String machine = serviceList.get(fallbackIndex);
        fallbackIndex = (fallbackIndex + 1) % serviceList.size();
        logger.warn("iiot_service_load_score --> service metrics is null, fallback to {}, serviceList:{}", machine, JSONObject.toJSONString(serviceList));
        return machine;
    }
}
