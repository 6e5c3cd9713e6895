/*
 * Exercises alarm rules end to end. Each test makes a fresh entity, stores a rule built from
 * condition maps, reports values for that entity, then looks up the rule's pending event on it.
 * Positive checks wait through await with a 15000 limit, since the outcome only shows some time
 * after a report. Negative checks sleep a fixed 3 seconds and read once, because the absence of an
 * event cannot be polled for. The engine is booted once for the class, and every test has its own
 * entity, so rules and events of different tests never meet.
 */
package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.event;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.report;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: reported values reach the alarm app through thing's ingest and raise / relieve alarms. */
class AlarmEvaluationTest {

    /**
     * Runs once before every test; all helper calls below go to the engine booted here.
     */
    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
    }

    /**
     * Builds the base rule fields: the watched entity and the rule tree produced by easy. The map
     * is mutable, so callers add keys such as delay_alarm or alarm_conditions to it.
     */
    private static Map<String, Object> fields(String entity, String easyRule) {
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easyRule);
        return f;
    }

    /**
     * Waits for the rule's pending event on the entity; callers treat a null result as no event
     * having come in time.
     */
    private static Map<String, Object> raised(String ruleId, String entity) throws InterruptedException {
        return await(() -> event(ruleId, entity), 15000);
    }

    @Test
    void aSimpleRuleRaisesOnAHighValueAndRelievesOnALowOne() throws Exception {
        String entity = AlarmEngine.entity();
        // A single condition on temp with operator > and bound 30; the trailing nulls leave the
        // other settings unset.
        String ruleId = createRule(rule("hot", fields(entity, easy(cond("temp", "0", ">", "30", null, null)))));
        // 35.5 passes > 30, so an event must appear.
        report(entity, Collections.singletonMap("temp", 35.5));
        Map<String, Object> raised = raised(ruleId, entity);
        assertNotNull(raised, "no pending event after a value above the bound");
        assertEquals("hot", raised.get("alarm_name"));
        // 20.0 no longer passes, so the event must clear; await polls the null check until it
        // turns true, hence the Boolean.TRUE comparison.
        report(entity, Collections.singletonMap("temp", 20.0));
        assertEquals(Boolean.TRUE, await(() -> event(ruleId, entity) == null, 15000));
    }

    @Test
    void theDeadZoneWidensTheBound() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> c = cond("temp", "0", ">", "30", null, null);
        // With a dead zone of 5 the rule is expected to raise at 27, a value that plain > 30
        // rejects.
        c.put("dead_zone", 5);
        String ruleId = createRule(rule("hot-dz", fields(entity, easy(c))));
        report(entity, Collections.singletonMap("temp", 27.0));
        assertNotNull(raised(ruleId, entity), "27 lies within the dead zone of > 30");
    }

    @Test
    void anOrTreeRaisesOnAStringComparison() throws Exception {
        String entity = AlarmEngine.entity();
        // An | tree of temp above 100 and note equal to the text bad; only the second branch holds
        // for the report below, so the raise proves both the string comparison and the or.
        String ruleId = createRule(rule("bad-note", fields(entity,
                easy("|", cond("temp", "0", ">", "100", null, null), cond("note", "1", "==", "bad", null, null)))));
        Map<String, Object> values = new HashMap<>();
        values.put("temp", 1.0);
        values.put("note", "bad");
        report(entity, values);
        assertNotNull(raised(ruleId, entity), "the string branch of the | tree holds");
    }

    @Test
    void anOrTreeWithAConditionWithoutBoundsRaisesOnTheOtherBranch() throws Exception {
        String entity = AlarmEngine.entity();
        // The first branch has neither operator nor bound; the rule must still raise through the
        // second, so an open condition may not block the or.
        String ruleId = createRule(rule("or-open", fields(entity,
                easy("|", cond("temp", "0", null, null, null, null), cond("temp", "0", ">", "30", null, null)))));
        report(entity, Collections.singletonMap("temp", 35.0));
        assertNotNull(raised(ruleId, entity), "the bounded branch of the | tree holds");
    }

    @Test
    void aGroovyExpressionRule() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        // The rule has no alarm_easy_rules; complex_rules together with alarm_custom_rules supply
        // the expression instead.
        f.put("complex_rules", true);
        f.put("alarm_custom_rules", "$this.temp.value$ * 2 > 100");
        String ruleId = createRule(rule("groovy", f));
        report(entity, Collections.singletonMap("temp", 45.0));
        // 45 doubled is 90, not above 100; the sleep gives evaluation time before the single
        // negative read.
        Thread.sleep(3000);
        assertNull(event(ruleId, entity), "90 is not above 100");
        // 55 doubled is 110, above 100, so this report must raise.
        report(entity, Collections.singletonMap("temp", 55.0));
        assertNotNull(raised(ruleId, entity), "110 is above 100");
    }

    @Test
    void aChangeRateRuleRaisesOnAJump() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> c = cond("temp", "0", null, null, null, null);
        // No comparison bound: only the change-rate settings below decide, with an absolute
        // threshold of 10.
        c.put("rate_of_change_alarm", true);
        c.put("value_type", "AbsoluteValue");
        c.put("hl_change_rate", "0");
        c.put("value", 10);
        String ruleId = createRule(rule("jump", fields(entity, easy(c))));
        report(entity, Collections.singletonMap("temp", 20.0));
        // From 20 to 25 the change is 5, below 10.
        report(entity, Collections.singletonMap("temp", 25.0));
        Thread.sleep(3000);
        assertNull(event(ruleId, entity), "a change of 5 is not above 10");
        // From 25 to 40 the change is 15, above 10; the step is measured from the previous report,
        // not from the first.
        report(entity, Collections.singletonMap("temp", 40.0));
        assertNotNull(raised(ruleId, entity), "a change of 15 is above 10");
    }

    @Test
    void aPercentRateRuleIgnoresTwoReportsInOneSecond() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> up = cond("temp", "0", null, null, null, null);
        up.put("rate_of_change_alarm", true);
        up.put("value_type", "Percent");
        up.put("unidirectional", false);
        up.put("time_unit", "Second");
        up.put("max_value", 100.0);
        up.put("min_value", 0.0);
        up.put("hl_change_rate", "0");
        up.put("value", 50);
        // down copies every key of up, then swaps hl_change_rate and sets the value to -50, so the
        // | tree covers both directions.
        Map<String, Object> down = new HashMap<>(up);
        down.put("hl_change_rate", "1");
        down.put("value", -50);
        String ruleId = createRule(rule("same-second", fields(entity, easy("|", up, down))));
        // Waits until the clock is within the first 100 ms of a second, so both reports land in
        // the same second; a pair straddling a boundary would show elapsed time and a real rate.
        while (System.currentTimeMillis() % 1000 > 100) {
            Thread.sleep(10);
        }
        report(entity, Collections.singletonMap("temp", 20.0));
        report(entity, Collections.singletonMap("temp", 40.0));
        Thread.sleep(3000);
        assertNull(event(ruleId, entity), "no time passed, so no rate beyond 50 %/s either way");
    }

    @Test
    void aLinkedRuleNeedsTheRuleItNames() throws Exception {
        String entity = AlarmEngine.entity();
        String first = createRule(rule("first", fields(entity, easy(cond("temp", "0", ">", "30", null, null)))));
        Map<String, Object> link = new HashMap<>();
        // The linkage condition names the first rule by its id.
        link.put("alarm_linkage_type", "1");
        link.put("alarm_id", first);
        link.put("property_id", "");
        Map<String, Object> f = fields(entity, easy(cond("temp", "0", ">", "0", null, null)));
        // The second rule's own bound, temp above 0, holds for any positive report, so whether it
        // raises rests on the linked first rule.
        f.put("alarm_conditions", easy(link));
        String second = createRule(rule("second", f));
        // At 10 the second rule's own bound holds but the first rule's > 30 does not, so no event
        // may appear.
        report(entity, Collections.singletonMap("temp", 10.0));
        Thread.sleep(3000);
        assertNull(event(second, entity), "the linked rule does not hold at 10");
        // At 40 both rules hold; the second is awaited, after which the first must already be
        // raised as well.
        report(entity, Collections.singletonMap("temp", 40.0));
        assertNotNull(raised(second, entity));
        assertNotNull(event(first, entity));
    }

    @Test
    void aDelayedAlarmComesThroughTheTaskScheduler() throws Exception {
        String entity = AlarmEngine.entity();
        Map<String, Object> f = fields(entity, easy(cond("temp", "0", ">", "30", null, null)));
        // delay_alarm 5 holds the event back: the read at 3.5 s must find nothing, and the await
        // that follows must find it.
        f.put("delay_alarm", 5);
        String ruleId = createRule(rule("late", f));
        report(entity, Collections.singletonMap("temp", 50.0));
        Thread.sleep(3500);
        assertNull(event(ruleId, entity), "raised before its delay");
        assertNotNull(raised(ruleId, entity), "the delayed alarm never came");
    }
}
