package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** iiot_config_startup as the start runs it: monitor status written, order queue consumer started. */
class StartupTest {

    @Test
    void startupReportsHealthy() throws Exception {
        // Booting the engine runs the startup. The status is written asynchronously, so it is
        // polled for up to 20 s.
        ConfigEngine.engine();
        String health = ThingEngine.await(() -> {
            String h = JSON.toJSONString(ConfigEngine.model("iiot_config_monitor").call("getSystemHealthy"));
            // Returning null keeps await polling until the status reports healthy.
            return h.contains("\"health\":true") ? h : null;
        }, 20000);
        assertTrue(health != null && health.contains("iiot_edge_config"), String.valueOf(health));
    }
}
