/* Stand-in for the host engine (com.lanrilor.snest): a plain version of what the apps call. */
package com.lanrilor.snest.engine.context;

import com.lanrilor.snest.engine.container.Meta;

import java.util.HashMap;
import java.util.Map;

/** Per-thread context: the current Meta and named values (the HTTP endpoint puts "request"/"response"). */
public final class BaseContextHandler {
    private static final ThreadLocal<Map<String, Object>> CONTEXT = ThreadLocal.withInitial(HashMap::new);
    private static final String META = "__meta";

    private BaseContextHandler() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        return (T) CONTEXT.get().get(key);
    }

    public static void set(String key, Object value) {
        CONTEXT.get().put(key, value);
    }

    public static Meta getMeta() {
        return (Meta) CONTEXT.get().get(META);
    }

    public static void setMeta(Meta meta) {
        CONTEXT.get().put(META, meta);
    }

    public static void remove(String key) {
        CONTEXT.get().remove(key);
    }

    public static void remove() {
        CONTEXT.remove();
    }

    public static Map<String, Object> getAll() {
        return CONTEXT.get();
    }
}
