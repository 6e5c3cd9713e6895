package com.lanrilor.iiot.apps.dataservice;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrilor.iiot.apps.dataservice.model.processor.DataReportProcessor;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

/**
 * The forward consumers' setting changed while running: the row's update in iiot_system_configuration is
 * published on the config-update channel, which iiot_dataservice_config_async applies to the running consumers.
 */
class ConsumerSettingTest {

    /** The setting as a user changes it (setByKey updates the row), its row made first when missing. */
    static void set(String key, int value) {
        RecordSet config = model("iiot_system_configuration");
        // A false answer from setByKey is taken as "no row yet", and the row is then created with
        // the value.
        if (!(Boolean) config.call("setByKey", key, String.valueOf(value))) {
            config.create(new HashMap<>(Map.of("category", "iiot_dataservice", "level", "20", "key", key, "value", String.valueOf(value), "description", key)));
        }
    }

    @Test
    void raisingAndLoweringTheConsumerSettingResizesTheForwardConsumers() throws Exception {
        IntSupplier consumers = () -> model("iiot_dataservice_datareport_processor").call("getConsumerCount");
        IntSupplier running = () -> ThingEngine.consuming(DataReportProcessor.class);
        // The count from the processor model, compared with the consumers actually running.
        int before = consumers.getAsInt();
        // the start's consumer is counted
        assertEquals(before, running.getAsInt());
        set("dataservice_process.thread_num", before);
        set("dataservice_process.thread_num", before + 2);
        // The setting was written with the current count first. The raise is therefore an update
        // that gets published, and both counts must reach the new size.
        ThingEngine.resizedTo(consumers, before + 2);
        ThingEngine.resizedTo(running, before + 2);
        set("dataservice_process.thread_num", before);
        // Lowering must shrink the running consumers as well, not only the configured count.
        ThingEngine.resizedTo(consumers, before);
        ThingEngine.resizedTo(running, before);
    }
}
