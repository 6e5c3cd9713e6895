package com.lanrilor.iiot.apps.messagepolicystoremanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.wecom.WeComStub;
import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * messagepolicy job 6 (the policy base model over its submodels, here the storage-alarm policy)
 * and messagepolicystoremanagement job 8 (iiot_store_alarm_history.notice sends to the policy's
 * groups), against the WeCom stand-in's webhook robot.
 */
class SendPolicyJobsTest {
    private static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static WeComStub wecom;
    private static EngineBoot engine;
    private static String groupId;
    private static String channelId;
    private static String templateId;

    @BeforeAll
    static void boot() throws Exception {
        wecom = WeComStub.start(0);
        engine = EngineBoot.start();
        assertTrue(engine.failedApps().isEmpty(), "failed starts: " + engine.failedApps());
        String user = model("rbac_user").create(values("login", "sp_" + RUN, "name", "S", "mobile", "13700000000")).getId();
        groupId = model("iiot_messagepush_receive_group").create(values("name", "spg_" + RUN)).getId();
        model("iiot_messagepush_receive_group_detail").call("batch_update", groupId, new HashSet<>(Collections.singletonList(user)));
        channelId = model("iiot_messagepush_channel").create(values("type_key", "webhook", "name", "sph_" + RUN,
                "webhook_url", "http://127.0.0.1:" + wecom.port() + "/cgi-bin/webhook/send?key=" + RUN)).getId();
        templateId = model("iiot_messagepush_template").create(values("type_key", "webhook", "name", "spt_" + RUN,
                "content", "#condition#: #content#", "content_type", "text")).getId();
    }

    @AfterAll
    static void stop() {
        wecom.stop();
    }

    private static RecordSet model(String name) {
        Meta meta = engine.meta();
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

    private static String policy(String name) {
        return model("iiot_message_sendpolicy").create(values("type_key", "storemanagement", "name", name, "is_enable", "1",
                "receive_group_ids", Arrays.asList(groupId),
                "channel_configs", JSON.toJSONString(Arrays.asList(values("channel_type", "webhook", "channel_id", channelId, "template_id", templateId))))).getId();
    }

    @Test
    void policiesAreSavedAndListedThroughTheBaseModel() {
        List<Map<String, Object>> types = model("iiot_message_sendpolicy").call("get_policy_types");
        Map<String, Object> store = types.stream().filter(t -> "storemanagement".equals(t.get("type_key"))).findFirst().orElseThrow();
        assertEquals("iiot_message_sendpolicy_storemanagement", store.get("model_name"));

        String id = policy("spp_" + RUN);
        RuntimeException unknown = assertThrows(RuntimeException.class, () -> model("iiot_message_sendpolicy").create(values("type_key", "nope", "name", "x")));
        assertTrue(unknown.getMessage().contains("未找到type_key"), unknown.getMessage());

        List<Map<String, Object>> found = model("iiot_message_sendpolicy").search(Filter.AND(Filter.equal("type_key", "storemanagement"),
                Filter.equal("name", "spp_" + RUN)), Arrays.asList("*"), 10, 0, "");
        assertEquals(1, found.size());
        Map<String, Object> row = found.get(0);
        assertEquals("iiot_message_sendpolicy_storemanagement", row.get("model_name"));
        assertEquals("存储告警", row.get("type_value"));
        JSONObject config = JSON.parseArray((String) row.get("channel_configs")).getJSONObject(0);
        assertEquals("sph_" + RUN, config.getString("channel_name"));
        assertEquals("spt_" + RUN, config.getString("template_name"));
        assertEquals(1, model("iiot_message_sendpolicy").count(Filter.equal("name", "spp_" + RUN)));

        RecordSet stored = model("iiot_message_sendpolicy_storemanagement").browse(id);
        assertEquals("spg_" + RUN, stored.get("receive_group_names"));
        assertEquals("sph_" + RUN, stored.get("channel_type_values"));
        assertEquals("存储告警", stored.get("trigger_condition"));

        assertTrue((Boolean) model("iiot_message_sendpolicy").call("update", values("id", id, "type_key", "storemanagement", "is_enable", "0")));
        assertEquals("0", model("iiot_message_sendpolicy_storemanagement").browse(id).getStr("is_enable"));
    }

    @Test
    void aStorageAlarmIsSentToTheGroupsOfEachEnabledPolicy() {
        policy("spn_" + RUN);
        Map<String, Object> alarm = values("time", "2024-01-01 00:00:00", "condition", "磁盘空间<10.0G", "content", "node " + RUN + " low");
        try {
            model("iiot_store_alarm_history").call("notice", Arrays.asList(alarm));
        } catch (RuntimeException e) {
            // the storemanagement app's own notice (callSuper) is not on this module's class path
        }
        String expected = "磁盘空间<10.0G: node " + RUN + " low";
        JSONObject post = wecom.received().stream().filter(m -> expected.equals(m.getJSONObject("body").getJSONObject("text").getString("content")))
                .findFirst().orElseThrow();
        assertEquals(Arrays.asList("13700000000"), post.getJSONObject("body").getJSONObject("text").getJSONArray("mentioned_mobile_list").toJavaList(String.class));
        Map<String, Object> rec = model("iiot_messagepush_record").search(Filter.equal("channel_name", "sph_" + RUN), Arrays.asList("request_from"), 1, 0, "").get(0);
        assertEquals("存储告警发送策略APP", rec.get("request_from"));
    }
}
