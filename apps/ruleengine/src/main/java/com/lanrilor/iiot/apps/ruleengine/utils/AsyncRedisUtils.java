/*
 * Thin wrappers that pass string and hash operations to the "redis_utils" model's call method.
 * Each call looks the model up again from the Meta bound to the current thread, so a Meta must be
 * bound first, for example through CommonUtils.setMetaIfNull. Return values are cast without
 * checks, and no method catches errors.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.context.BaseContextHandler;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AsyncRedisUtils {

    public static String getString(String key) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        return (String) redisRs.call("getString", key);
    }

    public static void setString(String key, String value) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        // The -1L third argument is passed through as is; how it is used is decided inside the
        // "redis_utils" model.
        redisRs.call("setString", key, value, -1L);
    }

    public static void del(String key) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        // The single key is sent wrapped in a one-element list.
        redisRs.call("del", Collections.singletonList(key));
    }

    public static List<String> hmget(String key, List<String> fields) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        // Fields are turned into a String array for the call, and the result is cast to
        // List<String> without a check.
        return (List<String>) redisRs.call("hmget", key, fields.toArray(new String[fields.size()]));
    }

    public static void hmset(String key, Map<String, Object> keyValues) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        redisRs.call("hmset", key, keyValues);
    }

    public static void hdel(String key, List<String> fields) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        redisRs.call("hdel", key, fields);
    }

    public static void hmsetWithKeyExpire(String key, Map<String, Object> keyValues, Long keyExpireSeconds) {
        Meta meta = BaseContextHandler.getMeta();
        RecordSet redisRs = meta.get("redis_utils");
        redisRs.call("hmsetWithExpire", key, keyValues, keyExpireSeconds);
    }
}
