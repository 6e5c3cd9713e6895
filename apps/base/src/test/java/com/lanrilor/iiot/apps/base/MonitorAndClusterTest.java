/*
 * Checks the base app's health and monitoring models, both through the engine's Meta and over
 * TestEngine.rpc, and checks the cluster registry in Redis. The startup-status tests write a
 * status row, read the overall health from getAllSystemHealthy, and always delete that row in
 * finally so it cannot mark the system unhealthy for other tests. The metrics tests read live
 * machine, container and JVM figures, and briefly point the static Prometheus query URL at a
 * closed port. The cluster test listens on the status topic, drives iiot_cluster_notify through
 * init and stop, and puts the replica's registry entry back as it was.
 */
package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.base.common.BaseConstants;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.redisson.api.RTopic;
import org.redisson.client.codec.StringCodec;

/**
 * Health and monitoring (iiot_base_monitor, iiot_machine_monitor, iiot_jvm_monitor, the
 * statistics job) and cluster notices (iiot_cluster_notify).
 */
class MonitorAndClusterTest {

    @Test
    void appStartupStatusAndHealth() {
        // The run id keeps the app name unique, and the name also serves as the row id deleted in
        // finally.
        String app = "iiot_test_" + TestEngine.RUN;
        JSONObject answer = TestEngine.rpc("iiot_base_monitor", "initApp", Map.of("app", app));
        // A successful rpc answer carries a "result" key. The whole answer is printed on failure.
        assertTrue(answer.containsKey("result"), answer.toJSONString());
        RecordSet monitor = TestEngine.meta().get("iiot_base_monitor");
        try {
            monitor.call("updateAppStartupStatus", app, "执行失败", "boom");
            // Serialising and parsing again turns whatever getAllSystemHealthy returns into a
            // plain map with JSON types.
            Map<String, Object> all = JSON.parseObject(JSON.toJSONString(monitor.call("getAllSystemHealthy")));
            // A single app with a failed start is enough to make the overall health false.
            assertEquals(Boolean.FALSE, all.get("health"));
            assertTrue(((List<?>) all.get("unhealthyApp")).contains(app));

            // a blank error is stored as "无", and a finished start is healthy
            monitor.call("updateAppStartupStatus", app, "执行成功", null);
            // The row is looked up by id equal to the app name, reading just the two status
            // columns.
            List<Map<String, Object>> row = monitor.search(Filter.equal("id", app), Arrays.asList("startup_status", "startup_error"), 0, 0, null);
            assertEquals("执行成功", row.get(0).get("startup_status"));
            assertEquals("无", row.get(0).get("startup_error"));
            all = JSON.parseObject(JSON.toJSONString(monitor.call("getAllSystemHealthy")));
            assertFalse(((List<?>) all.get("unhealthyApp")).contains(app));

            // This call reports on the iiot_base app itself, not on the test app, and the test
            // expects it to be healthy.
            JSONObject healthy = TestEngine.rpc("iiot_base_monitor", "getSystemHealthy", Map.of());
            assertEquals(true, healthy.getJSONObject("result").get("health"));
            assertEquals("iiot_base", healthy.getJSONObject("result").get("app"));
            assertNotNull(TestEngine.rpc("iiot_base_monitor", "getAllQueueSize", Map.of()).getJSONArray("result"));
        } finally {
            monitor.browse(app).delete();
        }
    }

    @Test
    void failedModelStartupNamesTheModel() {
        RecordSet monitor = TestEngine.meta().get("iiot_base_monitor");
        // init creates the row with id iiot_base_monitor, which is deleted in finally.
        // updateStartupStatus takes no app, so it writes to that row.
        monitor.call("init");
        try {
            monitor.call("updateStartupStatus", "执行失败", "boom");
            Map<String, Object> all = JSON.parseObject(JSON.toJSONString(monitor.call("getAllSystemHealthy")));
            assertTrue(((List<?>) all.get("unhealthyApp")).contains("iiot_base_monitor"), all.toString());
        } finally {
            monitor.browse("iiot_base_monitor").delete();
        }
    }

    @Test
    void machineAndJvmMetrics() {
        Meta meta = TestEngine.meta();
        Map<String, Map<String, Object>> last = meta.get("iiot_machine_monitor").call("getMachineAndContainerLastMetrics");
        Map<String, Object> container = last.get("container");
        // The container figures come back as Double. Health must lie in the range greater than 0
        // and at most 100.
        assertTrue((Double) container.get("cpuUtilization") >= 0);
        assertTrue((Double) container.get("memoryUtilization") > 0);
        double health = (Double) container.get("health");
        assertTrue(health > 0 && health <= 100, "health " + health);

        // an unreachable Prometheus: each metric falls back to OSHI
        String saved = BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL;
        // Port 1 on the loopback address refuses connections. The field is static and shared, so
        // finally restores it even if the call throws.
        BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL = "http://127.0.0.1:1/api/v1/query";
        try {
            Map<String, String> queries = new LinkedHashMap<>();
            queries.put("cpuCount", "count(node_cpu_seconds_total{instance=\"%s\"})");
            Map<String, Object> node = meta.get("iiot_machine_monitor").call("getNodeMetrics", queries, "node-1");
            // With Prometheus unreachable, cpuCount must equal the processor count this JVM
            // reports.
            assertEquals(Runtime.getRuntime().availableProcessors(), ((Number) node.get("cpuCount")).intValue());
        } finally {
            BaseConstants.IIOT_PROMETHEUS_URL_QUERY_URL = saved;
        }

        Map<String, Object> jvm = meta.get("iiot_jvm_monitor").call("getJvmLastMetrics");
        // headHeapUsed is the key the model returns for used heap, and it is expected to be
        // positive.
        assertTrue(((Number) jvm.get("headHeapUsed")).doubleValue() > 0, jvm.toString());
    }

    @Test
    void jvmNonHeapUsageIsNotNegative() {
        Map<String, Object> jvm = TestEngine.meta().get("iiot_jvm_monitor").call("getJvmLastMetrics");
        assertTrue(((Number) jvm.get("nonHeadNonHeapUsage")).longValue() >= 0, jvm.toString());
    }

    @Test
    void clusterReplicaRegisteredAndStatusPublished() {
        Meta meta = TestEngine.meta();
        RecordSet redis = meta.get("redis_utils");
        RecordSet notify = meta.get("iiot_cluster_notify");
        // The registry hash, keyed by replica name, holds each replica's JSON status entry.
        String map = "iiot:cluster:service:map";
        String replica = BaseConstants.CURRENT_REPLICA_NAME;
        // The entry as it was before the test. Null means there was none, and finally then removes
        // the key rather than rewriting it.
        String before = redis.call("hget", map, replica);
        // The listener runs on a Redisson thread while the test reads the list, hence the
        // concurrent list.
        List<String> statuses = new CopyOnWriteArrayList<>();
        RTopic topic = TestEngine.redis().getTopic("iiotChannel:ClusterServiceStatus", StringCodec.INSTANCE);
        // The listener id is kept so finally can remove exactly this listener from the topic.
        int listener = topic.addListener(String.class, (channel, msg) -> statuses.add(msg));
        try {

            assertTrue((Boolean) notify.call("init"));
            JSONObject info = JSON.parseObject(redis.call("hget", map, replica));
            assertEquals("ONLINE", info.get("status"));
            // The endpoint is stored as CURRENT_ENDPOINT plus ":" plus the server.port setting.
            assertEquals(BaseConstants.CURRENT_ENDPOINT + ":" + ConfigUtils.get("server.port"), info.get("endpoint"));
            // The topic notice arrives apart from init, so the test polls for up to 5000 ms.
            assertTrue(TestEngine.waitFor(5000, () -> statuses.stream().anyMatch(s -> s.contains("ONLINE"))), statuses.toString());

            notify.call("stop");
            // After stop the hash already reads OFFLINE, while the topic notice is again waited
            // for.
            assertEquals("OFFLINE", JSON.parseObject(redis.call("hget", map, replica)).get("status"));
            assertTrue(TestEngine.waitFor(5000, () -> statuses.stream().anyMatch(s -> s.contains("OFFLINE"))), statuses.toString());

            // the 20 s statistics job puts a stale registry entry right again
            meta.get("iiot_base_monitor_job").call("updateStatistics");
            // After the OFFLINE step, updateStatistics must turn the entry back to ONLINE.
            assertEquals("ONLINE", JSON.parseObject(redis.call("hget", map, replica)).get("status"));
        } finally {
            topic.removeListener(listener);
            if (before == null) {
                redis.call("hdel", map, Arrays.asList(replica));
            } else {
                redis.call("hset", map, replica, before);
            }
        }
    }
}
