package com.lanrilor.iiot.apps.messagepolicyclustermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Job 7 as far as it runs without the clustermanager app: cluster-monitor policies kept with
 * their computed names, the metric catalogue, and the start of the 60 s check.
 */
class ClusterManagerPolicyTest {
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static RecordSet model(String name) {
        Meta meta = EngineBoot.start().meta();
        BaseContextHandler.setMeta(meta);
        return meta.get(name);
    }

    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void policiesKeepTheirConditionGroupsAndChannels() {
        assertTrue(EngineBoot.start().startedApps().contains("iiot_message_policy_cluster_manager_startup"));
        String group = model("iiot_messagepush_receive_group").create(values("name", "cg_" + RUN)).getId();
        String channel = model("iiot_messagepush_channel").create(values("type_key", "webhook", "name", "ch_" + RUN,
                "webhook_url", "http://127.0.0.1:1/")).getId();
        String condition = "[\"&\", [\"a\", \"=\", {\"metric\": \"cpuUtilization\", \"symbol\": \">\", \"value\": \"80\"}],"
                + " [\"b\", \"=\", {\"metric\": \"memoryUtilization\", \"symbol\": \">\", \"value\": \"90\"}]]";
        String id = model("iiot_message_sendpolicy_clustermanager").create(values("name", "cp_" + RUN, "is_enable", "1",
                "condition_script", condition, "monitor_services", Arrays.asList("iiot-svc-a"), "receive_group_ids", Arrays.asList(group),
                "channel_configs", JSON.toJSONString(Arrays.asList(values("channel_type", "webhook", "channel_id", channel))))).getId();

        RecordSet policy = model("iiot_message_sendpolicy_clustermanager").browse(id);
        assertEquals("cg_" + RUN, policy.get("receive_group_names"));
        assertEquals("ch_" + RUN, policy.get("channel_type_values"));
        assertEquals("集群监控", policy.get("trigger_condition"));
        assertEquals(condition, policy.getStr("condition_script"));
        policy.update(values("monitor_services", Arrays.asList("iiot-svc-a", "iiot-svc-b")));
        assertEquals(Arrays.asList("iiot-svc-a", "iiot-svc-b"), model("iiot_message_sendpolicy_clustermanager").browse(id).get("monitor_services"));

        List<Map> metrics = model("iiot_message_sendpolicy_clustermanager").call("getClusterManagerMetrics");
        assertEquals(Arrays.asList("basic", "application", "jvm"), metrics.stream().map(m -> m.get("key")).collect(Collectors.toList()));
        List<Map> basic = (List<Map>) metrics.get(0).get("children");
        assertTrue(basic.stream().anyMatch(m -> m.values().contains("cpuUtilization")), basic.toString());
    }

    /** A policy sent from the front end without its services is refused with the field's message, so the 60 s check never meets one. */
    @Test
    void aPolicyWithoutServicesIsRefused() throws Exception {
        String body = JSON.toJSONString(values("id", 1, "jsonrpc", "2.0", "method", "service", "params", values("app", "iiot_messagepolicyclustermanager",
                "model", "iiot_message_sendpolicy_clustermanager", "service", "create", "context", values(), "tag", "master",
                "args", values("values", values("name", "np_" + RUN, "is_enable", "1", "receive_group_ids", Arrays.asList("g"),
                        "channel_configs", JSON.toJSONString(Arrays.asList(values("channel_type", "webhook", "channel_id", "c"))))))));
        String answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + EngineBoot.start().startHttp() + "/root/rpc/service"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString()).body();
        JSONObject error = JSON.parseObject(answer).getJSONObject("error");
        assertEquals("服务名称不能为空", error == null ? answer : error.getString("message"));
        assertEquals(0L, model("iiot_message_sendpolicy_clustermanager").count(Filter.equal("name", "np_" + RUN)));
    }
}
