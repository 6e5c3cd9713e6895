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
 *  功能描述：指标redis存储
 */
@Model(name = "iiot_metrics_redis_store", type = Model.ModelType.Data, displayName = "指标redis存储仓库", displayFormat = "{name}")
public class MetricsRedisScore extends BaseModel<MetricsRedisScore> {

    /**
     * Unused within this class.
     */
    private static final Logger logger = LoggerFactory.getLogger(MetricsRedisScore.class);

    /**
     * Starts at 0 and is only set by init; it is not read anywhere in this class.
     */
    private Integer estimateDataSize = 0;

    public void init(RecordSet rs) {
        // Number of samples that fit in the retention window. For example, a 3600-second window
        // sampled every 60 seconds gives 60.
        estimateDataSize = ClusterConstant.METRICS_STORE_DURATION / ClusterConstant.METRICS_SAMPLING_FREQUENCY;
    }

    /**
     * 添加服务指标
     *
     * @param metricsType 指标类别
     * @param replicaName 服务/容器/机器名称
     * @param metrics  指标
     */
    public void addServiceMetricsByReplicaName(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, Map<String, Object> metrics) {
        // Each metrics type and replica gets its own sorted set, so data for different replicas
        // never mixes.
        String key = this.getKey(metricsType, replicaName);
        this.addMetrics(rs, key, metrics);
    }


    /**
     * 根据replicaName查询某个时间范围内的指标
     * ms时间戳
     * @param metricsType 指标类别
     * @param replicaName 服务/容器/机器名称
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @return 指标
     */
    public List<Map<String, Object>> queryByTimeRange(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, long startTime, long endTime) {
        // 服务zset key， 机器名，时间戳， KV： 指标KEY， 指标value
        String key = this.getKey(metricsType, replicaName);
        // Scores are stored as epoch seconds, so millisecond bounds are divided by 1000 first. For
        // example, 1700000000000 becomes 1700000000.
        startTime = DateUtil.isMillisecondTimestamp(startTime) ? startTime / 1000L : startTime;
        endTime = DateUtil.isMillisecondTimestamp(endTime) ? endTime / 1000L : endTime;

        // Both bounds are passed as strings and are inclusive, so a sample scored exactly at
        // startTime or endTime is returned.
        List<String> range = (List<String>) ClusterConstant.Rs.RS_REDIS.call("zrangeByScore", rs, key, String.valueOf(startTime), String.valueOf(endTime));
        if (CollectionUtils.isEmpty(range)) {
            logger.info("MetricsRedisScore->queryByTimeRange未查询到数据[{}, {}, {}, {}]", key, replicaName, startTime, endTime);
            // Returns null rather than an empty list when nothing matches, so callers must
            // null-check.
            return null;
        }
        // Each member was stored as a JSON string and is parsed back into a map, keeping the order
        // Redis returned.
        List<Map<String, Object>> result = range.stream().map(r -> (Map<String, Object>) JSONObject.parseObject(r, Map.class)).collect(Collectors.toList());
        return result;
    }

    /**
     * 根据replicaName获取最新指标
     *
     * @param metricsType 指标类别
     * @param replicaName 服务/容器/机器名称
     * @param count 数量
     * @return 指标
     */
    public List<Map<String, Object>> getLatestData(RecordSet rs, MonitorMetricsEnums.MetricsType metricsType, String replicaName, int count) {
        // 服务zset key， 机器名，时间戳， KV： 指标KEY， 指标value
        String key = this.getKey(metricsType, replicaName);

        // For example, count 10 gives start -10 and end -1, the rank range of the newest samples;
        // all scores are read newest first and only the first count entries are kept below.
        long start = 0 - count;
        long end = -1;

        List<String> zrevrange = (List<String>) ClusterConstant.Rs.RS_REDIS.call("zrevrangeByScore", rs, key, "+inf", "-inf");
        if (CollectionUtils.isEmpty(zrevrange)) {
            logger.info("MetricsRedisScore->getLatestData未查询到数据[{}, {}, {}, {}]", key, replicaName, start, end);
            // Returns null rather than an empty list when nothing is found.
            return null;
        }
        List<Map<String, Object>> result = zrevrange.stream().limit(Math.max(count, 0)).map(r -> (Map<String, Object>) JSONObject.parseObject(r, Map.class)).collect(Collectors.toList());
        return result;
    }

    /**
     * 根据指标类型和机器名称获取KEY
     * @param metricsType 指标类型
     * @param replicaName 机器名称
     * @return  key
     */
    private String getKey(MonitorMetricsEnums.MetricsType metricsType, String replicaName) {
        // Only CONTAINER and SERVICE build a prefixed key; MACHINE and any other type give an
        // empty key.
        String resultKey;
        switch (metricsType) {
            case MACHINE:
                resultKey = "";
                break;
            case CONTAINER:
                resultKey = "iiot:cluster:metrics:container:zset:" + replicaName; // 容器指标存储前缀
                break;
            case SERVICE:
                resultKey = "iiot:cluster:metrics:service:zset:" + replicaName; // 服务指标存储前缀
                break;
            default:
                resultKey = "";
                break;
        }

        return resultKey;
    }

    /**
     * 添加指标
     * @param key key
     * @param metrics 指标
     */
    private void addMetrics(RecordSet rs, String key, Object metrics) {
        // 时间戳
        long timestamp = System.currentTimeMillis() / 1000;
        // 添加数据
        double score = timestamp;
        // zadd key, score, member
        ClusterConstant.Rs.RS_REDIS.call("saddOne", rs, key, score, JSONObject.toJSONString(metrics));

        // 移除零界点之前的数据
        long minScore = timestamp - ClusterConstant.METRICS_STORE_DURATION;
        // zremrangeByScore key, [0, minScore]
        ClusterConstant.Rs.RS_REDIS.call("zremrangeByScore", rs, key, String.valueOf(0), String.valueOf(minScore));

        // 重新设置数据失效
        // expire key, seconds
        ClusterConstant.Rs.RS_REDIS.call("expire", rs, key, ClusterConstant.METRICS_STORE_DURATION * 2);
    }
}
