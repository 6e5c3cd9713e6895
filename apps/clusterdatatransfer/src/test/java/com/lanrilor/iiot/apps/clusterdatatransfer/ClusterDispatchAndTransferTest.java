package com.lanrilor.iiot.apps.clusterdatatransfer;

import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.REPLICA_A;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.REPLICA_B;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.RUN;
import static com.lanrilor.iiot.apps.clustermanager.ClusterHosts.meta;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.clustermanager.ClusterHosts;
import com.lanrilor.iiot.apps.clustermanager.common.ClusterConstant;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * Jobs 3 and 4 with two hosts (this JVM, replica a, and a child process, replica b): a device
 * dispatch announced over Redis with the replica schedule written, and the queue-data transfer
 * between the replicas (status over Redis, data through clusterrpc's JSON-RPC, the timeout).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ClusterDispatchAndTransferTest {
    private static final String HISTORY = "historicalConditionQueue";
    private static final String REALTIME = "realTimeSubscriptionProcessingQueue";
    private static final List<JSONObject> STATUS = new CopyOnWriteArrayList<>();
    private static final List<JSONObject> DISPATCH = new CopyOnWriteArrayList<>();
    private static RedissonClient redis;
    private static String device;

    @BeforeAll
    static void boot() {
        ClusterHosts.engine();
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + ConfigUtils.get("redis.host") + ":" + ConfigUtils.get("redis.port"));
        redis = Redisson.create(config);
        redis.getTopic("iiotChannel:dataTransferStatus", StringCodec.INSTANCE).addListener(String.class, (c, m) -> STATUS.add(JSON.parseObject(m)));
        redis.getTopic("iiotChannel:deviceDispatch", StringCodec.INSTANCE).addListener(String.class, (c, m) -> DISPATCH.add(JSON.parseObject(m)));
        device = ThingEngine.unique("dt");
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, entity_type, is_enable, sie_online, create_date) "
                + "VALUES (?, ?, ?, 'device_model', 'directConn', '1', '1', '3', NOW(3))", device, "dt_" + RUN, device);
        assertTrue(ClusterHosts.waitFor(30000, () -> {
            Map<String, String> map = meta().get("redis_utils").call("hgetAll", "iiot:cluster:service:map");
            return map != null && map.containsKey(REPLICA_A) && map.containsKey(REPLICA_B);
        }));
        ClusterHosts.awaitBothScored();
        // both hosts listen for transfer states before the first dispatch (base subscribes at the dispatch, asynchronously)
        meta().get("iiot_cluster_notify").call("subDataTransferStatusEvent");
        assertTrue(!ClusterHosts.rpc(ClusterHosts.peerPort(), "iiot_base", "iiot_cluster_notify", "subDataTransferStatusEvent", values()).containsKey("error"));
        assertTrue(ClusterHosts.waitFor(10000, () -> redis.getTopic("iiotChannel:dataTransferStatus", StringCodec.INSTANCE).countSubscribers() >= 3));
        // the time-series store consumers of both hosts stop (after their 2 s sleep), so queued rows stay where they are
        meta().get("time_series_store").call("cancelConsume");
        onThingPeer("cancelConsume", values());
        // a start task begun later clears that stop: the Double consumers go for good
        meta().get("time_series_store").call("removeConsumer", "Double", 100);
        onThingPeer("removeConsumer", values("dataType", "Double", "num", 100));
        // a's real-time processor queue gets a consumer (thing starts one only with its websocket port, held by b)
        meta().get("iiot_processor").call("addConsumer", 1);
        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @AfterAll
    static void stop() {
        redis.shutdown();
    }

    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static JSONObject onPeer(String model, String service, Map<String, Object> args) {
        JSONObject answer = ClusterHosts.rpc(ClusterHosts.peerPort(), "iiot_cluster_data_transfer", model, service, args);
        assertTrue(!answer.containsKey("error"), answer.toJSONString());
        return answer;
    }

    private static JSONObject onThingPeer(String service, Map<String, Object> args) {
        JSONObject answer = ClusterHosts.rpc(ClusterHosts.peerPort(), "iiot_thing", "time_series_store", service, args);
        assertTrue(!answer.containsKey("error"), answer.toJSONString());
        return answer;
    }

    private static int doubleRows(boolean peer) {
        return peer ? onThingPeer("getQueueSize", values("dataType", "Double")).getIntValue("result")
                : (Integer) meta().get("time_series_store").call("getQueueSize", "Double");
    }

    private static JSONObject awaitStatus(Predicate<JSONObject> match) {
        ClusterHosts.waitFor(15000, () -> STATUS.stream().anyMatch(match));
        return STATUS.stream().filter(match).findFirst().orElse(null);
    }

    private static Predicate<JSONObject> status(String from, String status) {
        return status(from, status, HISTORY);
    }

    private static Predicate<JSONObject> status(String from, String status, String queueType) {
        return s -> from.equals(s.getString("pubServiceName")) && status.equals(s.getString("status"))
                && s.getJSONArray("queueTypeList").contains(queueType);
    }

    private static boolean transferring(String replica) {
        return (Boolean) meta().get("iiot_monitor_proxy").call("checkIsTransferIngForServiceName", replica);
    }

    /** Pushes a real-time message into the processor queue (a, or b over JSON-RPC) until the status is seen. */
    private static JSONObject pushUntil(boolean peer, String entity, Predicate<JSONObject> match) {
        ClusterHosts.waitFor(20000, () -> {
            Map<String, Object> message = values(entity, values("p_" + RUN, values("value", 1.5, "qs", "good", "ts", System.currentTimeMillis())));
            if (peer) {
                assertTrue(!ClusterHosts.rpc(ClusterHosts.peerPort(), "iiot_thing", "iiot_processor", "addMessageQueue", values("obj", message)).containsKey("error"));
            } else {
                meta().get("iiot_processor").call("addMessageQueue", message);
            }
            return STATUS.stream().anyMatch(match);
        });
        return STATUS.stream().filter(match).findFirst().orElse(null);
    }

    private static void setting(String key, String value) {
        RecordSet config = meta().get("iiot_system_configuration");
        RecordSet row = config.find(Filter.equal("key", key), 1, 0, "");
        if (!row.any()) {
            config.create(values("key", key, "value", "", "name", key));
            row = meta().get("iiot_system_configuration").find(Filter.equal("key", key), 1, 0, "");
        }
        row.update(values("value", value));
    }

    /** Job 4: the receiving replica takes data sent through clusterrpc, counts it and completes; a stall times out. */
    @Test
    @Order(1)
    void theReceiverTakesDataThroughClusterRpcCompletesAndTimesOut() {
        String endpointA = "127.0.0.1:" + ClusterHosts.port();
        String endpointB = "127.0.0.1:" + ClusterHosts.peerPort();
        onPeer("iiot_cluster_queues_data_transfer", "init", values("originService", REPLICA_A, "destService", REPLICA_B,
                "originEndpoint", endpointA, "destEndpoint", endpointB, "deviceIdList", List.of(device),
                "queueTypeList", List.of(HISTORY), "transferQueueThreshold", 0, "clientType", "receive"));
        assertNotNull(awaitStatus(status(REPLICA_B, "start")));
        // the sender's "doing": the receiver waits for data (600 s until it times out); the
        // cluster manager sees the replica busy over JSON-RPC
        onPeer("iiot_cluster_queues_data_transfer", "updateStatus", values("info", values("status", "doing", "queueTypeList", List.of(HISTORY))));
        assertTrue(transferring(REPLICA_B));
        assertTrue((Boolean) meta().get("iiot_monitor_proxy").call("hasTransferIng", REPLICA_A, REPLICA_B));

        // three rows from a's side through clusterrpc, then the sender's count
        meta().get("iiot_cluster_rpc").call("init", values("sourceServiceName", REPLICA_A, "targetServiceName", REPLICA_B,
                "endpoint", endpointB, "implModelName", "iiot_cluster_rpc_http"));
        List<Map<String, Object>> rows = List.of(values("ts", 1, "v", 1.5), values("ts", 2, "v", 2.5), values("ts", 3, "v", 3.5));
        meta().get("iiot_cluster_rpc").call("publish", "iiot_cluster_queues_data_transfer", "carryTo",
                values("queueType", HISTORY, "data", values("Double", rows)));
        assertTrue(transferring(REPLICA_B), "two of three counted: not yet complete");
        onPeer("iiot_cluster_queues_data_transfer", "updateStatus", values("info", values("status", "completed", "queueTypeList", List.of(HISTORY), "msg", 3)));
        JSONObject done = awaitStatus(status(REPLICA_B, "completed"));
        assertNotNull(done, STATUS.toString());
        assertEquals("receive", done.getString("clientType"));
        assertTrue(!transferring(REPLICA_B));

        // a transfer that stalls: the timeout check ends it
        onPeer("iiot_cluster_queues_data_transfer", "updateStatus", values("info", values("status", "doing", "queueTypeList", List.of(HISTORY))));
        assertTrue(transferring(REPLICA_B));
        onPeer("iiot_cluster_queues_data_transfer", "timeoutCheck", values("queueTypeList", List.of(HISTORY)));
        assertNotNull(awaitStatus(status(REPLICA_B, "timeout")), STATUS.toString());
        assertTrue(!transferring(REPLICA_B));
    }

    /** Job 4, real-time queue: b buffers the moved device's messages and reports completion once it consumes them. */
    @Test
    @Order(2)
    void theReceiverBuffersRealTimeMessagesUntilTheTransferCompletes() {
        onPeer("iiot_cluster_queues_data_transfer", "init", values("originService", REPLICA_A, "destService", REPLICA_B,
                "originEndpoint", "127.0.0.1:" + ClusterHosts.port(), "destEndpoint", "127.0.0.1:" + ClusterHosts.peerPort(), "deviceIdList", List.of(device),
                "queueTypeList", List.of(REALTIME), "transferQueueThreshold", 0, "clientType", "receive"));
        onPeer("iiot_cluster_queues_data_transfer", "updateStatus", values("info", values("status", "doing", "queueTypeList", List.of(REALTIME))));
        meta().get("iiot_cluster_rpc").call("publish", "iiot_cluster_queues_data_transfer", "carryTo",
                values("queueType", REALTIME, "data", List.of(values(device, values("p", values("value", 1))))));
        onPeer("iiot_cluster_queues_data_transfer", "updateStatus", values("info", values("status", "completed", "queueTypeList", List.of(REALTIME), "msg", 1)));
        assertTrue(!ClusterHosts.waitFor(1500, () -> STATUS.stream().anyMatch(status(REPLICA_B, "completed", REALTIME))), "buffer drained, not yet consumed");
        // the next message after the drain ends the buffering and calls back
        assertTrue(!ClusterHosts.rpc(ClusterHosts.peerPort(), "iiot_thing", "iiot_processor", "addMessageQueue",
                values("obj", values("other_" + RUN, values("p", values("value", 2))))).containsKey("error"));
        assertNotNull(awaitStatus(status(REPLICA_B, "completed", REALTIME)), STATUS.toString());
    }

    /** Job 3: a dispatch writes the replica schedule and is announced to every replica over Redis. */
    @Test
    @Order(3)
    void aDeviceDispatchIsScheduledAndAnnounced() {
        ClusterHosts.awaitBothScored();
        JSONObject answer = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_cluster_manager_notify", "deviceDispatch",
                values("info", values("originServiceName", REPLICA_A, "destServiceName", REPLICA_B, "deviceIdList", List.of(device), "dispatchType", "none")));
        assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
        assertTrue(ClusterHosts.waitFor(10000, () -> DISPATCH.stream().anyMatch(d -> d.getJSONArray("deviceIdList").contains(device))));
        JSONObject event = DISPATCH.stream().filter(d -> d.getJSONArray("deviceIdList").contains(device)).findFirst().orElseThrow();
        assertEquals("127.0.0.1:" + ClusterHosts.peerPort(), event.getString("destEndpoint"));
        assertEquals("127.0.0.1:" + ClusterHosts.port(), event.getString("originEndpoint"));

        Map<String, String> connect = meta().get("redis_utils").call("hgetAll", "iiot:entity_connect:" + device);
        assertEquals(REPLICA_B, connect.get("replicaName"));
        assertEquals("iiot-svc-b", connect.get("serviceName"));
        List<Map<String, Object>> rows = meta().get("iiot_device_schedule").search(Filter.in("id", List.of(device)).and(Filter.equal("replicaName", REPLICA_B)),
                List.of("name", "replicaName"), 10, 0, "");
        assertEquals(1, rows.size(), rows.toString());
        assertEquals("ONLINE", rows.get(0).get("replicaStatus"), rows.toString());
        assertEquals(Boolean.TRUE, meta().get("iiot_cluster_manager_notify").call("checkIsDispatch", values("originServiceName", REPLICA_A, "destServiceName", REPLICA_B)));

        JSONObject noDest = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_cluster_manager_notify", "deviceDispatch",
                values("info", values("originServiceName", REPLICA_A, "deviceIdList", List.of(device), "dispatchType", "none")));
        assertTrue(noDest.getJSONObject("error").getString("message").contains("目标服务为空"), noDest.toJSONString());
        JSONObject unknown = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_cluster_manager_notify", "deviceDispatch",
                values("info", values("originServiceName", "nobody-" + RUN, "destServiceName", REPLICA_B, "deviceIdList", List.of(device), "dispatchType", "transfer")));
        assertTrue(unknown.containsKey("error"), unknown.toJSONString());
    }

    /**
     * Job 4 from a dispatch: queues at the transfer threshold move a's queued time-series rows into b's store queue,
     * and the device's next real-time message taken on a to b.
     */
    @Test
    @Order(4)
    void aTransferDispatchCarriesTheTimeSeriesQueueToTheNewReplica() {
        setting("transfer_queue_threshold", "0");
        try {
            STATUS.clear();
            long ts = System.currentTimeMillis();
            for (int i = 0; i < 3; i++) {
                meta().get("time_series_store").call("storeTagValue", ts + i, ts + i, device, "p_" + RUN, ts + i, "good", 1.5 + i);
            }
            int before = doubleRows(true);
            assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.TRANSFER_QUEUE_THRESHOLD == 0));
            JSONObject answer = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_cluster_manager_notify", "deviceDispatch",
                    values("info", values("originServiceName", REPLICA_A, "destServiceName", REPLICA_B, "deviceIdList", List.of(device), "dispatchType", "transfer")));
            assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
            assertTrue(ClusterHosts.waitFor(10000, () -> DISPATCH.stream().anyMatch(d -> "transfer".equals(d.getString("dispatchType")))));
            JSONObject event = DISPATCH.stream().filter(d -> "transfer".equals(d.getString("dispatchType"))).findFirst().orElseThrow();
            assertTrue(event.getJSONArray("transferQueueList").containsAll(List.of(HISTORY, REALTIME)), event.toJSONString());
            assertEquals(0, event.getIntValue("transferQueueThreshold"));
            JSONObject start = awaitStatus(s -> REPLICA_A.equals(s.getString("pubServiceName")) && "start".equals(s.getString("status"))
                    && "transmit".equals(s.getString("clientType")));
            assertNotNull(start, STATUS.toString());
            // a sends its 3 rows through clusterrpc and its count over Redis; b counts them in and completes
            JSONObject sent = awaitStatus(s -> REPLICA_A.equals(s.getString("pubServiceName")) && "completed".equals(s.getString("status"))
                    && s.getJSONArray("queueTypeList").contains(HISTORY));
            assertNotNull(sent, STATUS.toString());
            assertEquals(3, sent.getIntValue("msg"));
            assertNotNull(awaitStatus(status(REPLICA_B, "completed")), STATUS.toString());
            assertEquals(0, doubleRows(false));
            assertEquals(before + 3, doubleRows(true));
            // a's queue was empty at the start: the next message taken ends the transfer-out; the device's goes to b
            JSONObject sentRealTime = pushUntil(false, device, s -> REPLICA_A.equals(s.getString("pubServiceName"))
                    && "completed".equals(s.getString("status")) && s.getJSONArray("queueTypeList").contains(REALTIME));
            assertNotNull(sentRealTime, STATUS.toString());
            assertEquals(1, sentRealTime.getIntValue("msg"));
            // b counted it in (its count equals a's), drained its buffer, and reports with its next message
            assertNotNull(pushUntil(true, "other_" + RUN, status(REPLICA_B, "completed", REALTIME)), STATUS.toString());
        } finally {
            setting("transfer_queue_threshold", "100000");
        }
    }

    /** Job 4, nothing queued for the device: the sender's "nothing to move" completes the receiver too. */
    @Test
    @Order(5)
    void aTransferWithNothingQueuedCompletesOnBothSides() {
        setting("transfer_queue_threshold", "0");
        try {
            STATUS.clear();
            assertTrue(ClusterHosts.waitFor(10000, () -> ClusterConstant.TRANSFER_QUEUE_THRESHOLD == 0));
            JSONObject answer = ClusterHosts.rpc(ClusterHosts.port(), "iiot_cluster_manager", "iiot_cluster_manager_notify", "deviceDispatch",
                    values("info", values("originServiceName", REPLICA_A, "destServiceName", REPLICA_B, "deviceIdList", List.of(device), "dispatchType", "transfer")));
            assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
            assertNotNull(awaitStatus(status(REPLICA_B, "completed")), STATUS.toString());
            // the real-time transfer-out ends with the next message taken on a, none of the device's: 0 sent
            JSONObject sentRealTime = pushUntil(false, "other_" + RUN, s -> REPLICA_A.equals(s.getString("pubServiceName"))
                    && "completed".equals(s.getString("status")) && s.getJSONArray("queueTypeList").contains(REALTIME));
            assertNotNull(sentRealTime, STATUS.toString());
            assertEquals(0, sentRealTime.getIntValue("msg"));
            assertTrue(ClusterHosts.waitFor(10000, () -> !transferring(REPLICA_B)));
        } finally {
            setting("transfer_queue_threshold", "100000");
        }
    }
}
