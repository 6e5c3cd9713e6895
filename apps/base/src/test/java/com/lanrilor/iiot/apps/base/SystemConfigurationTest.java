package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.redisson.api.RTopic;
import org.redisson.client.codec.StringCodec;

/**
 * iiot_system_configuration: key/value rows in the engine database with the Redis hash cache
 * iiot:system_configuration:map and the "key|old|new" message on iiot:queue:data:config_update.
 */
class SystemConfigurationTest {
    private static final String CACHE = "iiot:system_configuration:map";

    @Test
    void keysValuesCacheAndChangeMessage() throws Exception {
        Meta meta = TestEngine.meta();
        RecordSet conf = meta.get("iiot_system_configuration");
        RecordSet redis = meta.get("redis_utils");
        String key = "test.conf." + TestEngine.RUN;
        RecordSet row = conf.create(new HashMap<String, Object>() {{
            put("category", "test");
            put("key", key);
            put("value", "v1");
            put("description", "a test key");
        }});

        // getByKey through JSON-RPC reads the row and caches the value
        JSONObject answer = TestEngine.rpc("iiot_system_configuration", "getByKey", Map.of("key", key));
        assertEquals("v1", answer.get("result"), answer.toJSONString());
        assertEquals("v1", redis.call("hget", CACHE, key));

        // setByKey writes the row and the cache; an unknown key changes nothing
        assertTrue((Boolean) conf.call("setByKey", key, "v2"));
        assertEquals("v2", conf.call("getByKeyWithoutCache", key));
        assertEquals("v2", redis.call("hget", CACHE, key));
        String missing = "test.conf.missing." + TestEngine.RUN;
        assertFalse((Boolean) conf.call("setByKey", missing, "x"));

        // a missing key gives null, or the default, which is then cached under the key
        assertNull(conf.call("getByKey", missing));
        assertEquals("dflt", conf.call("getByKeyOrDefault", missing, "dflt"));
        assertEquals("dflt", redis.call("hget", CACHE, missing));

        // update of the value publishes key|old|new
        List<String> messages = new CopyOnWriteArrayList<>();
        RTopic changes = TestEngine.redis().getTopic("iiot:queue:data:config_update", StringCodec.INSTANCE);
        int listener = changes.addListener(String.class, (channel, msg) -> messages.add(msg));
        try {
            conf.browse(row.getId()).call("update", new HashMap<String, Object>() {{
                put("value", "v3");
            }});
            assertTrue(TestEngine.waitFor(5000, () -> messages.contains(key + "|v2|v3")), messages.toString());
            assertEquals("v3", redis.call("hget", CACHE, key));

            // a change of another field sends nothing
            conf.browse(row.getId()).call("update", new HashMap<String, Object>() {{
                put("description", "changed");
            }});
            Thread.sleep(300);
            assertEquals(1, messages.stream().filter(m -> m.startsWith(key + "|")).count());
        } finally {
            changes.removeListener(listener);
        }

        // search flags rows updated in the last 30 days and hides update_date when not asked for
        List<Map<String, Object>> found = conf.search(Filter.equal("key", key), Arrays.asList("key", "value"), 0, 0, null);
        assertEquals(1, found.size());
        assertEquals(Boolean.TRUE, found.get(0).get("is_high_light"));
        assertFalse(found.get(0).containsKey("update_date"));

        // delete drops the row and its cache entry
        assertTrue((Boolean) conf.browse(row.getId()).call("delete"));
        assertNull(conf.call("getByKeyWithoutCache", key));
        assertFalse((Boolean) redis.call("hexists", CACHE, key));
        redis.call("hdel", CACHE, Arrays.asList(missing));
    }

    @Test
    void aKeyReadWithItsDefaultBeforeItsRowExistsGivesTheCreatedValue() {
        Meta meta = TestEngine.meta();
        RecordSet conf = meta.get("iiot_system_configuration");
        String key = "test.conf.later." + TestEngine.RUN;
        assertEquals("dflt", conf.call("getByKeyOrDefault", key, "dflt"));

        RecordSet row = conf.create(new HashMap<String, Object>() {{
            put("category", "test");
            put("key", key);
            put("value", "real");
        }});
        try {
            assertEquals("real", conf.call("getByKeyOrDefault", key, "dflt"));
            assertEquals("real", conf.call("getByKey", key));
        } finally {
            conf.browse(row.getId()).call("delete");
        }
    }
}
