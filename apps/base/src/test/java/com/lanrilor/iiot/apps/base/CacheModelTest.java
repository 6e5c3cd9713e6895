package com.lanrilor.iiot.apps.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.container.Meta;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * iiot_cache_model: records kept in memory with an index per dbIndex property. It is the parent of
 * every Startup and of iiot_task_info, whose "name" is indexed.
 */
class CacheModelTest {

    @Test
    void createSearchCountUpdateDelete() {
        Meta meta = TestEngine.meta();
        RecordSet jobs = meta.get("iiot_task_info");
        // The RUN suffix keeps these names apart from records other tests leave in the shared
        // in-memory cache.
        String a = "cache.a." + TestEngine.RUN;
        String b = "cache.b." + TestEngine.RUN;
        // Only name, model_name and service_name are set; status is left to its default.
        RecordSet created = jobs.create(Arrays.asList(row(a, "m1"), row(b, "m2")));
        assertEquals(2, created.size());

        // an indexed property: = and in
        List<Map<String, Object>> found = jobs.search(Filter.equal("name", a), Arrays.asList("name", "model_name", "status"), 0, 0, null);
        assertEquals(1, found.size());
        assertEquals("m1", found.get(0).get("model_name"));
        // an unset property reads as the property's default
        assertEquals("ready", found.get(0).get("status"));
        // "cache.none" matches nothing, so in counts exactly the two records.
        assertEquals(2, jobs.count(Filter.in("name", Arrays.asList(a, b, "cache.none"))));

        // update moves the record to its new index value
        String renamed = a + ".renamed";
        // The update gives only the new name; the record must leave the old name's index entry.
        jobs.browse(created.getIds()[0]).update(new HashMap<String, Object>() {{
            put("name", renamed);
        }});
        assertEquals(0, jobs.count(Filter.equal("name", a)));
        assertEquals(1, jobs.count(Filter.equal("name", renamed)));

        // a property without an index cannot be searched on
        assertThrows(RuntimeException.class, () -> jobs.count(Filter.equal("model_name", "m2")));

        // the same through JSON-RPC
        JSONObject answer = TestEngine.rpc("iiot_task_info", "count",
                Map.of("filter", Arrays.asList(Arrays.asList("name", "=", b))));
        assertEquals(1, answer.getIntValue("result"), answer.toJSONString());

        // delete removes the records and their index entries
        assertTrue(jobs.browse(created.getIds()).delete());
        assertEquals(0, jobs.count(Filter.in("name", Arrays.asList(renamed, b))));
        // any() is turned into a value so a failure reads "still there".
        assertNull(jobs.find(Filter.equal("name", b), 0, 0, null).any() ? "still there" : null);
    }

    private static Map<String, Object> row(String name, String model) {
        Map<String, Object> m = new HashMap<>();
        m.put("name", name);
        m.put("model_name", model);
        m.put("service_name", "s");
        return m;
    }
}
