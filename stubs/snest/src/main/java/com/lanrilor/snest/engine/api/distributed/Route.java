/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.api.distributed;

import com.lanrilor.snest.engine.utils.ConfigUtils;

import java.util.ArrayList;
import java.util.List;

/** Service routing: in this single-process stand-in every app is served by this process. */
public final class Route {
    private Route() {
    }

    public static String currentServiceName() {
        return ConfigUtils.getOrDefault("engine.service.name", "server");
    }

    public static List<String> getServices(String appTag) {
        List<String> l = new ArrayList<>();
        l.add(currentServiceName());
        return l;
    }
}
