package com.lanrilor.iiot.apps.clusterrpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.Redisson;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;

/**
 * Job 5: iiot_cluster_rpc with its http implementation. publish posts to the peer's JSON-RPC
 * endpoint (here the engine's own, on 127.0.0.1), whose receive calls the named model and method.
 */
class ClusterRpcHttpTest {
    private static EngineBoot engine;
    private static int port;
    private static RedissonClient redis;

    @BeforeAll
    static void boot() {
        System.setProperty("server.port", "0");
        engine = EngineBoot.start();
        port = engine.startHttp();
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + ConfigUtils.get("redis.host") + ":" + ConfigUtils.get("redis.port"));
        redis = Redisson.create(config);
    }

    @AfterAll
    static void shutdown() {
        redis.shutdown();
    }

    private static Meta meta() {
        Meta meta = engine.meta();
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    private static Map<String, Object> initValues(String endpoint) {
        Map<String, Object> values = new HashMap<>();
        values.put("sourceServiceName", "svc-a");
        values.put("targetServiceName", "svc-b");
        values.put("endpoint", endpoint);
        values.put("implModelName", "iiot_cluster_rpc_http");
        return values;
    }

    @Test
    void publishReachesThePeerWhichCallsTheNamedMethod() throws Exception {
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        RTopic topic = redis.getTopic("iiotChannel:dataTransferStatus", StringCodec.INSTANCE);
        int listener = topic.addListener(String.class, (channel, msg) -> seen.add(msg));
        try {
            meta().get("iiot_cluster_rpc_http").call("init", initValues("127.0.0.1:" + port));
            String mark = UUID.randomUUID().toString();
            Map<String, Object> values = new HashMap<>();
            values.put("status", "doing");
            values.put("mark", mark);
            // the peer's receive calls iiot_cluster_notify.pubDataTransferStatusEvent(values)
            meta().get("iiot_cluster_rpc").call("publish", "iiot_cluster_notify", "pubDataTransferStatusEvent", values);
            JSONObject event = null;
            for (String msg = seen.poll(10, TimeUnit.SECONDS); msg != null; msg = seen.poll(2, TimeUnit.SECONDS)) {
                JSONObject o = JSON.parseObject(msg);
                if (mark.equals(o.getString("mark"))) {
                    event = o;
                    break;
                }
            }
            assertNotNull(event, "no event from the callback");
            assertEquals("doing", event.getString("status"));
        } finally {
            topic.removeListener(listener);
        }
    }

    @Test
    void initNeedsValuesAndAnUnreachablePeerFailsThePublish() {
        assertThrows(AppException.class, () -> meta().get("iiot_cluster_rpc_http").call("init", new HashMap<String, Object>()));
        // port 1 on this machine: nothing listens there
        meta().get("iiot_cluster_rpc_http").call("init", initValues("127.0.0.1:1"));
        AppException e = assertThrows(AppException.class, () -> meta().get("iiot_cluster_rpc").call("publish",
                "iiot_cluster_notify", "pubDataTransferStatusEvent", new HashMap<String, Object>()));
        assertTrue(e.getMessage().contains("publish"), e.getMessage());
    }
}
