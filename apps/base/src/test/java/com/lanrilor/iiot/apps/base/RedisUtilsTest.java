package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.redis.common.ListPosition;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * redis_utils (the Redisson client of the redis app) against the Redis server of the
 * configuration. Keys carry this run's suffix and are removed at the end.
 */
class RedisUtilsTest {
    /**
     * Every key of this class starts with this per-run prefix, so removeKeys can find them all
     * with one pattern.
     */
    private static final String P = "test:redis:" + TestEngine.RUN + ":";

    @AfterAll
    static void removeKeys() {
        RecordSet redis = TestEngine.meta().get("redis_utils");
        Object keys = redis.call("keys", P + "*");
        // The cast keeps the array as one argument of the varargs call instead of spreading its
        // elements.
        redis.call("del", (Object) ((java.util.Set<?>) keys).toArray(new String[0]));
    }

    @Test
    void stringsAndKeys() {
        RecordSet redis = TestEngine.meta().get("redis_utils");
        assertEquals("OK", redis.call("setString", P + "s1", "v1", 60L));
        assertEquals("v1", redis.call("getString", P + "s1"));
        // The TTL was set to 60 s and some time has passed, so it must be between 1 and 60.
        long ttl = redis.call("ttl", P + "s1");
        assertTrue(ttl > 0 && ttl <= 60, "ttl " + ttl);
        // -1: no expiry
        redis.call("setString", P + "s2", "v2", -1L);
        // In Redis, a PTTL of -1 means the key exists with no expiry.
        assertEquals(-1L, (long) redis.call("pttl", P + "s2"));
        // A missing key gives null in its place, and the order of the keys is kept.
        assertEquals(Arrays.asList("v1", null, "v2"), redis.call("mgetString", (Object) new String[]{P + "s1", P + "none", P + "s2"}));
        // INCRBY on an absent key starts from 0: 0 + 3 = 3, then INCR gives 4.
        assertEquals(3L, (long) redis.call("incrBy", P + "n", 3L));
        assertEquals(4L, (long) redis.call("incr", P + "n"));
        // The pattern s* leaves out the counter key P + "n".
        assertEquals(new HashSet<>(Arrays.asList(P + "s1", P + "s2")), redis.call("keys", P + "s*"));
        assertEquals("v2", redis.call("getStringAndDelete", P + "s2"));
        assertFalse((Boolean) redis.call("exists", P + "s2"));
        // only existing keys are counted
        assertEquals(1L, (long) redis.call("del", (Object) new String[]{P + "s1", P + "none"}));
    }

    @Test
    void hashesThroughJsonRpc() {
        String key = P + "h";
        JSONObject answer = TestEngine.rpc("redis_utils", "hmset", Map.of("key", key, "hash", Map.of("a", "1", "b", "2")));
        assertEquals(Boolean.TRUE, answer.get("result"), answer.toJSONString());
        assertEquals("1", TestEngine.rpc("redis_utils", "hget", Map.of("key", key, "field", "a")).get("result"));
        RecordSet redis = TestEngine.meta().get("redis_utils");
        // The field holds "2", so 2 + 10 = 12. Hash values come back as strings, hence "12" in
        // hgetAll.
        assertEquals(12L, (long) redis.call("hincrBy", key, "b", 10L));
        assertEquals(Map.of("a", "1", "b", "12"), redis.call("hgetAll", key));
        redis.call("hdel", key, Arrays.asList("a"));
        assertFalse((Boolean) redis.call("hexists", key, "a"));
        assertEquals(1L, (long) redis.call("hlen", key));
    }

    @Test
    void listsSetsAndSortedSets() {
        RecordSet redis = TestEngine.meta().get("redis_utils");
        String list = P + "l";
        assertEquals(3L, (long) redis.call("rpush", list, (Object) new String[]{"a", "b", "c"}));
        // LINSERT returns the new length. A missing pivot gives -1 and leaves the list unchanged.
        assertEquals(4L, (long) redis.call("linsert", list, ListPosition.AFTER, "a", "a2"));
        assertEquals(-1L, (long) redis.call("linsert", list, ListPosition.BEFORE, "zz", "x"));
        assertEquals(Arrays.asList("a", "a2", "b", "c"), redis.call("lrange", list, 0L, -1L));
        // With a count, lpop returns a list, not a single value.
        assertEquals(Arrays.asList("a"), redis.call("lpop", list, 1));
        assertEquals(3L, (long) redis.call("llen", list));

        String s1 = P + "set1";
        String s2 = P + "set2";
        redis.call("sadd", s1, (Object) new String[]{"x", "y", "z"});
        redis.call("sadd", s2, (Object) new String[]{"y", "z", "w"});
        assertEquals(new HashSet<>(Arrays.asList("y", "z")), redis.call("sinter", (Object) new String[]{s1, s2}));
        assertTrue((Boolean) redis.call("sismember", s1, "x"));
        assertEquals(3L, (long) redis.call("scard", s2));

        String z = P + "z";
        Map<String, Double> scores = new LinkedHashMap<>();
        scores.put("low", 1.0);
        scores.put("mid", 5.0);
        scores.put("high", 9.0);
        // Here a map of member to score is passed, so this adds to a sorted set.
        assertEquals(3L, (long) redis.call("sadd", z, scores));
        // Both score bounds are inclusive, so "mid" at 5.0 is returned.
        assertEquals(Arrays.asList("low", "mid"), redis.call("zrangeByScore", z, 0.0, 5.0));
        // The rank is zero-based: the third-lowest score gives 2. A missing member gives null.
        assertEquals(2L, (long) redis.call("zrank", z, "high"));
        assertNull(redis.call("zrank", z, "none"));
        assertEquals(5.0, (Double) redis.call("zscore", z, "mid"));
        assertEquals("low", redis.call("zpopmin", z));
    }

    @Test
    void subscribeCallsTheModelBack() {
        // the callback model gets (channel, message): here iiot_system_configuration.setByKey,
        // so the configuration row whose key is the channel takes the message as its value
        String channel = P + "channel";
        RecordSet conf = TestEngine.meta().get("iiot_system_configuration");
        RecordSet row = conf.create(new HashMap<String, Object>() {{
            put("category", "test");
            put("key", channel);
            put("value", "before");
        }});
        try {
            RecordSet redis = TestEngine.meta().get("redis_utils");
            redis.call("subscribe", Arrays.asList(channel), "iiot_system_configuration", "setByKey");
            redis.call("publish", channel, "after");
            assertTrue(TestEngine.waitFor(5000, () -> "after".equals(conf.call("getByKeyWithoutCache", channel))));
            // a blank message is not sent
            redis.call("publish", channel, " ");
            // The batch is sent in order, so the row ends up with the last message, "two".
            redis.call("publishBatch", channel, Arrays.asList("one", "two"));
            assertTrue(TestEngine.waitFor(5000, () -> "two".equals(conf.call("getByKeyWithoutCache", channel))));
        } finally {
            conf.browse(row.getId()).call("delete");
        }
    }

    @Test
    void lockIsExclusiveUntilReleased() throws Exception {
        String lock = P + "lock";
        // Redisson locks belong to a thread, so the competing calls must run on another thread.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            RecordSet redis = TestEngine.meta().get("redis_utils");
            assertTrue((Boolean) redis.call("tryGetLockV2", lock, 10000));
            assertFalse(CompletableFuture.supplyAsync(() -> (Boolean) TestEngine.meta().get("redis_utils")
                    .call("tryGetLockV2", lock, 10000), other).get());
            // only the holder can release it
            assertFalse(CompletableFuture.supplyAsync(() -> (Boolean) TestEngine.meta().get("redis_utils")
                    .call("releaseLock", lock), other).get());
            assertTrue((Boolean) redis.call("releaseLock", lock));
            // The other thread releases the lock again, so nothing holds it for the lease tests
            // below.
            assertTrue(CompletableFuture.supplyAsync(() -> {
                RecordSet r = TestEngine.meta().get("redis_utils");
                boolean got = r.call("tryGetLockV2", lock, 10000);
                r.call("releaseLock", lock);
                return got;
            }, other).get());
            // the lease ends the lock by itself
            assertTrue((Boolean) redis.call("tryGetLockV2", lock, 200));
            // The 200 ms lease is given twice as long to run out.
            Thread.sleep(400);
            assertTrue(CompletableFuture.supplyAsync(() -> {
                RecordSet r = TestEngine.meta().get("redis_utils");
                boolean got = r.call("tryGetLockV2", lock, 10000);
                r.call("releaseLock", lock);
                return got;
            }, other).get());
        } finally {
            other.shutdownNow();
        }
    }
}
