package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.event;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.report;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the per-entity alarm switch, a property in use by a rule cannot be deleted, rules are
 * copied and deleted with their thing model.
 */
class ThingModelIntegrationTest {

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
    }

    @Test
    void stopAlarmSilencesTheEntityAndStartAlarmBringsItBack() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String ruleId = createRule(rule("switch", f));
        // stopAlarm records the entity in the disable map with "0", and startAlarm removes that
        // entry.
        model("iiot_thing_entity").browse(entity).call("stopAlarm");
        assertEquals("0", ((Map<?, ?>) model("iiot_thing_entity").call("getDisableAlarmMap")).get(entity));
        // 50 is above the rule's threshold of 30, so only the stop switch can keep the alarm from
        // being raised.
        report(entity, Collections.singletonMap("temp", 50.0));
        // An absence cannot be awaited, so a fixed 3 s pause gives the pipeline time to raise an
        // alarm if it were going to.
        Thread.sleep(3000);
        assertNull(event(ruleId, entity), "an entity with alarms stopped raised one");
        model("iiot_thing_entity").browse(entity).call("startAlarm");
        assertNull(((Map<?, ?>) model("iiot_thing_entity").call("getDisableAlarmMap")).get(entity));
        // A new reading, still above 30, is reported after the switch is back on.
        report(entity, Collections.singletonMap("temp", 51.0));
        assertNotNull(await(() -> event(ruleId, entity), 15000));
    }

    @Test
    void aPropertyInUseByARuleCannotBeDeleted() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("pd_"));
        Map<String, Object> f = new HashMap<>();
        f.put("model_id", modelId);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        createRule(rule("uses-temp", f));
        RecordSet temp = model("iiot_thing_property").find(Filter.AND(Filter.equal("model_id", modelId), Filter.equal("custom_property_id", "temp")), 1, 0, null);
        // Deleting a tag used by a rule must throw, and the message must name the rule that uses
        // it.
        RuntimeException refused = assertThrows(RuntimeException.class, () -> temp.call("delete"));
        assertTrue(String.valueOf(refused.getMessage()).contains("uses-temp"), refused.getMessage());
        // The refused delete leaves the property row in place.
        assertTrue(temp.exists());
    }

    @Test
    void theTagsOfACustomExpressionAreLinkedByIdOrNameAndOnlyTheOthersCanBeDeleted() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cx_"));
        // hum is used by no rule, so later it is the one tag that can be deleted.
        ThingEngine.addTags(modelId, "hum", "湿度", "Double");
        ThingEngine.saveModel(modelId);
        Map<String, Object> f = new HashMap<>();
        f.put("model_id", modelId);
        f.put("complex_rules", true);
        // a tag named by its id, another by its name
        f.put("alarm_custom_rules", "$this.temp.value$ > 3 && $this.备注.value$ != 'x'");
        String ruleId = createRule(rule("expr-uses-temp", f));
        // The linked ids list temp first and the named tag as note, in that order.
        assertEquals(Arrays.asList("temp", "note"), model("iiot_alarm_rules_cache").browse(ruleId).get("link_custom_property_ids"));
        // a rule of one entity names the entity's own tag: a tag row of the entity, as its edge config brings it
        String entity = ThingEngine.entityInPlace(modelId, ThingEngine.unique("dev_"), null);
        // The row carries entity_id, which makes speed a tag of this entity only and not of the
        // model.
        ThingEngine.sql("INSERT INTO iiot_thing_property (id, model_id, entity_id, custom_property_id, name, data_type, status, property_type) "
                + "VALUES (?, ?, ?, 'speed', '转速', 'Double', '1', '2')", ThingEngine.unique("p"), modelId, entity);
        // Reloads the entity's extended properties so the rule below can resolve the new tag by
        // its name.
        model("iiot_thing_entity").call("initEntitiesWithExtendedPropertyById", entity);
        // f is reused, so model_id and complex_rules carry over and only the entity and the
        // expression change.
        f.put("entity_id", entity);
        f.put("alarm_custom_rules", "$this.转速.value$ > 1");
        String entityRuleId = createRule(rule("expr-uses-speed", f));
        // The entity's tag name resolves to its id speed.
        assertEquals(Arrays.asList("speed"), model("iiot_alarm_rules_cache").browse(entityRuleId).get("link_custom_property_ids"));

        RecordSet hum = tagOf(modelId, "hum");
        hum.call("delete");
        assertFalse(hum.exists());
        RecordSet temp = tagOf(modelId, "temp");
        RuntimeException refused = assertThrows(RuntimeException.class, () -> temp.call("delete"));
        // The exact text is pinned, so any change to the wording, the tag label or the rule name
        // fails this check.
        assertEquals("属性'温度'已被报警'expr-uses-temp'使用，不能删除", refused.getMessage());
        assertTrue(temp.exists());
    }

    /**
     * Looks up the model-level tag with the given id, limit 1.
     */
    private static RecordSet tagOf(String modelId, String tag) {
        return model("iiot_thing_property").find(Filter.AND(Filter.equal("model_id", modelId), Filter.equal("custom_property_id", tag)), 1, 0, null);
    }

    @Test
    void rulesAreCopiedWithTheirModelAndDeletedWithIt() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cp_"));
        Map<String, Object> f = new HashMap<>();
        f.put("model_id", modelId);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        createRule(rule("copied", f));
        RecordSet copy = model("iiot_thing_model").browse(modelId).call("thingModelCopy", ThingEngine.unique("cp2_"), new ArrayList<>(Arrays.asList("other")));
        String copyId = copy.getId();
        // At most 10 rows are read, and exactly one copied rule is expected.
        List<Map<String, Object>> copied = model("iiot_alarm_rules").search(Filter.equal("model_id", copyId), Arrays.asList("name", "alarm_easy_rules"), 10, 0, null);
        assertEquals(1, copied.size());
        assertEquals("copied", copied.get(0).get("name"));

        model("iiot_thing_model").browse(copyId).call("delete");
        // Awaited for up to 5 s, since the copied rules may only be gone some time after the
        // delete call returns.
        assertEquals(Boolean.TRUE, await(() -> model("iiot_alarm_rules").count(Filter.equal("model_id", copyId)) == 0, 5000));
        // The original model keeps its own rule.
        assertEquals(1L, model("iiot_alarm_rules").count(Filter.equal("model_id", modelId)));
    }
}
