package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorResult;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: health of the alarm service, its queue sizes and consumers. */
class OperationsTest {

    @BeforeAll
    static void boot() throws Exception {
        AlarmEngine.boot();
    }

    @Test
    void theStartedServiceIsHealthyWithItsThreeQueues() {
        MonitorResult result = model("iiot_alarm_monitor").call("getSystemHealthy");
        assertTrue(result.health, String.valueOf(result.detail.get(0).reason));
        assertEquals("iiot_alarm", result.app);
        List<MonitorQueue> queues = model("iiot_alarm_monitor").call("getQueueSize");
        assertEquals("alarm_queue_true", queues.get(0).name);
        assertEquals("iiot_alarm_receive_queue", queues.get(2).name);
        Map<String, Integer> counts = model("iiot_alarm_startup").call("getStaticCount");
        assertTrue(counts.containsKey("EntityAlarmCache.entityDisableAlarmMap"));
    }

    @Test
    void consumersAreAddedAndRemoved() {
        int before = model("alarm_queue").call("addConsumer", 0);
        assertEquals(before + 2, (int) (Integer) model("alarm_queue").call("addConsumer", 2));
        assertEquals(before, (int) (Integer) model("alarm_queue").call("removeConsumer", 2));
        assertEquals(-1, (int) (Integer) model("alarm_queue").call("addConsumer", -1));
        int receive = model("iiot_alarm_receive_queue").call("addConsumer", 1);
        assertEquals(receive - 1, (int) (Integer) model("iiot_alarm_receive_queue").call("removeConsumer", 1));
    }

    @Test
    void aGroupSubscribeReplacesTheEntitySubscriptionsLeftByAnUnsubscribe() throws Exception {
        String kept = AlarmEngine.entity();
        String dropped = AlarmEngine.entity();
        String session = unique("sess_");
        String group = unique("grp_");
        String all = "{\"group\":\"" + group + "\",\"data\":{\"models\":[{\"id\":\"all\",\"mode\":\"all\"}]}}";
        model("iiot_alarm_subscribe_processor").call("execute", all, session);
        model("iiot_alarm_unsubscribe_processor").call("execute",
                "{\"data\":{\"models\":[{\"id\":\"" + dropped + "\",\"mode\":\"entity\"}]}}", session);
        assertEquals(1L, model("iiot_alarm_subscribe").count(Filter.equal("session_id", session).and(Filter.equal("entity_id", kept))));
        // the group's new subscription replaces all of its earlier ones
        model("iiot_alarm_subscribe_processor").call("execute",
                "{\"group\":\"" + group + "\",\"data\":{\"models\":[{\"id\":\"" + dropped + "\",\"mode\":\"entity\"}]}}", session);
        assertEquals(1L, model("iiot_alarm_subscribe").count(Filter.equal("session_id", session)));
    }
}
