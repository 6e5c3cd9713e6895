package com.lanrilor.iiot.apps.hmi;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 4: the starts of hmi, hmi2D, hmi3D, hmilayout and hmisysgallery run from the host start. */
class HmiAppsStartTest {

    @Test
    void everyHmiAppStarts() {
        // The engine's start throws if any app failed, so this list holds only the names of apps
        // that started.
        List<String> started = HmiEngine.engine().startedApps();
        for (String app : Arrays.asList("iiot_hmi_startup", "iiot_hmi_2D_startup", "iiot_hmi_3D_startup",
                "iiot_hmi_layout_startup", "iiot_hmi_sys_gallery_startup")) {
            // The message lists every started app, so a missing one can be told apart from a
            // misspelt name.
            assertTrue(started.contains(app), app + " in " + started);
        }
    }
}
