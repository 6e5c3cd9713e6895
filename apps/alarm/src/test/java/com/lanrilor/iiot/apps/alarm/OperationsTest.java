package com.lanrilor.iiot.apps.alarm;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorQueue;
import com.lanrilor.iiot.apps.alarm.common.dashboard.MonitorResult;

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
        // The message is built before the check runs, so detail must hold at least one entry even
        // when the service is healthy.
        assertTrue(result.health, String.valueOf(result.detail.get(0).reason));
        assertEquals("iiot_alarm", result.app);
        List<MonitorQueue> queues = model("iiot_alarm_monitor").call("getQueueSize");
        // Only the first and third queues are pinned by index, so the order of the returned list
        // matters.
        assertEquals("alarm_queue_true", queues.get(0).name);
        assertEquals("iiot_alarm_receive_queue", queues.get(2).name);
        Map<String, Integer> counts = model("iiot_alarm_startup").call("getStaticCount");
        assertTrue(counts.containsKey("EntityAlarmCache.entityDisableAlarmMap"));
    }

    @Test
    void consumersAreAddedAndRemoved() {
        // Adding zero consumers only reads the current count, since each call returns the count
        // after its change.
        int before = model("alarm_queue").call("addConsumer", 0);
        assertEquals(before + 2, (int) (Integer) model("alarm_queue").call("addConsumer", 2));
        assertEquals(before, (int) (Integer) model("alarm_queue").call("removeConsumer", 2));
        // A negative count is answered with -1 instead of a new consumer count.
        assertEquals(-1, (int) (Integer) model("alarm_queue").call("addConsumer", -1));
        int receive = model("iiot_alarm_receive_queue").call("addConsumer", 1);
        // Adding one and removing one leaves the receive queue's consumers as this test found
        // them.
        assertEquals(receive - 1, (int) (Integer) model("iiot_alarm_receive_queue").call("removeConsumer", 1));
    }
}
