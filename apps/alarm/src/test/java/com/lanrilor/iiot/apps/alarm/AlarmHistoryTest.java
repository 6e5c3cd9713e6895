package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.event;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 2: alarm_queue raise / relieve writes iiot_alarm_history into the time-series store
 * (sie_alarm.iiot_alarm_history) and keeps the pending event in Redis. Job 4: search, count,
 * searchHistory, confirm and confirmByEntityId of the history; the pending events.
 */
class AlarmHistoryTest {

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
    }

    /**
     * With confirm true, a relieve leaves the history row open until confirm is called.
     */
    private static String ruleFor(String entity, boolean confirm) {
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        f.put("is_alarm_release_confirm", confirm);
        return createRule(rule("queued", f));
    }

    /**
     * Raise and relieve get the same alarm_id and eId, so the relieve finds the row the raise
     * wrote.
     */
    private static Map<String, Object> message(String ruleId, String entity) {
        Map<String, Object> m = new HashMap<>();
        m.put("alarm_id", ruleId);
        m.put("eId", entity);
        m.put("date", new Date());
        m.put("name", "queued");
        m.put("alarm_type", "1");
        m.put("attribute_value", "温度=40");
        m.put("type", "datareport");
        return m;
    }

    /**
     * Returns null when there are no rows so that await keeps polling. is_not "0" selects open
     * rows and "1" selects closed ones.
     */
    private static List<Map<String, Object>> history(String entity, String isNot) {
        List<Map<String, Object>> rows = model("iiot_alarm_history").call("search",
                Filter.AND(Filter.equal("entity_id", entity), Filter.equal("is_not", isNot)), Collections.singletonList("*"), 10, 0, null);
        return rows == null || rows.isEmpty() ? null : rows;
    }

    @Test
    void raiseStoresHistoryAndEventRelieveClosesThem() throws Exception {
        String entity = AlarmEngine.entity();
        String ruleId = ruleFor(entity, false);
        // The message goes straight to the queue, so only the history and Redis writers are tested
        // here, not rule evaluation.
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        List<Map<String, Object>> open = await(() -> history(entity, "0"), 15000);
        assertNotNull(open, "the raised alarm never reached the store");
        assertEquals(ruleId, open.get(0).get("alarm_id"));
        assertEquals("温度=40", open.get(0).get("attribute_value"));
        assertNotNull(event(ruleId, entity), "no pending event in Redis");

        model("alarm_queue").call("putToAlarmQueueFalse", message(ruleId, entity));
        List<Map<String, Object>> closed = await(() -> history(entity, "1"), 15000);
        assertNotNull(closed, "the relieved alarm was not rewritten");
        // A relieve rewrites the same row (same id) instead of adding a closed one.
        assertEquals(open.get(0).get("id"), closed.get(0).get("id"));
        assertNotNull(closed.get(0).get("relieve_time"));
        assertEquals(Boolean.TRUE, await(() -> event(ruleId, entity) == null, 5000));
        // After the rewrite no open row may remain for the entity.
        assertEquals(Boolean.TRUE, await(() -> history(entity, "0") == null, 5000));
    }

    @Test
    void anAlarmPendingAtARestartIsRelievedAfterIt() throws Exception {
        String entity = AlarmEngine.entity();
        String ruleId = ruleFor(entity, false);
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        assertNotNull(await(() -> history(entity, "0"), 15000));
        // the restart: the in-memory pending events are gone, the host runs the start again
        model("iiot_alarm_event_cache").find(Filter.equal("entity_id", entity), 0, 0, null).delete();
        model("iiot_alarm_startup").call("startUp");
        // await polls until it gets a non-null value, so false is mapped to null.
        assertNotNull(await(() -> model("iiot_alarm_event_cache").count(Filter.equal("entity_id", entity)) > 0 ? true : null, 15000),
                "the start did not load the pending alarm");

        model("alarm_queue").call("putToAlarmQueueFalse", message(ruleId, entity));
        assertNotNull(await(() -> history(entity, "1"), 15000), "the alarm pending at the restart was not relieved");
        assertEquals(Boolean.TRUE, await(() -> event(ruleId, entity) == null, 5000));
    }

    @Test
    void searchCountAndConfirmOfAnAlarmThatNeedsConfirmation() throws Exception {
        String entity = AlarmEngine.entity();
        String ruleId = ruleFor(entity, true);
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        List<Map<String, Object>> open = await(() -> history(entity, "0"), 15000);
        assertNotNull(open);
        String id = (String) open.get(0).get("id");
        // One raise gives exactly one history row.
        assertEquals(1L, (long) (Long) model("iiot_alarm_history").call("count", Filter.equal("entity_id", entity)));
        List<Map<String, Object>> pending = model("iiot_alarm_history").call("searchHistory", entity, false, 10, 0, null, null, null);
        assertEquals(1, pending.size());
        assertEquals("queued", pending.get(0).get("alarm_name"));
        List<Map<String, Object>> byRedis = model("iiot_alarm_event_cache").call("searchByRedis", entity);
        assertEquals(1, byRedis.size());

        // released but it waits for its confirmation
        model("alarm_queue").call("putToAlarmQueueFalse", message(ruleId, entity));
        // With confirmation required, the relieve still drops the Redis event, but the history row
        // must stay open.
        assertEquals(Boolean.TRUE, await(() -> event(ruleId, entity) == null, 15000));
        assertNotNull(history(entity, "0"), "an alarm that needs confirmation stays open");

        model("iiot_alarm_history").browse(id).call("confirm", "replaced the sensor");
        List<Map<String, Object>> done = await(() -> history(entity, "1"), 10000);
        assertNotNull(done, "confirm did not close the alarm");
        assertEquals("replaced the sensor", done.get(0).get("solution"));
        assertEquals(Boolean.TRUE, await(() -> history(entity, "0") == null, 5000), "the open point was not replaced");
        // Confirm closes the existing row and adds none, so the count stays 1. The closed row is
        // listed by searchHistory(true).
        assertEquals(1L, (long) (Long) model("iiot_alarm_history").call("count", Filter.equal("entity_id", entity)));
        assertTrue(((List<?>) model("iiot_alarm_history").call("searchHistory", entity, true, 10, 0, null, null, null)).size() == 1);
    }

    @Test
    void anAlarmConfirmedWhilePendingIsRaisedAndRelievedAfresh() throws Exception {
        String entity = AlarmEngine.entity();
        String ruleId = ruleFor(entity, false);
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        List<Map<String, Object>> open = await(() -> history(entity, "0"), 15000);
        assertNotNull(open);
        model("iiot_alarm_history").browse((String) open.get(0).get("id")).call("confirm", "checked");
        // Confirming a pending alarm removes its Redis event at once. This is checked without
        // waiting.
        assertEquals(null, event(ruleId, entity), "the confirmed alarm is still pending in Redis");

        // The same rule raised after a confirmation must open a new row and be relievable in the
        // usual way.
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        assertNotNull(await(() -> history(entity, "0"), 15000), "the alarm was not raised again");
        model("alarm_queue").call("putToAlarmQueueFalse", message(ruleId, entity));
        assertEquals(Boolean.TRUE, await(() -> history(entity, "0") == null, 15000), "the alarm raised after a confirmation was not relieved");
    }

    @Test
    void confirmByEntityIdClosesOnlyThatAlarm() throws Exception {
        String entity = AlarmEngine.entity();
        String ruleId = ruleFor(entity, true);
        model("alarm_queue").call("putToAlarmQueueTrue", message(ruleId, entity));
        List<Map<String, Object>> open = await(() -> history(entity, "0"), 15000);
        assertNotNull(open);
        String id = (String) open.get(0).get("id");
        // An unknown id must throw rather than close the entity's alarm, which stays open for the
        // next call.
        assertThrows(RuntimeException.class, () -> model("iiot_alarm_history").browse("no-such-alarm").call("confirmByEntityId", entity, "x"));
        model("iiot_alarm_history").browse(id).call("confirmByEntityId", entity, "checked");
        List<Map<String, Object>> done = await(() -> history(entity, "1"), 10000);
        assertNotNull(done);
        assertEquals("checked", done.get(0).get("solution"));
    }
}
