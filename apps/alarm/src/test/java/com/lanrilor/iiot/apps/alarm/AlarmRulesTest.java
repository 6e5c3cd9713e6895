package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.alarm.common.AlarmCustom;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/** Job 3: rules are managed through iiot_alarm_rules; each change is published and the rule cache follows. */
class AlarmRulesTest {
    private static RedissonClient redis;
    private static final BlockingQueue<String> published = new LinkedBlockingQueue<>();

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + ConfigUtils.get("redis.host") + ":" + ConfigUtils.get("redis.port"));
        redis = Redisson.create(config);
        RTopic topic = redis.getTopic("iiot:queue:data:alarm_rule", StringCodec.INSTANCE);
        topic.addListener(String.class, (channel, msg) -> published.add(msg));
    }

    @AfterAll
    static void close() {
        redis.shutdown();
    }

    /** Waits for the message on the rule channel (other messages are skipped). */
    private static void expectPublished(String message) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String m = published.poll(200, TimeUnit.MILLISECONDS);
            if (message.equals(m)) {
                return;
            }
        }
        throw new AssertionError("not published: " + message);
    }

    private static RecordSet cached(String id) {
        return model("iiot_alarm_rules_cache").browse(id);
    }

    @Test
    void createUpdateEnableDeactivateDelete() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String id = createRule(rule("managed", f));
        expectPublished("rule|add|" + id);
        List<?> parsed = (List<?>) cached(id).get("alarm_easy_rules_parse");
        assertEquals("30", ((AlarmCustom) parsed.get(0)).lvalue);
        assertEquals("1", model("iiot_alarm_rules").browse(id).getStr("is_enable"));

        Map<String, Object> change = new HashMap<>();
        change.put("alarm_easy_rules", easy(cond("temp", "0", ">", "60", null, null)));
        model("iiot_alarm_rules").browse(id).call("update", change);
        expectPublished("rule|update|" + id);
        assertNotNull(await(() -> "60".equals(((AlarmCustom) ((List<?>) cached(id).get("alarm_easy_rules_parse")).get(0)).lvalue) ? true : null, 5000));

        model("iiot_alarm_rules").browse(id).call("deactivate");
        assertEquals("0", model("iiot_alarm_rules").browse(id).getStr("is_enable"));
        assertThrows(RuntimeException.class, () -> model("iiot_alarm_rules").browse(id).call("deactivate"));
        model("iiot_alarm_rules").browse(id).call("enable");
        assertEquals("1", model("iiot_alarm_rules").browse(id).getStr("is_enable"));
        assertEquals("1", cached(id).getStr("is_enable"));
        assertThrows(RuntimeException.class, () -> model("iiot_alarm_rules").browse(id).call("enable"));

        model("iiot_alarm_rules").browse(id).call("delete");
        expectPublished("rule|delete|" + id);
        assertFalse(model("iiot_alarm_rules").browse(id).exists());
        assertFalse(cached(id).exists());
    }

    @Test
    void aCacheUpdateOfOtherFieldsKeepsTheParsedRule() {
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", AlarmEngine.entity());
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String id = createRule(rule("relabelled", f));
        List<?> linked = (List<?>) cached(id).get("link_custom_property_ids");
        assertFalse(linked.isEmpty());

        // the change of the label alone, as iiot_alarm_rules.update passes it on
        Map<String, Object> change = new HashMap<>();
        change.put("label", "relabelled");
        model("iiot_alarm_rules_cache").browse(id).call("update", change);
        assertEquals("relabelled", cached(id).getStr("label"));
        assertEquals(linked, cached(id).get("link_custom_property_ids"));
        List<?> parsed = (List<?>) cached(id).get("alarm_easy_rules_parse");
        assertEquals("30", ((AlarmCustom) parsed.get(0)).lvalue);
    }

    @Test
    void validationExpressionRefusesFragmentsOfTheWrongLength() {
        RecordSet rules = model("iiot_alarm_rules");
        assertTrue((Boolean) rules.call("validationExpression", "$this.temp.value$ > 1 && $model.m.temp.prevalue$ < 2"));
        assertTrue((Boolean) rules.call("validationExpression", ""));
        assertThrows(RuntimeException.class, () -> rules.call("validationExpression", "$temp.value$ > 1"));
        Map<String, Object> bad = rule("bad", new HashMap<>());
        bad.put("complex_rules", true);
        bad.put("alarm_custom_rules", "$temp.value$ > 1");
        assertThrows(RuntimeException.class, () -> createRule(bad));
    }

    @Test
    void aRuleLinkedToItselfIsRefused() {
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String id = createRule(rule("self", f));
        Map<String, Object> link = new HashMap<>();
        link.put("alarm_linkage_type", "1");
        link.put("alarm_id", id);
        link.put("property_id", "");
        Map<String, Object> change = new HashMap<>();
        change.put("alarm_conditions", easy(link));
        assertThrows(RuntimeException.class, () -> model("iiot_alarm_rules").browse(id).call("update", change));
    }
}
