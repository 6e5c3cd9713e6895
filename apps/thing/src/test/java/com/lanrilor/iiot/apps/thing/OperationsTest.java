/*
 * Checks the thing monitor's health report, and that consumers added to or removed from the
 * message queues come and go as asked. Counts are taken either from the report queue's size or
 * from the threads running a queue class's consume loop. Every change is followed by resizedTo,
 * which waits up to 30 s for the count and then asserts it.
 */
package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.model.processor.MessageQueue;
import com.lanrilor.iiot.apps.thing.model.processor.SamplingMessageQueue;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

/** Job 13: the thing monitor reports the start, the system models and the queue sizes. */
class OperationsTest {

    @Test
    void systemHealthCoversStartSystemModelsAndQueues() {
        JSONObject health = JSON.parseObject(JSON.toJSONString(model("iiot_thing_monitor").call("getSystemHealthy")));
        assertEquals("iiot_thing", health.getString("app"));
        JSONArray detail = health.getJSONArray("detail");
        // Three entries are expected: the first two must report healthy, and the third must name
        // the report queue.
        assertEquals(3, detail.size());
        assertTrue(detail.getJSONObject(0).getBooleanValue("health"), detail.getJSONObject(0).toJSONString());
        assertTrue(detail.getJSONObject(1).getBooleanValue("health"), detail.getJSONObject(1).toJSONString());
        assertTrue(detail.getJSONObject(2).toJSONString().contains("iiot_thing_data_report_queue"), detail.getJSONObject(2).toJSONString());
    }

    @Test
    void removingAnAddedReportQueueLeavesEveryQueueConsumed() throws Exception {
        RecordSet queues = model("iiot_thing_data_report_queue");
        // Two consumers are added, then one is removed here and one at the end, so the net count
        // returns to where it began.
        queues.call("addConsumer", 2);
        queues.call("removeConsumer", 1);
        // The report is for an entity that does not exist; it is only there to pass through the
        // queue, so the wait is for a queue size of 0.
        model("iiot_datareport_processor").call("execute", "{\"seq\":1,\"ts\":1,\"reporter\":\"nobody\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"nobody\",\"ps\":{\"1\":{\"temp\":1,\"qs\":{}}}}]}}");
        IntSupplier waiting = () -> model("iiot_thing_data_report_queue").call("getQueueSize", (Object) null);
        ThingEngine.resizedTo(waiting, 0);
        queues.call("removeConsumer", 1);
    }

    @Test
    void addingThenRemovingAConsumerKeepsTheStartsConsumers() throws Exception {
        for (Class<?> type : new Class<?>[]{MessageQueue.class, SamplingMessageQueue.class}) {
            RecordSet queue = model(type == MessageQueue.class ? "iiot_thing_message_queue" : "iiot_sampling_message_queue");
            // Counts threads rather than consumer records, so a removed consumer still counts
            // until its thread leaves the loop.
            IntSupplier running = () -> ThingEngine.consuming(type);
            // The starting count is whatever the start created; both checks are relative to it.
            int before = running.getAsInt();
            queue.call("addConsumer", 1);
            ThingEngine.resizedTo(running, before + 1);
            queue.call("removeConsumer", 1);
            ThingEngine.resizedTo(running, before);
        }
    }
}
