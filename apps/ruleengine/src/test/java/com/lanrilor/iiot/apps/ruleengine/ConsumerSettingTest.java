package com.lanrilor.iiot.apps.ruleengine;

import static com.lanrilor.iiot.apps.ruleengine.RuleEngineJobsTest.model;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineExecuteInstance;
import com.lanrilor.iiot.apps.ruleengine.model.main.RuleEngineExecuteLog;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;

/**
 * The execute instance and execute log consumers' settings changed while running, each change handed to
 * iiot_ruleengine_config_async as the config-update channel hands it ("key|old|new" to messageCallBack):
 * the thread count resizes the consumers, a new interval rebuilds them at the same count.
 */
class ConsumerSettingTest {

    /**
     * Builds the "key|old|new" text. The values are joined as text, so a null would appear as
     * "null".
     */
    static void changed(String key, Object from, Object to) {
        model("iiot_ruleengine_config_async").call("messageCallBack", "iiot:queue:data:config_update", key + "|" + from + "|" + to);
    }

    @Test
    void threadCountAndIntervalChangesKeepTheConsumersAtTheSetCount() throws InterruptedException {
        // Maps each consumer name to the class whose running consumers ThingEngine counts.
        Map<String, Class<?>> types = Map.of("execute_instance", RuleEngineExecuteInstance.class, "execute_log", RuleEngineExecuteLog.class);
        for (String name : List.of("execute_instance", "execute_log")) {
            RecordSet consumers = model("iiot_ruleengine_" + name);
            int before = consumers.call("getConsumerCount");
            IntSupplier running = () -> ThingEngine.consuming(types.get(name));
            int runningBefore = running.getAsInt();
            // Raise the count by 2. The reported count changes at once, and resizedTo waits until
            // the running consumers follow.
            changed("ruleengine." + name + ".thread_num", before, before + 2);
            assertEquals(before + 2, (int) consumers.call("getConsumerCount"), name);
            ThingEngine.resizedTo(running, runningBefore + 2);
            // Changing only the interval rebuilds the consumers, but both counts must stay at the
            // raised value.
            changed("ruleengine." + name + ".interval", 2000, 1000);
            assertEquals(before + 2, (int) consumers.call("getConsumerCount"), name);
            ThingEngine.resizedTo(running, runningBefore + 2);
            // Return to the starting count so later tests find the consumers as they were.
            changed("ruleengine." + name + ".thread_num", before + 2, before);
            assertEquals(before, (int) consumers.call("getConsumerCount"), name);
            ThingEngine.resizedTo(running, runningBefore);
        }
    }
}
