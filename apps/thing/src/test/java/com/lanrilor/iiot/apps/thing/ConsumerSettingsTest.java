package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.iiot.apps.thing.common.ThingConstant;
import com.lanrilor.iiot.apps.thing.model.ext.StoreExt;
import com.lanrilor.iiot.apps.thing.model.processor.Processor;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

/**
 * Consumer-thread settings changed while running: the row's update in iiot_system_configuration is
 * published on the config-update channel, which iiot_thing_config_async applies to the running consumers
 * (their count, and the consume loops that run).
 * And the offline check the start runs, whose pass ends by checking whether any entity keeps its original messages.
 */
class ConsumerSettingsTest {

    /** The setting as a user changes it (the row's update), its row made first when missing. */
    static void set(String key, int value) {
        RecordSet config = model("iiot_system_configuration");
        RecordSet row = config.find(Filter.equal("key", key), 1, 0, "");
        if (row.any()) {
            // Only an update of an existing row is published on the config-update channel, so this
            // branch is the one that reaches the running consumers.
            row.update(new HashMap<>(Map.of("value", String.valueOf(value))));
        } else {
            // A missing row is only created here, and creating it is not the published change.
            config.create(new HashMap<>(Map.of("category", "iiot_thing", "level", "20", "key", key, "value", String.valueOf(value), "description", key)));
        }
    }

    @Test
    void raisingAndLoweringAConsumerSettingResizesItsConsumers() throws Exception {
        IntSupplier store = () -> model("time_series_store").call("getConsumerCount", "Double");
        // the start's store consumers are counted, as many as the setting gives
        assertEquals(Integer.parseInt(model("iiot_system_configuration").call("getByKeyOrDefault", "store.double.thread", "1")), store.getAsInt());
        Map<String, IntSupplier> settings = Map.of(
                "process.thread_num", () -> model("iiot_processor").call("getConsumerCount"),
                "datareport_processor.thread_num", () -> model("iiot_datareport_processor").call("getConsumerCount"),
                "store.double.thread", store);
        for (Map.Entry<String, IntSupplier> setting : settings.entrySet()) {
            int before = setting.getValue().getAsInt();
            // the consume loops running now: the processors' or the stores'
            IntSupplier running = () -> ThingEngine.consuming(setting.getValue() == store ? StoreExt.class : Processor.class);
            int runningBefore = running.getAsInt();
            set(setting.getKey(), before);
            set(setting.getKey(), before + 2);
            // The running loops must follow the count, e.g. a count of 1 raised to 3 adds two
            // consumers and two running loops.
            ThingEngine.resizedTo(setting.getValue(), before + 2);
            ThingEngine.resizedTo(running, runningBefore + 2);
            set(setting.getKey(), before);
            ThingEngine.resizedTo(setting.getValue(), before);
            ThingEngine.resizedTo(running, runningBefore);
        }
    }

    @Test
    void theOfflineChecksPassTellsWhetherAnEntityKeepsItsOriginalMessages() {
        // the start runs the pass as its offline check, every minute: its job is scheduled, before or after its first pass
        String job = model("iiot_task_info").find(Filter.equal("name", "iiot_thing_entity.executeCheckIsOnline"), 1, 0, "").getStr("status");
        assertTrue(Set.of("executing", "executed").contains(job), job);
        String id = ThingEngine.unique("keep");
        // an online gateway connection (the pass looks at online entities only) that keeps its messages
        ThingEngine.sql("INSERT INTO iiot_thing_entity (id, name, mark, model_id, networkmode, entity_type, is_enable, sie_online, keep_original_message, keep_original_message_time, create_date) "
                + "VALUES (?, ?, ?, 'device_model', 'gatewayConn', '1', '1', '1', 1, NOW(3), NOW(3))", id, id, id);
        // ENABLE_ORIGINAL_MESSAGE is a static flag the pass sets. With this online entity keeping
        // its messages, the flag must come out true.
        model("iiot_thing_entity").call("executeCheckIsOnline");
        assertTrue(ThingConstant.ENABLE_ORIGINAL_MESSAGE);
        // The flag clears only if no online entity keeps its messages, so one left by another test
        // would make the next assertion fail.
        ThingEngine.sql("UPDATE iiot_thing_entity SET keep_original_message = 0 WHERE id = ?", id);
        model("iiot_thing_entity").call("executeCheckIsOnline");
        assertFalse(ThingConstant.ENABLE_ORIGINAL_MESSAGE);
    }
}
