package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.alarm.AlarmEngine.cond;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.createRule;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.easy;
import static com.lanrilor.iiot.apps.alarm.AlarmEngine.rule;
import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7: the week's alarm counts per level and the device ranking, read from the time-series store. */
class StatisticsTest {
    /**
     * Unique names keep the project's counts limited to the alarms raised in this class.
     */
    private static final String PROJECT = ThingEngine.unique("p");
    private static final String BUSY = ThingEngine.unique("busy_");
    private static final String QUIET = ThingEngine.unique("quiet_");
    private static String busy;
    private static String quiet;

    @BeforeAll
    static void raiseAlarms() throws Exception {
        AlarmEngine.boot();
        busy = ThingEngine.entityInPlace(AlarmEngine.modelId(), BUSY, PROJECT);
        quiet = ThingEngine.entityInPlace(AlarmEngine.modelId(), QUIET, PROJECT);
        // Busy gets levels 0 and 1 and quiet gets level 1. That makes 3 in all: one level 0 (crux)
        // and two level 1 (important).
        raise(busy, "0");
        raise(busy, "1");
        raise(quiet, "1");
        // await keeps polling while the supplier returns null, so false is mapped to null; it
        // waits up to 15 s for all three history rows.
        assertNotNull(await(() -> model("iiot_alarm_history").count(Filter.in("entity_id", Arrays.asList(busy, quiet))) == 3 ? true : null, 15000));
    }

    private static RecordSet overview() {
        return model("iiot_thing_overview_model");
    }

    /**
     * Creates a rule only to get an alarm id, then puts the alarm message straight on the alarm
     * queue instead of reporting a temp value.
     */
    private static void raise(String entity, String level) {
        Map<String, Object> f = new HashMap<>();
        f.put("entity_id", entity);
        f.put("alarm_type", level);
        f.put("alarm_easy_rules", easy(cond("temp", "0", ">", "30", null, null)));
        String ruleId = createRule(rule("level" + level, f));
        Map<String, Object> m = new HashMap<>();
        m.put("alarm_id", ruleId);
        m.put("eId", entity);
        m.put("date", new Date());
        m.put("name", "level" + level);
        m.put("alarm_type", level);
        model("alarm_queue").call("putToAlarmQueueTrue", m);
    }

    @Test
    void weeklyCountsPerLevelOfTheProject() {
        List<String> props = Arrays.asList("alarms_week_count", "alarms_crux_week_count", "alarms_important_week_count", "alarms_commonly_week_count");
        // One overview row of the project is read, limit 1.
        List<Map<String, Object>> rows = overview().call("search", Filter.equal("project_id", PROJECT), props, 1, 0, null);
        assertEquals(3L, ((Number) rows.get(0).get("alarms_week_count")).longValue());
        assertEquals(1L, ((Number) rows.get(0).get("alarms_crux_week_count")).longValue());
        assertEquals(2L, ((Number) rows.get(0).get("alarms_important_week_count")).longValue());
        // No alarm of the commonly level was raised, so its weekly count must be 0.
        assertEquals(0L, ((Number) rows.get(0).get("alarms_commonly_week_count")).longValue());
    }

    @Test
    void rankingPutsTheBusiestDeviceFirst() {
        // Entries are single-key maps from the entity name (not its id) to its alarm count,
        // busiest first: busy 2, then quiet 1.
        List<Map<String, Object>> ranking = overview().call("getAlarmRanking", Filter.equal("project_id", PROJECT));
        assertEquals(2, ranking.size());
        assertEquals(Collections.singletonMap(BUSY, 2), ranking.get(0));
        assertEquals(Collections.singletonMap(QUIET, 1), ranking.get(1));
    }
}
