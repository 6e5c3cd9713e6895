/*
 * Runs against two engine hosts set up by ClusterHosts: this JVM as REPLICA_A and a peer process
 * as REPLICA_B. boot waits until both replicas are in the Redis registry hash and both have been
 * scored, so every test can count on two live services; stop ends the peer. Tests read
 * iiot_metrics_manager state, call the front-end proxy over JSON-RPC, change thresholds through
 * iiot_system_configuration rows and wait for ClusterConstant to follow, and use reflection to run
 * private Startup methods at once. Each test restores in finally what it changed, and the
 * threshold test also waits for the restored values.
 */
package com.lanrilor.iiot.apps.clustermanager;

import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.REPLICA_A;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.REPLICA_B;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.RUN;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.clustermanager.common.LoadMetrics;
import com.lanrilor.iiot.apps.clustermanager.common.ServiceInfo;
import com.lanrilor.iiot.wecom.WeComStub;
import com.lanrilor.snest.engine.core.Registry;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 1 and 2 of the cluster manager with two hosts (this JVM and a child process) in distributed
 * mode: the service registry and the metrics pulled over JSON-RPC, the monitor view and its
 * history in Redis, scoring with live settings, and the cluster-monitor message policy on top.
 */
class ClusterManagerJobsTest {

    @BeforeAll
    static void boot() {
        // The engine is brought up through ClusterHosts before any model is read through meta().
        ClusterHosts.engine();
        RecordSet redis = meta().get("redis_utils");
        // Registration of the peer process can take a while, so up to 30000 ms is allowed for both
        // replica names to appear as hash keys.
        assertTrue(ClusterHosts.waitFor(30000, () -> {
            Map<String, String> map = meta().get("redis_utils").call("hgetAll", "iiot:cluster:service:map");
            return map != null && map.containsKey(REPLICA_A) && map.containsKey(REPLICA_B);
        }), "both replicas registered");
        // This only checks that the redis_utils model exists on this host.
        assertNotNull(redis);
        // Tests that read load scores rely on both services having been scored before they start.
        ClusterHosts.awaitBothScored();
    }

    @AfterAll
    static void stop() {
        ClusterHosts.stopPeer();
    }

    /**
     * Builds a map from alternating key and value arguments: values("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException, and a key that is not a String
     * throws ClassCastException.
     */
    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void everyServicesMetricsArePulledOverJsonRpcAndKept() {
        Map<String, ServiceInfo> services = meta().get("iiot_metrics_manager").call("getServiceInfo");
        // Each replica's endpoint is the loopback address with the port of its own host.
        assertEquals("127.0.0.1:" + ClusterHosts.port(), services.get(REPLICA_A).endpoint);
        assertEquals("127.0.0.1:" + ClusterHosts.peerPort(), services.get(REPLICA_B).endpoint);

        // the monitor view: one row per service, with container, service and JVM figures
        List<Map<String, Object>> rows = meta().get("iiot_cluster_monitor").search(Filter.equal("serviceName", REPLICA_B),
                Collections.singletonList("*"), 1, 0, "");
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals("ONLINE", row.get("status"));
        // String.valueOf then parseDouble accepts the figure whether it is stored as a number or
        // as text.
        assertTrue(Double.parseDouble(String.valueOf(row.get("cpuUtilization"))) >= 0, row.toString());
        assertTrue(Double.parseDouble(String.valueOf(row.get("headHeapUsage"))) > 0, row.toString());
        assertNotNull(row.get("totalQueueMessages"), row.toString());

        // both services scored from their figures
        Map<String, LoadMetrics> load = meta().get("iiot_metrics_manager").call("getServiceLoadMetrics");
        assertTrue(load.containsKey(REPLICA_A) && load.containsKey(REPLICA_B), load.keySet().toString());

        // the history in Redis, read back through the front end's services
        long now = System.currentTimeMillis();
        // The proxy is called on this host's port. The window is the last 60000 ms, passed as
        // millisecond strings.
        JSONObject wave = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_monitor_proxy", "getMachineAndContainerMonitorByService",
                values("query", values("serviceName", REPLICA_B, "startTs", String.valueOf(now - 60_000), "endTs", String.valueOf(now))));
        JSONObject result = wave.getJSONObject("result");
        assertNotNull(result, wave.toJSONString());
        assertFalse(result.getJSONArray("xAxis").isEmpty(), wave.toJSONString());
        // At least one cpuUtilization point in the window must be non-null.
        assertTrue(result.getJSONObject("yAxis").getJSONArray("cpuUtilization").stream().anyMatch(v -> v != null), result.toJSONString());

        // Filtered to REPLICA_B, the combined view must hold one entry that carries both container
        // and jvm objects.
        JSONObject monitor = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_monitor_proxy", "getClusterServiceInfoAndMonitor",
                values("query", values("serviceName", REPLICA_B)));
        JSONArray list = monitor.getJSONArray("result");
        assertEquals(1, list.size(), monitor.toJSONString());
        assertEquals(REPLICA_B, list.getJSONObject(0).getString("serviceName"));
        assertNotNull(list.getJSONObject(0).getJSONObject("container"));
        assertNotNull(list.getJSONObject(0).getJSONObject("jvm"));
    }

    @Test
    void aServiceThatStopsAnsweringIsCountedAndAnOfflineNoticeMarksIt() {
        // Port 1 on the loopback address refuses connections, so every pull from this entry fails.
        String ghost = "iiot-svc-x-" + RUN;
        RecordSet redis = meta().get("redis_utils");
        ServiceInfo info = new ServiceInfo();
        info.serviceName = ghost;
        info.endpoint = "127.0.0.1:1";
        info.status = "ONLINE";
        // The entry is written straight into the registry hash, with no host behind it.
        redis.call("hset", "iiot:cluster:service:map", ghost, JSON.toJSONString(info));
        try {
            meta().get("iiot_metrics_manager").call("refreshServiceInfoAndLoadMetrics");
            Map<String, ServiceInfo> services = meta().get("iiot_metrics_manager").call("getServiceInfo");
            // One refresh is enough to record at least one failed request for the ghost.
            assertTrue(services.get(ghost).getRequestFailCount() >= 1);
            Map<String, LoadMetrics> load = meta().get("iiot_metrics_manager").call("getServiceLoadMetrics");
            // The ghost has no figures and is left out of the load map, while the real peer is
            // still scored.
            assertFalse(load.containsKey(ghost));
            assertTrue(load.containsKey(REPLICA_B));

            // a status notice on the Redis channel (as base's notify sends when a replica stops)
            ServiceInfo off = new ServiceInfo();
            off.serviceName = ghost;
            off.status = "OFFLINE";
            redis.call("publish", "iiotChannel:ClusterServiceStatus", JSON.toJSONString(off));
            // The published notice is expected to rewrite the ghost's hash entry to OFFLINE within
            // 10000 ms.
            assertTrue(ClusterHosts.waitFor(10000, () -> {
                String now = meta().get("redis_utils").call("hget", "iiot:cluster:service:map", ghost);
                return now != null && "OFFLINE".equals(JSON.parseObject(now).getString("status"));
            }));
        } finally {
            // The entry is removed first, and only then is refreshServiceInfo called, so the
            // manager reads the registry without the ghost.
            redis.call("hdel", "iiot:cluster:service:map", List.of(ghost));
            meta().get("iiot_metrics_manager").call("refreshServiceInfo");
        }
    }

    /** Sets a system configuration row (made when missing); the change reaches every host over Redis. */
    private static void setting(String key, String value) {
        RecordSet config = meta().get("iiot_system_configuration");
        RecordSet row = config.find(Filter.equal("key", key), 1, 0, "");
        if (!row.any()) {
            config.create(values("key", key, "value", "", "name", key));
            row = meta().get("iiot_system_configuration").find(Filter.equal("key", key), 1, 0, "");
        }
        row.update(values("value", value));
    }

    @Test
    void theLeastLoadedServiceIsRecommendedAndSettingsChangeLive() {
        // thresholds no machine reaches while the tests run (CPU and health vary with the load)
        setting("cpu_threshold", "101");
        setting("health_threshold", "-1");
        try {
            // Both static constants on this host must change before scoring, or the old thresholds
            // would apply.
            assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.CPU_THRESHOLD == 101 && ClusterConstant.HEALTH_THRESHOLD == -1));
            meta().get("iiot_metrics_manager").call("refreshServiceInfoAndLoadMetrics");
            String best = meta().get("iiot_service_load_score").call("recommendService");
            List<Map<String, Object>> scored = meta().get("iiot_service_load_score").call("recommendServiceList");
            assertTrue(Arrays.asList(REPLICA_A, REPLICA_B).contains(best), best);
            assertEquals(2, scored.size(), scored.toString());
            double first = (Double) scored.get(0).get("score");
            double second = (Double) scored.get(1).get("score");
            // The list is ascending by score, and the first is below 90, which is the score of a
            // service over the threshold.
            assertTrue(first <= second && first < 90, scored.toString());
            // the pick has the lowest score (both hosts share one machine's figures, so they may tie)
            assertEquals(first, scored.stream().filter(s -> best.equals(s.get("service")))
                    .mapToDouble(s -> (Double) s.get("score")).findFirst().orElse(-1), 0.0, scored.toString());

            // a CPU threshold of 0 %: every service is over it and scores 90; the pick goes round in turn
            setting("cpu_threshold", "0");
            // Only the CPU threshold changed here, so this wait checks only that constant.
            assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.CPU_THRESHOLD == 0));
            String one = meta().get("iiot_service_load_score").call("recommendService");
            List<Map<String, Object>> all90 = meta().get("iiot_service_load_score").call("recommendServiceList");
            assertTrue(all90.stream().allMatch(s -> ((Double) s.get("score")) == 90.0), all90.toString());
            // The first pick is the head of the list.
            assertEquals(one, all90.get(0).get("service"));
            String two = meta().get("iiot_service_load_score").call("recommendService");
            // With both services tied at 90, a second call must pick the other service.
            assertTrue(!one.equals(two), one + " " + two);
        } finally {
            // Restores 80 and 70 even after a failure. The wait after the block checks that the
            // values came back.
            setting("cpu_threshold", "80");
            setting("health_threshold", "70");
        }
        assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.CPU_THRESHOLD == 80 && ClusterConstant.HEALTH_THRESHOLD == 70));
    }

    /** A host whose default locale writes decimal commas still scores and recommends its services. */
    @Test
    void servicesAreScoredUnderALocaleWithDecimalCommas() {
        // The default locale is JVM-wide, so it is restored in finally. Under GERMANY, 0.5 is
        // written as "0,5".
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            String best = meta().get("iiot_service_load_score").call("recommendService");
            List<Map<String, Object>> scored = meta().get("iiot_service_load_score").call("recommendServiceList");
            assertTrue(Arrays.asList(REPLICA_A, REPLICA_B).contains(best), best);
            assertEquals(2, scored.size(), scored.toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    /** A start applies the stored settings though other settings rows are missing. */
    @Test
    void aStartAppliesTheStoredSettingsWhenOthersAreMissing() throws Exception {
        // The test needs the metrics_sampling_frequency row to be absent. If another test created
        // it, this check fails first.
        assertFalse(meta().get("iiot_system_configuration").find(Filter.equal("key", "metrics_sampling_frequency"), 1, 0, "").any());
        setting("cpu_threshold", "7");
        try {
            assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.CPU_THRESHOLD == 7));
            ClusterConstant.CPU_THRESHOLD = 80; // as a new process holds it before its start
            // The Startup instance is fetched from the Registry by class name, and its private
            // initConfig is then called with the startup model's RecordSet. The expected result is
            // that the stored 7 replaces the 80.
            Object startup = Registry.instance(Class.forName("com.lanrilor.iiot.apps.clustermanager.model.Startup"));
            Method init = startup.getClass().getDeclaredMethod("initConfig", RecordSet.class);
            init.setAccessible(true);
            init.invoke(startup, meta().get("iiot_cluster_manager_startup"));
            assertEquals(7, ClusterConstant.CPU_THRESHOLD);
        } finally {
            setting("cpu_threshold", "80");
        }
    }

    /** The message policy app's 60 s check reads the monitor view: a policy met by a service sends. */
    @Test
    void theClusterMonitorPolicyCheckSendsForAServiceThatMeetsIt() throws Exception {
        // The hook receives webhook posts and records them for received().
        WeComStub hook = WeComStub.start(0);
        String policy = null;
        try {
            String user = meta().get("rbac_user").create(values("login", "cm_" + RUN, "name", "CM", "mobile", "13800000000")).getId();
            String group = meta().get("iiot_messagepush_receive_group").create(values("name", "cmg_" + RUN)).getId();
            // batch_update puts the new user into the receive group.
            meta().get("iiot_messagepush_receive_group_detail").call("batch_update", group, new java.util.HashSet<>(List.of(user)));
            // The channel posts to the local hook, with the run id as the key query value.
            String channel = meta().get("iiot_messagepush_channel").create(values("type_key", "webhook", "name", "cmh_" + RUN,
                    "webhook_url", "http://127.0.0.1:" + hook.port() + "/cgi-bin/webhook/send?key=" + RUN)).getId();
            // The template fills in #serviceName# and #headHeapUsage#, so a sent message starts
            // with REPLICA_B followed by " heap".
            String template = meta().get("iiot_messagepush_template").create(values("type_key", "webhook", "name", "cmt_" + RUN,
                    "content", "#serviceName# heap #headHeapUsage#", "content_type", "text")).getId();
            // Both clauses are joined by "&". Heap usage above 0 and CPU at least 0 both hold for
            // a running service, as the metrics test above asserts.
            String condition = "[\"&\", [\"a\", \"=\", {\"metric\": \"headHeapUsage\", \"symbol\": \">\", \"value\": \"0\"}],"
                    + " [\"b\", \"=\", {\"metric\": \"cpuUtilization\", \"symbol\": \">=\", \"value\": \"0\"}]]";
            // The enabled policy watches only REPLICA_B. channel_configs is stored as a JSON
            // string that links the channel and the template.
            policy = meta().get("iiot_message_sendpolicy_clustermanager").create(values("name", "cmp_" + RUN, "is_enable", "1",
                    "condition_script", condition, "monitor_services", List.of(REPLICA_B), "receive_group_ids", List.of(group),
                    "channel_configs", JSON.toJSONString(List.of(values("channel_type", "webhook", "channel_id", channel, "template_id", template))))).getId();

            // The private check is run once through reflection, with the policy app's startup
            // RecordSet.
            Object startup = Registry.instance(Class.forName("com.lanrilor.iiot.apps.messagepolicyclustermanager.model.Startup"));
            Method check = startup.getClass().getDeclaredMethod("check", RecordSet.class);
            check.setAccessible(true);
            check.invoke(startup, meta().get("iiot_message_policy_cluster_manager_startup"));
            // Delivery to the hook happens apart from the check, so received messages are polled
            // for up to 10000 ms.
            assertTrue(ClusterHosts.waitFor(10000, () -> hook.received().stream().anyMatch(m -> String.valueOf(m).contains(REPLICA_B + " heap"))),
                    hook.received().toString());
        } finally {
            // policy stays null if creating it threw, in which case there is nothing to delete.
            if (policy != null) {
                meta().get("iiot_message_sendpolicy_clustermanager").browse(policy).delete();
            }
            hook.stop();
        }
    }
}
