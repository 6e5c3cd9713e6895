/*
 * Keeps per-replica time series of metrics in Redis sorted sets, one key per metrics type and
 * replica, with each member a JSON map scored by its write time in epoch seconds.
 * addServiceMetricsByReplicaName builds the key with getKey and hands off to addMetrics.
 * queryByTimeRange and getLatestData read from that same key, either as a score window or as the
 * newest samples. Every Redis command goes through the RS_REDIS service on the caller's RecordSet,
 * and each write also trims samples older than METRICS_STORE_DURATION, so reads only see that
 * window.
 */
package com.lanrilor.iiot.apps.clustermanager.model.store;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.enums.MonitorMetricsEnums;
import com.lanrilor.iiot.apps.clustermanager.utils.DateUtil;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.BaseModel;
import com.lanrilor.snest.sdk.annotation.meta.Model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 指标redis 存储仓库
 */
@Model(
        name = "iiot_metrics_redis_store", type = Model.ModelType.Data, displayName = "指标redis存储仓库", displayFormat = "{name}"
)
public class MetricsRedisScore extends BaseModel<MetricsRedisScore> {

    private final static Logger logger = LoggerFactory.getLogger(MetricsRedisScore.class);
    /**
     * Set only by init, as the integer quotient of the storage duration and sampling frequency
     * constants; for example 3600 / 10 would give 360, and any remainder is dropped. It stays 0
     * until init runs.
     */
    private Integer estimateDataSize = 0;

    public void init(RecordSet rs) {
        estimateDataSize = ClusterConstant.METRICS_STORE_DURATION / ClusterConstant.METRICS_SAMPLING_FREQUENCY;
    }

    /**
     * Serializes the map to JSON and stores it under the key for this type and replica, scored at
     * the current second.
     */
    public void addServiceMetricsByReplicaName(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, Map<String, Object> metrics) {
        String key = getKey(metricsType, replicaName);
        addMetrics(rs, key, metrics);
    }

    public List<Map<String, Object>> queryByTimeRange(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, long startTime, long endTime) {
        String key = getKey(metricsType, replicaName);
        // Convert timestamps to seconds if they are in milliseconds
        startTime = DateUtil.isMillisecondTimestamp(startTime) ? startTime / 1000 : startTime;
        endTime = DateUtil.isMillisecondTimestamp(endTime) ? endTime / 1000 : endTime;
        // Both bounds are inclusive score limits, and members come back oldest first before each
        // is parsed back into a map.
        List<String> range = (List<String>) ClusterConstant.Rs.RS_REDIS.call("zrangeByScore", rs, key, String.valueOf(startTime), String.valueOf(endTime));
        if (CollectionUtils.isEmpty(range)) {
            logger.info("MetricsRedisScore->queryByTimeRange未查询到数据[{}, {}, {}, {}]", key, replicaName, startTime, endTime);
            // Returns null rather than an empty list when the key is missing or nothing falls in
            // the window, so callers must check for null.
            return null;
        }
        return range.stream()
                .map(r -> {
                    Map<String, Object> map = JSONObject.parseObject(r, Map.class);
                    return map;
                }).collect(Collectors.toList());
    }

    /**
     * 获取最新的数据
     */
    public List<Map<String, Object>> getLatestData(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, int count) {
        String key = getKey(metricsType, replicaName);
        long start = -count;
        long end = -1;
        // start and end are the rank range of the newest samples, not scores: all scores are read
        // newest first and only the first count entries are kept below.
        List<String> zrevrange = (List<String>) ClusterConstant.Rs.RS_REDIS.call("zrevrangeByScore", rs, key, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        if (CollectionUtils.isEmpty(zrevrange)) {
            logger.info("MetricsRedisScore->getLatestData未查询到数据[{}, {}, {}, {}]", key, replicaName, start, end);
            return null;
        }
        // Keeps the first count members of the newest-first list, so with five stored samples and
        // count 2 the two latest come back, newest first. A count of zero or below yields an empty
        // list, while an empty key still yields null.
        return zrevrange.stream().limit(Math.max(count, 0))
                .map(r -> {
                    Map<String, Object> map = JSONObject.parseObject(r, Map.class);
                    return map;
                }).collect(Collectors.toList());
    }


    /**
     * CONTAINER, SERVICE and JVM get a replica-specific key. MACHINE and any other type map to the
     * empty string, so every replica name lands on that same key. A null metricsType throws
     * NullPointerException at the switch.
     */
    private String getKey(MonitorMetricsEnums.MetricsType metricsType, String replicaName) {
        switch (metricsType) {
            case MACHINE:
                return "";
            case CONTAINER:
                return "iiot:cluster:metrics:container:zset:" + replicaName;
            case SERVICE:
                return "iiot:cluster:metrics:service:zset:" + replicaName;
            case JVM:
                return "iiot:cluster:metrics:jvm:zset:" + replicaName;
            default:
                return "";
        }
    }

    /***
     * 添加数据到redis中，并清除过期的数据
     */
    private void addMetrics(RecordSet rs, String key, Object metrics) {
        // Get the current timestamp in seconds
        long timestamp = System.currentTimeMillis() / 1000;
        // Add the new metrics to the Redis sorted set
        double score = timestamp;
        // The sample is added before the trim, and its score equals timestamp, so it stays above
        // minScore and survives whenever the duration is positive. With a 3600-second duration and
        // a write at second T, members scored from 0 through T−3600 inclusive are removed. The
        // expiry is set to twice the duration, so the key disappears only after writes have
        // stopped for that long.
        ClusterConstant.Rs.RS_REDIS.call("saddOne", rs, key, score, JSONObject.toJSONString(metrics));
        // Calculate the minimum score to remove outdated data
        long minScore = timestamp - ClusterConstant.METRICS_STORE_DURATION;
        // Remove outdated data
        ClusterConstant.Rs.RS_REDIS.call("zremrangeByScore", rs, key, String.valueOf(0), String.valueOf(minScore));
        // Set an expire time for the key to prevent it from lingering indefinitely
        ClusterConstant.Rs.RS_REDIS.call("expire", rs, key, ClusterConstant.METRICS_STORE_DURATION * 2);
    }

}
