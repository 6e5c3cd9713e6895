package com.lanrilor.iiot.apps.messagepolicyruleengine;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.wecom.WeComStub;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 14 (and job 3's notice): a rule engine whose condition holds sends the filled template through
 * messagepush (a webhook channel to the WeCom stand-in) per enabled policy tied to it; a receive group
 * in use cannot be deleted; the script editor's list offers the "send message" snippet.
 */
class RuleEngineSendPolicyTest {
    private static final String RUN = ThingEngine.unique("");
    private static WeComStub wecom;
    private static String groupId;
    private static String channelId;
    private static final List<String> policies = new ArrayList<>();
    private static final List<String> rules = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        wecom = WeComStub.start(0);
        ThingEngine.engine();
        String user = model("rbac_user").create(values("login", "pr_" + RUN, "name", "P", "mobile", "13600000000")).getId();
        groupId = model("iiot_messagepush_receive_group").create(values("name", "prg_" + RUN)).getId();
        model("iiot_messagepush_receive_group_detail").call("batch_update", groupId, new HashSet<>(Collections.singletonList(user)));
        channelId = model("iiot_messagepush_channel").create(values("type_key", "webhook", "name", "prh_" + RUN,
                "webhook_url", "http://127.0.0.1:" + wecom.port() + "/cgi-bin/webhook/send?key=" + RUN)).getId();
    }

    @AfterAll
    static void stop() {
        policies.forEach(id -> model("iiot_message_sendpolicy_ruleengine").browse(id).call("delete"));
        rules.forEach(id -> model("iiot_ruleengine").browse(id).call("delete"));
        wecom.stop();
    }

    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String template(String content) {
        return model("iiot_messagepush_template").create(values("type_key", "webhook", "name", ThingEngine.unique("prt_"),
                "content", content, "content_type", "text")).getId();
    }

    private static String policy(String ruleId, String enable, String templateId) {
        String id = model("iiot_message_sendpolicy_ruleengine").create(new ArrayList<>(Collections.singletonList(values("name", ThingEngine.unique("prp_"),
                "is_enable", enable, "ruleengine_id", ruleId, "receive_group_ids", new ArrayList<>(Collections.singletonList(groupId)),
                "channel_configs", JSON.toJSONString(Collections.singletonList(values("channel_type", "webhook", "channel_id", channelId,
                        "template_id", templateId))))))).getId();
        policies.add(id);
        return id;
    }

    /** A due timer rule whose condition is the expression given. */
    private static String rule(String name, String condition) {
        Map<String, Object> v = values("name", name, "trigger_type", "timer", "mode", "HIGH_CODE", "condition", "2", "condition_judge", "1",
                "condition_expression", condition, "main_program", "1", "main_program_expression", "1 + 1", "execution_mode", "2",
                "execution_times", 1000, "execution_duration", 3600000, "execution_end", "1", "next_time", "2020-01-01 00:00:00.000");
        String id = ((RecordSet) model("iiot_ruleengine").call("create", new ArrayList<>(Collections.singletonList(v)))).getId();
        rules.add(id);
        return id;
    }

    private static long received(String text) {
        return wecom.received().stream().filter(m -> m.getJSONObject("body") != null && m.getJSONObject("body").getJSONObject("text") != null
                && text.equals(m.getJSONObject("body").getJSONObject("text").getString("content"))).count();
    }

    private static void runTimer(String ruleId) throws Exception {
        await(() -> model("iiot_ruleengine_cache").count(com.lanrilor.snest.engine.rule.Filter.equal("id", ruleId)) == 1 ? true : null, 5000);
        model("iiot_ruleengine").call("execRuleByTimer", new HashMap<>(Map.of("ruleId", ruleId)));
    }

    @Test
    void aRuleWhoseConditionHoldsSendsThroughItsEnabledPolicies() throws Exception {
        String name = "fire_" + RUN;
        String ruleId = rule(name, "3 > 2");
        policy(ruleId, "1", template("rule #name# fired"));
        policy(ruleId, "0", template("disabled #name#"));
        runTimer(ruleId);
        assertNotNull(await(() -> received("rule " + name + " fired") == 1 ? true : null, 15000), "the policy's message was not sent");
        Thread.sleep(500);
        assertEquals(0, received("disabled " + name), "a disabled policy sent");

        // a condition that does not hold sends nothing
        String quiet = "quiet_" + RUN;
        String other = rule(quiet, "1 > 2");
        policy(other, "1", template("rule #name# fired"));
        runTimer(other);
        Thread.sleep(1000);
        assertEquals(0, received("rule " + quiet + " fired"));
    }

    @Test
    void aReceiveGroupInUseCannotBeDeleted() {
        String ruleId = rule("grp_" + RUN, "1 > 2");
        String id = policy(ruleId, "0", template("x"));
        String policyName = model("iiot_message_sendpolicy_ruleengine").browse(id).getStr("name");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> model("iiot_messagepush_receive_group").browse(groupId).call("delete"));
        assertTrue(String.valueOf(refused.getMessage()).contains(policyName) || String.valueOf(refused.getMessage()).contains("引用"), refused.getMessage());
        assertTrue(model("iiot_messagepush_receive_group").browse(groupId).exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    void theScriptEditorListOffersTheSendMessageSnippet() {
        List<Map<String, Object>> list = model("iiot_program_user_program").call("searchEasyList", null, null, null, null, null);
        Map<String, Object> push = list.stream().filter(m -> "messagePush".equals(m.get("id"))).findFirst().orElse(null);
        assertNotNull(push, "no 消息推送 group");
        Map<String, Object> send = ((List<Map<String, Object>>) push.get("children")).get(0);
        assertTrue(String.valueOf(send.get("path")).startsWith("iiot.message.send("), String.valueOf(send.get("path")));
        assertTrue(list.size() > 1, "the program app's own entries are kept");
    }
}
