package com.lanrilor.iiot.apps.hmi;

import com.lanrilor.snest.engine.boot.EngineBoot;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Boots the engine once per test JVM the way the start does (every app module on the class path:
 * base, redis, taskscheduler, hmi and the other hmi apps).
 */
final class HmiEngine {
    /** Suffix that keeps this run's rows apart from earlier runs. */
    static final String RUN = UUID.randomUUID().toString().substring(0, 8);

    private static EngineBoot engine;

    private HmiEngine() {
    }

    static synchronized EngineBoot engine() {
        if (engine == null) {
            // Port 0 lets the server take any free port, so repeated or parallel runs never clash
            // on a fixed one. It is set before start so the boot reads it.
            System.setProperty("server.port", "0");
            engine = EngineBoot.start();
        }
        // This is checked on every call, not just the first, so each test fails early with the
        // names of the apps whose start failed.
        if (!engine.failedApps().isEmpty()) {
            throw new IllegalStateException("the start of " + engine.failedApps() + " failed (see the log)");
        }
        return engine;
    }

    /** A fresh admin Meta bound to the calling thread, as the endpoint does for each call. */
    static Meta meta() {
        Meta meta = engine().meta();
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    /** A Meta of a signed-in user with the given roles (not the engine's admin). */
    static Meta user(String userId, String... roleIds) {
        Meta meta = engine().meta();
        meta.setUserId(userId);
        meta.setUserName(userId);
        meta.setAdmin(false);
        meta.setTenantId("tenant_" + RUN);
        meta.setRoleList(new ArrayList<>(Arrays.asList(roleIds)));
        BaseContextHandler.setMeta(meta);
        return meta;
    }

    /**
     * Arguments are read as key and value pairs. A trailing key without a value is dropped, e.g.
     * map("a", 1, "b") gives {a=1}.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static List<String> list(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }
}
