/*
 * Static helpers that read, write and delete a Redis string by calling named methods on the
 * "redis_utils" record set held by the current thread's Meta. Each method fetches the Meta anew,
 * so callers must run on a thread that carries one.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Collections;

public class AsyncRedisUtils {


    public static String getString(String key) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        return (String) redisRs.call("getString", new Object[]{key});
    }

    public static void setString(String key, String value) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        // The -1L is passed through unchanged as a third argument after key and value.
        redisRs.call("setString", new Object[]{key, value, -1L});
    }

    public static void del(String key) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        // The key is wrapped in a one-element list, so the underlying del call takes a collection
        // of keys.
        redisRs.call("del", new Object[]{Collections.singletonList(key)});
    }

}
