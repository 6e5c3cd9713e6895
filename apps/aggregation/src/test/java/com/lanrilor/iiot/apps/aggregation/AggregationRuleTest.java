/*
 * Runs aggregation rules end to end against one engine booted once for the class. Each test
 * creates rules through the AggEngine helpers and checks what creation produced: the generated
 * program, the rule-engine rule and its context, and the destination table or aggregate model. It
 * then drives the rule through model calls. Tests stay apart by naming every rule and entity with
 * ThingEngine.unique and deleting their rules at the end. Asynchronous effects such as timer runs,
 * backfills and model registration are polled with ThingEngine.await, whose lambdas return null
 * for "not yet", so a null result after the timeout means the condition never held.
 */
package com.lanrilor.iiot.apps.aggregation;

import static com.lanrilor.iiot.apps.aggregation.AggEngine.map;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.aggregation.common.AggModelUtil;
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
 * Managing rules and running them: each rule is a generated user program on a rule-engine timer,
 * run by program's queue, its results written to the rule's destination store.
 */
class AggregationRuleTest {

    /**
     * JUnit runs this once before any test. It must be static under the default per-method
     * lifecycle, and every test relies on the engine it starts.
     */
    @BeforeAll
    static void boot() throws Exception {
        AggEngine.boot();
    }

    @Test
    void aRuleRunsOnItsTimerThroughProgramsQueueAndStoresItsResults() throws Exception {
        String entityId = AggEngine.entity();
        // Floors the current time to the minute and steps back ten minutes. For example,
        // 12:34:56.789 becomes 12:24:00.000, so both points below fall in the window [t0, t0 +
        // 60000), whose average is later checked as 15.0.
        long t0 = (System.currentTimeMillis() / 60000 - 10) * 60000;
        AggEngine.history(entityId, "temp", t0 + 1000, 10.0);
        AggEngine.history(entityId, "temp", t0 + 2000, 20.0);
        String name = ThingEngine.unique("r");
        // The destination table is named "iiot_" plus the lowercased rule name, and the SQL checks
        // below depend on that naming.
        String table = "iiot_" + name.toLowerCase();
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        RecordSet rule = model("iiot_aggregation_rule").browse(id);
        String ruleEngineId = rule.getStr("rule_engine_id");
        // The later check that temp_avg is 15 also relies on sequenceRule producing an avg
        // strategy over temp.
        assertTrue(model("iiot_program_user_program").browse(rule.getStr("program_id")).getStr("content").contains("'avg'"));
        assertEquals("timer", model("iiot_ruleengine").browse(ruleEngineId).getStr("trigger_type"));
        assertNotNull(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("aggStartTime"),
                "creating the rule put its first window on the timer");
        assertNotNull(AggEngine.awaitTable(table), "the destination table is made when the rule's model is registered");

        // the timer fires for the window [t0, t0 + 1 min)
        Map<String, Object> ctx = new HashMap<>();
        // This overwrites the window that creation put in the context, so the forced run covers
        // the two stored points and not whatever window the timer is on.
        ctx.put("aggStartTime", t0);
        ctx.put("aggEndTime", t0 + 60000);
        ctx.put("aggNextDuration", 60000L);
        ctx.put("next_time", "2020-01-01 00:00:00.000");
        // The context must be written before execRuleByTimer, otherwise the run reads the window
        // that creation set.
        model("iiot_ruleengine").call("updateRuleContext", ruleEngineId, ctx);
        // Map.of gives an immutable map, so it is copied into a HashMap before being passed on.
        model("iiot_ruleengine").call("execRuleByTimer", new HashMap<>(Map.of("ruleId", ruleEngineId)));
        // Polls for up to 15 s. Returning null on an empty result keeps await waiting, because the
        // run writes its row asynchronously.
        List<Map<String, Object>> rows = ThingEngine.await(() -> {
            List<Map<String, Object>> r = ThingEngine.query("SELECT * FROM " + table + " WHERE custom_property_id = 'temp_avg' AND value IS NOT NULL");
            return r.isEmpty() ? null : r;
        }, 15000);
        assertNotNull(rows, "the run wrote its result");
        // (10.0 + 20.0) / 2 = 15.0, compared within 1e-9.
        assertEquals(15.0, ((Number) rows.get(0).get("value")).doubleValue(), 1e-9);
        assertEquals(entityId, rows.get(0).get("entity_id"));

        // the results as iiot_aggregation_history shows them
        List<Map<String, Object>> history = model("iiot_aggregation_history").call("searchAggregationHistory", entityId,
                rule.getStr("aggregation_rule_id"), "2020-01-01 00:00:00", "2099-01-01 00:00:00", 100, 0);
        // Exact equality with 15.0 holds because the average of 10 and 20 is exact in double
        // arithmetic. The history list is printed if the check fails.
        assertTrue(history.stream().anyMatch(h -> h.get("value") != null && ((Number) h.get("value")).doubleValue() == 15.0), String.valueOf(history));

        // status: the rule-engine context and the timer job
        List<Map<String, Object>> status = model("iiot_aggregation_rule").call("getAggExecStatus",
                rule.getStr("aggregation_rule_id"), AggEngine.modelId(), null);
        // Exactly one status row is expected for this rule on the model.
        assertEquals(1, status.size());
        assertTrue(String.valueOf(status.get(0).get("entity_ids_context")).contains(entityId));
        assertNotNull(status.get(0).get("end_time"));

        // stop and run again for the entity, once the run has caught up with the missed windows
        ThingEngine.await(() -> {
            Object end = model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("aggEndTime");
            return ((Number) end).longValue() + 360000 >= System.currentTimeMillis() ? true : null;
        }, 15000);
        Thread.sleep(500);
        // stopExecute and execute take the entity id and the rule name. The checks that follow
        // read the context right away, so both calls are expected to update entityIds before they
        // return.
        assertTrue((Boolean) model("iiot_aggregation_rule").call("stopExecute", entityId, name));
        assertFalse(String.valueOf(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("entityIds")).contains(entityId));
        assertTrue((Boolean) model("iiot_aggregation_rule").call("execute", entityId, name));
        assertTrue(String.valueOf(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("entityIds")).contains(entityId));
        AggEngine.delete(id);
    }

    @Test
    void aRuleWithTheHistoryOptionBackfillsThePastWindows() throws Exception {
        String entityId = AggEngine.entity();
        // Five minutes back this time. The points at t0 + 1 s and t0 + 3 s average (4 + 8) / 2 =
        // 6.0 for that window.
        long t0 = (System.currentTimeMillis() / 60000 - 5) * 60000;
        AggEngine.history(entityId, "temp", t0 + 1000, 4.0);
        AggEngine.history(entityId, "temp", t0 + 3000, 8.0);
        String name = ThingEngine.unique("h");
        String table = "iiot_" + name.toLowerCase();
        Map<String, Object> values = AggEngine.sequenceRule(name, AggEngine.mysqlStore());
        // Turns on the history option, which starts the backfill when the rule is created.
        values.put("history_database_exec", true);
        String id = AggEngine.create(values);
        // the backfill walks back from the rule's first window, one window at a time
        List<Map<String, Object>> rows = ThingEngine.await(() -> {
            List<Map<String, Object>> r = ThingEngine.query("SELECT value FROM " + table + " WHERE entity_id = ? AND value IS NOT NULL", entityId);
            return r.isEmpty() ? null : r;
        }, 40000);
        assertNotNull(rows, "the backfill reached the window of the stored points");
        assertEquals(6.0, ((Number) rows.get(0).get("value")).doubleValue(), 1e-9);
        assertNotNull(model("iiot_aggregation_rule").browse(id).getStr("history_exec_time"), "its progress is kept");
        // history_status is polled until it reads "success". The run ends after the window of the
        // first stored point, so this can come later than the row found above.
        assertNotNull(ThingEngine.await(() -> "success".equals(model("iiot_aggregation_rule").browse(id).getStr("history_status")) ? true : null, 40000),
                "the backfill that reaches the store's first point ends as success");
        // Stops the history run before the rule is deleted.
        model("iiot_aggregation_rule").call("stopExecHistory", id);
        AggEngine.delete(id);
    }

    @Test
    void atStartTheBackfillSkipsARuleWhoseRedisLockAnotherNodeHolds() throws Exception {
        String entityId = AggEngine.entity();
        // A single point (3.0) five minutes back gives the backfill something to find.
        AggEngine.history(entityId, "temp", (System.currentTimeMillis() / 60000 - 5) * 60000 + 1000, 3.0);
        String freeId = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("l"), AggEngine.mysqlStore()));
        String heldId = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("k"), AggEngine.mysqlStore()));
        // as a stopped node leaves them: the history option on, the backfill still executing
        ThingEngine.sql("UPDATE iiot_aggregation_rule SET history_database_exec = 1, history_status = 'executing' WHERE id IN (?, ?)", freeId, heldId);
        RecordSet rules = model("iiot_aggregation_rule");
        // The test builds the lock key itself as "iiot:ruleengine:history:" plus the rule-engine
        // id. If the engine's key format changes, this test stops matching it.
        String freeLock = "iiot:ruleengine:history:" + rules.browse(freeId).getStr("rule_engine_id");
        String heldLock = "iiot:ruleengine:history:" + rules.browse(heldId).getStr("rule_engine_id");
        // Writes a value this node would not write, with 60000 as the expiry argument, so the lock
        // stays held for the whole run.
        model("redis_utils").call("setString", heldLock, "other-node", 60000L);

        // The assertions below read results without await, so execAllHistoryData is expected to
        // finish the backfill before it returns.
        rules.call("execAllHistoryData");
        assertNotNull(rules.browse(freeId).getStr("history_exec_time"), "the free rule was backfilled");
        assertEquals(null, rules.browse(heldId).getStr("history_exec_time"), "the locked rule was left to its node");
        // The held lock keeps its value, so the run neither overwrote nor deleted another holder's
        // lock.
        assertEquals("other-node", model("redis_utils").call("getString", heldLock));
        assertFalse((Boolean) model("redis_utils").call("exists", freeLock), "the lock is released after the run");
        AggEngine.delete(freeId);
        AggEngine.delete(heldId);
    }

    @Test
    void rulesFollowTheirEntitiesAndTheRuleChannel() throws Exception {
        AggEngine.entity();
        String name = ThingEngine.unique("f");
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        RecordSet rule = model("iiot_aggregation_rule").browse(id);
        String ruleEngineId = rule.getStr("rule_engine_id");
        // The aggregate model id is the thing-model id and the aggregation_rule_id joined by "_".
        String aggModelId = AggEngine.modelId() + "_" + rule.getStr("aggregation_rule_id");
        // Waits until registration has made the aggregate model visible.
        assertNotNull(ThingEngine.await(() -> AggModelUtil.getModelById(model("iiot_aggregation_rule"), aggModelId), 10000));

        // an entity switched off leaves the model's rules, switched on it joins them again
        String entityId = AggEngine.entity();
        // No await here or after startUsing: the entity is expected to leave and rejoin the
        // context synchronously.
        model("iiot_thing_entity").browse(entityId).call("stopUsing");
        assertFalse(String.valueOf(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("entityIds")).contains(entityId));
        model("iiot_thing_entity").browse(entityId).call("startUsing");
        assertTrue(String.valueOf(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("entityIds")).contains(entityId));
        // a deleted entity leaves them too, also when this replica's memory no longer holds it (its model is in Redis's entity info)
        model("iiot_entity_cache_update_async").call("del", "del|" + entityId);
        model("iiot_thing_entity").browse(entityId).call("delete");
        assertFalse(String.valueOf(model("iiot_ruleengine").<Map<String, Object>>call("getRuleContext", ruleEngineId).get("entityIds")).contains(entityId));

        // the rule channel keeps each node's aggregate models: delete|<model> and add|<rule>
        model("redis_utils").call("publish", "iiot:queue:data:agg_rule", "delete|" + aggModelId);
        assertNotNull(ThingEngine.await(() -> AggModelUtil.getModelById(model("iiot_aggregation_rule"), aggModelId) == null ? true : null, 10000));
        model("redis_utils").call("publish", "iiot:queue:data:agg_rule", "add|" + id);
        assertNotNull(ThingEngine.await(() -> AggModelUtil.getModelById(model("iiot_aggregation_rule"), aggModelId), 10000));

        // a copied model gets the model's rules; deleting it takes them along
        String copyId = model("iiot_thing_model").browse(AggEngine.modelId()).<RecordSet>call("thingModelCopy", ThingEngine.unique("cp_"), null).getId();
        // The copy gets one rule with the same name, counted under the copy's model_id.
        assertEquals(1L, model("iiot_aggregation_rule").count(Filter.equal("model_id", copyId).and(Filter.equal("name", name))));
        model("iiot_thing_model").browse(copyId).call("delete");
        assertEquals(0L, model("iiot_aggregation_rule").count(Filter.equal("model_id", copyId).and(Filter.equal("name", name))));
        AggEngine.delete(id);
    }

    @Test
    void rulesAreManagedPerModelAndPerEntity() throws Exception {
        String entityId = AggEngine.entity();
        String name = ThingEngine.unique("m");
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        RecordSet rules = model("iiot_aggregation_rule");
        Filter byModel = Filter.equal("model_id", AggEngine.modelId()).and(Filter.equal("name", name));
        assertEquals(1L, rules.count(byModel));
        Filter byEntity = Filter.equal("entity_id", entityId).and(Filter.equal("name", name));
        // The rule stores no entity_id, yet the entity filter finds it through the entity's model.
        assertEquals(1L, rules.count(byEntity), "an entity sees its model's rules");
        // The search arguments are filter, field list, 10, 0 and null. The field list is a mutable
        // ArrayList.
        List<Map<String, Object>> found = rules.call("search", byEntity, new ArrayList<>(Arrays.asList("name", "dest_store", "exec_strategy", "execute_status")), 10, 0, null);
        assertEquals(1, found.size());
        // dest_store comes back as a map, and mysqlStore's destination reads as dest_source
        // "other".
        assertEquals("other", ((Map<?, ?>) found.get(0).get("dest_store")).get("dest_source"));
        // by entity alone: only its model's rules, as many as count says
        Map<String, Object> elsewhere = AggEngine.sequenceRule(ThingEngine.unique("o"), AggEngine.mysqlStore());
        // Puts the second rule on a different model, so a search by this entity must not return
        // it.
        elsewhere.put("model_id", ThingEngine.deviceModelWithTag(ThingEngine.unique("agg_o_")));
        String otherId = AggEngine.create(elsewhere);
        Filter entityOnly = Filter.equal("entity_id", entityId);
        List<Map<String, Object>> ofEntity = rules.call("search", entityOnly, new ArrayList<>(Arrays.asList("name")), 100, 0, null);
        // The search and count must agree for the same filter, which ties the two lookup paths
        // together.
        assertEquals(rules.count(Filter.equal("entity_id", entityId)), ofEntity.size());
        assertFalse(ofEntity.stream().anyMatch(r -> elsewhere.get("name").equals(r.get("name"))));
        AggEngine.delete(otherId);

        // a second rule with the same name is refused
        Map<String, Object> same = AggEngine.sequenceRule(name, AggEngine.mysqlStore());
        // Creating a second rule with a taken name must throw.
        assertThrowsMessage(() -> AggEngine.create(same));

        // update (as the form sends it): a new strategy regenerates the program
        Map<String, Object> change = new HashMap<>();
        change.put("id", id);
        change.put("description", "changed");
        change.put("agg_mode", "sequence");
        change.put("condition_easy", null);
        change.put("agg_strategy_sequence", new ArrayList<>(Collections.singletonList(
                map("type", "property", "property", "temp", "function", "max", "agg_property_name", "temp_max"))));
        rules.browse(id).call("update", change);
        RecordSet rule = rules.browse(id);
        assertEquals("changed", rule.getStr("description"));
        // The regenerated program now holds 'max' instead of the avg from creation.
        assertTrue(model("iiot_program_user_program").browse(rule.getStr("program_id")).getStr("content").contains("'max'"));

        // batchUpdateAgg
        Map<String, Object> batch = new HashMap<>();
        batch.put("id", id);
        batch.put("description", "batch");
        // A batch entry with only id and description still updates that field.
        rules.call("batchUpdateAgg", new ArrayList<>(Collections.singletonList(batch)));
        assertEquals("batch", rules.browse(id).getStr("description"));

        // delete takes the program and the rule-engine rule with it
        AggEngine.delete(id);
        // Deleting the rule also removes its generated program and rule-engine rule.
        assertFalse(rules.browse(id).exists());
        assertFalse(model("iiot_program_user_program").browse(rule.getStr("program_id")).exists());
        assertFalse(model("iiot_ruleengine").browse(rule.getStr("rule_engine_id")).exists());
    }

    @Test
    void aBatchUpdateOfTwoRulesRegeneratesEachRulesOwnProgram() throws Exception {
        String a = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("ba"), AggEngine.mysqlStore()));
        String b = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("bb"), AggEngine.mysqlStore()));
        RecordSet rules = model("iiot_aggregation_rule");
        List<Map<String, Object>> batch = new ArrayList<>();
        // Each rule gets a different function, so programs swapped or shared between entries would
        // fail one of the checks below.
        for (String[] idFunction : new String[][]{{a, "max"}, {b, "min"}}) {
            Map<String, Object> entry = map("id", idFunction[0], "agg_mode", "sequence", "condition_easy", null);
            entry.put("agg_strategy_sequence", new ArrayList<>(Collections.singletonList(
                    map("type", "property", "property", "temp", "function", idFunction[1], "agg_property_name", "temp_" + idFunction[1]))));
            batch.add(entry);
        }
        rules.call("batchUpdateAgg", batch);
        assertTrue(model("iiot_program_user_program").browse(rules.browse(a).getStr("program_id")).getStr("content").contains("'max'"));
        assertTrue(model("iiot_program_user_program").browse(rules.browse(b).getStr("program_id")).getStr("content").contains("'min'"));
        AggEngine.delete(a);
        AggEngine.delete(b);
    }

    @Test
    void anEntityWithARuleOfItsOwnSeesItsModelsRulesInASearchForChosenFields() throws Exception {
        String entityId = AggEngine.entity();
        String id = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("c"), AggEngine.mysqlStore()));
        Map<String, Object> modelRule = AggEngine.sequenceRule(ThingEngine.unique("d"), AggEngine.mysqlStore());
        String otherId = AggEngine.create(modelRule);
        RecordSet rules = model("iiot_aggregation_rule");
        // the entity's own copy of the first rule, as the entity's page saves a change to it
        rules.browse(id).call("update", map("entity_id", entityId, "exec_strategy", map("exec_time_rule", "frequency", "exec_time_frequency", "5m")));
        List<Map<String, Object>> found = rules.call("search", Filter.equal("entity_id", entityId), new ArrayList<>(Arrays.asList("name")), 100, 0, null);
        assertEquals(rules.count(Filter.equal("entity_id", entityId)), found.size());
        // The model's other rule must still appear for the entity that now has a rule of its own.
        assertTrue(found.stream().anyMatch(r -> modelRule.get("name").equals(r.get("name"))));
        AggEngine.delete(id);
        AggEngine.delete(otherId);
    }

    @Test
    void anUpdateToAnotherRulesRuleIdIsRefused() throws Exception {
        String name = ThingEngine.unique("u");
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        String otherId = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("v"), AggEngine.mysqlStore()));
        RecordSet rules = model("iiot_aggregation_rule");
        // Keeps the rule's own name but takes the other rule's aggregation_rule_id, which the
        // update must refuse.
        Map<String, Object> change = map("name", name, "aggregation_rule_id", rules.browse(otherId).getStr("aggregation_rule_id"));
        assertThrowsMessage(() -> rules.browse(id).call("update", change));
        AggEngine.delete(id);
        AggEngine.delete(otherId);
    }

    @Test
    void deletingAnEntitysOwnRuleKeepsItsModelsRule() throws Exception {
        String entityId = AggEngine.entity();
        String id = AggEngine.create(AggEngine.sequenceRule(ThingEngine.unique("e"), AggEngine.mysqlStore()));
        RecordSet rules = model("iiot_aggregation_rule");
        String ruleId = rules.browse(id).getStr("aggregation_rule_id");
        String modelAggId = AggEngine.modelId() + "_" + ruleId;
        // The entity's aggregate model id is the model id, the rule id and the entity id joined by
        // "_".
        String entityAggId = modelAggId + "_" + entityId;
        rules.browse(id).call("update", map("entity_id", entityId, "exec_strategy", map("exec_time_rule", "frequency", "exec_time_frequency", "5m")));
        assertNotNull(ThingEngine.await(() -> AggModelUtil.getModelById(rules, entityAggId), 10000));
        // The entity's copy is a separate record with its own id, found through searchOrigin by
        // entity and aggregation_rule_id. Its id, not the model rule's id, is what gets deleted.
        List<Map<String, Object>> copies = rules.call("searchOrigin", Filter.equal("entity_id", entityId).and(Filter.equal("aggregation_rule_id", ruleId)),
                new ArrayList<>(Arrays.asList("id")), 10, 0, null);
        AggEngine.delete((String) copies.get(0).get("id"));
        assertNotNull(ThingEngine.await(() -> AggModelUtil.getModelById(rules, entityAggId) == null ? true : null, 10000), "the entity's rule model is gone");
        // Checked without await right after the entity's model disappears, so the model rule's
        // model must never have left.
        assertNotNull(AggModelUtil.getModelById(rules, modelAggId), "the model's rule model stays");
        AggEngine.delete(id);
    }

    @Test
    void stopUsingAndStartUsingSwitchTheRuleAndItsTimer() throws Exception {
        String name = ThingEngine.unique("s");
        String id = AggEngine.create(AggEngine.sequenceRule(name, AggEngine.mysqlStore()));
        RecordSet rules = model("iiot_aggregation_rule");
        RecordSet rule = rules.browse(id);
        // stopUsing / startUsing switch the rule and its rule-engine timer
        assertTrue((Boolean) rules.browse(id).call("stopUsing"));
        assertEquals("0", rules.browse(id).getStr("is_enable"));
        assertEquals("0", model("iiot_ruleengine").browse(rule.getStr("rule_engine_id")).getStr("is_enable"));
        assertTrue((Boolean) rules.browse(id).call("startUsing"));
        assertEquals("1", rules.browse(id).getStr("is_enable"));
        assertEquals("1", model("iiot_ruleengine").browse(rule.getStr("rule_engine_id")).getStr("is_enable"));

        AggEngine.delete(id);
    }

    /**
     * Passes on any RuntimeException, whatever its message.
     */
    static void assertThrowsMessage(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            return;
        }
        // Thrown outside the try, so the catch cannot swallow it; it is also an Error, not a
        // RuntimeException.
        throw new AssertionError("expected a refusal");
    }
}
