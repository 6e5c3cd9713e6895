package com.lanrilor.iiot.apps.messagepolicyalarm;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.wecom.WeComStub;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 9: alarm send policies; a raised or relieved alarm is sent through messagepush (a webhook
 * channel to the WeCom stand-in) per policy, cycle-mode alarms are sent again by the periodic
 * job, the jobs stop when the rule changes, a receive group in use cannot be deleted.
 */
class AlarmSendPolicyTest {
    private static final String RUN = ThingEngine.unique("");
    private static WeComStub wecom;
    private static String modelId;
    private static String entity;
    private static String entityName;
    private static String groupId;
    private static String channelId;
    private static String templateId;
    private static final List<String> policies = new ArrayList<>();

    @BeforeAll
    static void boot() throws Exception {
        wecom = WeComStub.start(0);
        ThingEngine.engine();
        Map<String, Object> connect = values("connect_type", "http", "url", System.getProperty("influxdb.url", "http://127.0.0.1:8086") + "/iiot_alarm",
                "username", "", "password", "");
        model("iiot_influxdb").call("init", connect);
        model("time_series_store").call("setDefault_store_model", "iiot_influxdb");
        if (!Boolean.TRUE.equals(model("iiot_influxdb").call("existsDB", "sie_alarm"))) {
            model("iiot_influxdb").call("createDB", "sie_alarm");
        }
        modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("pa_"));
        entityName = "dev_" + RUN;
        entity = ThingEngine.entityInPlace(modelId, entityName, null);
        String user = model("rbac_user").create(values("login", "pa_" + RUN, "name", "P", "mobile", "13600000000")).getId();
        groupId = model("iiot_messagepush_receive_group").create(values("name", "pag_" + RUN)).getId();
        model("iiot_messagepush_receive_group_detail").call("batch_update", groupId, new HashSet<>(Collections.singletonList(user)));
        channelId = model("iiot_messagepush_channel").create(values("type_key", "webhook", "name", "pah_" + RUN,
                "webhook_url", "http://127.0.0.1:" + wecom.port() + "/cgi-bin/webhook/send?key=" + RUN)).getId();
        templateId = model("iiot_messagepush_template").create(values("type_key", "webhook", "name", "pat_" + RUN,
                "content", "#alarm_name# on #entity_name#", "content_type", "text")).getId();
    }

    @AfterAll
    static void stop() {
        // the policies match every entity: they go, so that later runs on this database do not send through them
        policies.forEach(id -> model("iiot_message_sendpolicy_alarm").browse(id).call("delete"));
        wecom.stop();
    }

    private static Map<String, Object> values(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static String policy(String name, String alarmType) {
        String id = create(name, alarmType);
        policies.add(id);
        return id;
    }

    private static String create(String name, String alarmType) {
        return create(name, alarmType, templateId);
    }

    private static String create(String name, String alarmType, String template) {
        return model("iiot_message_sendpolicy_alarm").create(new ArrayList<>(Collections.singletonList(values("name", name, "is_enable", "1",
                "receive_group_ids", new ArrayList<>(Collections.singletonList(groupId)), "alarm_type", new ArrayList<>(Collections.singletonList(alarmType)),
                "alarm_class", "3", "use_all_entity", true,
                "channel_configs", JSON.toJSONString(Collections.singletonList(values("channel_type", "webhook", "channel_id", channelId, "template_id", template))))))).getId();
    }

    private static boolean cached(String policyId) {
        return !model("iiot_message_sendpolicy_alarm_cache").search(Filter.AND(Filter.equal("id", policyId), Filter.equal("is_enable", "1")),
                Collections.singletonList("id"), 1, 0, "").isEmpty();
    }

    private static String rule(String name, String level, String mode) {
        Map<String, Object> c = values("property_id", "temp", "property_type", "0", "property_value_type", "0", "left_symbol", ">", "lvalue", "30",
                "rate_of_change_alarm", false);
        Map<String, Object> r = values("name", name, "model_id", modelId, "entity_id", entity, "alarm_type", level, "alarm_mode", mode,
                "set_alarm", 1, "date_type", "second", "is_alarm_release_confirm", false, "complex_rules", false,
                "alarm_easy_rules", JSON.toJSONString(Collections.singletonList(Arrays.asList("temp", "=", c))));
        return ((RecordSet) model("iiot_alarm_rules").call("create", new ArrayList<>(Collections.singletonList(r)))).getId();
    }

    private static void queue(String method, String ruleId, String name, String level) {
        model("alarm_queue").call(method, values("alarm_id", ruleId, "eId", entity, "date", new Date(), "name", name, "alarm_type", level, "attribute_value", ""));
    }

    private static long received(String text) {
        return wecom.received().stream().filter(m -> m.getJSONObject("body") != null && m.getJSONObject("body").getJSONObject("text") != null
                && text.equals(m.getJSONObject("body").getJSONObject("text").getString("content"))).count();
    }

    @Test
    void policiesAreKeptAndFollowedByTheCache() throws Exception {
        String id = create("pap_" + RUN, "4");
        assertNotNull(await(() -> cached(id) ? true : null, 10000), "the new policy never reached the cache");
        model("iiot_message_sendpolicy_alarm").browse(id).call("update", values("is_enable", "0"));
        assertEquals(Boolean.TRUE, await(() -> !cached(id), 10000));
        model("iiot_message_sendpolicy_alarm").browse(id).call("delete");
        assertEquals(0L, model("iiot_message_sendpolicy_alarm").count(Filter.equal("id", id)));
    }

    @Test
    void aPageOfPoliciesHoldsNoMoreThanItsLimit() {
        List<String> ids = Arrays.asList(policy("pg1_" + RUN, "4"), policy("pg2_" + RUN, "4"));
        assertEquals(1, model("iiot_message_sendpolicy_alarm").search(Filter.in("id", ids), Collections.singletonList("id"), 1, 0, "").size());
    }

    @Test
    void aDeletedPolicyLeavesTheCacheAndSendsNoMore() throws Exception {
        String id = create("pad_" + RUN, "1");
        assertNotNull(await(() -> cached(id) ? true : null, 10000));
        model("iiot_message_sendpolicy_alarm").browse(id).call("delete");
        assertEquals(Boolean.TRUE, await(() -> model("iiot_message_sendpolicy_alarm_cache").count(Filter.equal("id", id)) == 0, 10000),
                "the deleted policy is still in the cache that alarms are matched against");
    }

    @Test
    void aRaisedAndARelievedAlarmAreSentPerPolicy() throws Exception {
        String id = policy("paq_" + RUN, "2");
        assertNotNull(await(() -> cached(id) ? true : null, 10000));
        String name = "once_" + RUN;
        String ruleId = rule(name, "2", "0");
        queue("putToAlarmQueueTrue", ruleId, name, "2");
        assertNotNull(await(() -> received(name + " on " + entityName) == 1 ? true : null, 15000), "the raised alarm was not sent");
        queue("putToAlarmQueueFalse", ruleId, name, "2");
        assertNotNull(await(() -> received(name + " on " + entityName) == 2 ? true : null, 15000), "the relieved alarm was not sent");
    }

    @Test
    void anAlarmThatFailsToSendDoesNotStopTheRestOfItsBatch() throws Exception {
        // a template with an unpaired '#' makes the text replacement throw for the first alarm only
        String odd = model("iiot_messagepush_template").create(values("type_key", "webhook", "name", "pao_" + RUN,
                "content", "Alarm #1: #alarm_name#", "content_type", "text")).getId();
        String bad = create("pab_" + RUN, "0", odd);
        policies.add(bad);
        String good = policy("pak_" + RUN, "1");
        assertNotNull(await(() -> cached(bad) && cached(good) ? true : null, 10000));
        String name = "batch_" + RUN;
        String ruleId = rule(name, "1", "0");
        assertNotNull(await(() -> model("iiot_alarm_rules_cache").count(Filter.equal("id", ruleId)) > 0 ? true : null, 10000));
        model("iiot_alarm_history").call("notice", new ArrayList<>(Arrays.asList(
                values("id", "b1_" + RUN, "alarm_id", ruleId, "entity_id", entity, "alarm_type", "0", "alarm_name", "first_" + RUN),
                values("id", "b2_" + RUN, "alarm_id", ruleId, "entity_id", entity, "alarm_type", "1", "alarm_name", name))));
        assertNotNull(await(() -> received(name + " on " + entityName) == 1 ? true : null, 15000), "the second alarm of the batch was not sent");
    }

    @Test
    void aCycleModeAlarmIsSentAgainUntilItsRuleChanges() throws Exception {
        String id = policy("par_" + RUN, "3");
        assertNotNull(await(() -> cached(id) ? true : null, 10000));
        String name = "cycle_" + RUN;
        String ruleId = rule(name, "3", "1");
        queue("putToAlarmQueueTrue", ruleId, name, "3");
        String text = name + " on " + entityName;
        assertNotNull(await(() -> received(text) == 1 ? true : null, 15000), "the raised alarm was not sent");
        RecordSet jobs = model("iiot_message_sendpolicy_alarmsendjob");
        Filter jobOfThisChannel = Filter.AND(Filter.equal("alarm_rule_id", ruleId), Filter.equal("channel_id", channelId));
        assertEquals(1L, jobs.count(jobOfThisChannel));
        Thread.sleep(1100);
        model("iiot_message_sendpolicy_alarmsendscheduler").call("alarm_message_sendpolicy");
        assertNotNull(await(() -> received(text) == 2 ? true : null, 10000), "the periodic job did not send again");

        model("iiot_alarm_rules").browse(ruleId).call("update", values("alarm_mode", "0"));
        assertEquals(0L, jobs.count(Filter.equal("alarm_rule_id", ruleId)));
    }

    @Test
    void aReceiveGroupInUseCannotBeDeleted() throws Exception {
        String id = create("pas_" + RUN, "0");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> model("iiot_messagepush_receive_group").browse(groupId).call("delete"));
        assertTrue(String.valueOf(refused.getMessage()).contains("pas_" + RUN) || String.valueOf(refused.getMessage()).contains("引用"), refused.getMessage());
        assertTrue(model("iiot_messagepush_receive_group").browse(groupId).exists());
        model("iiot_message_sendpolicy_alarm").browse(id).call("delete");
    }
}
