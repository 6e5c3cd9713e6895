package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

/** Job 13: the thing monitor reports the start, the system models and the queue sizes. */
class OperationsTest {

    @Test
    void systemHealthCoversStartSystemModelsAndQueues() {
        // Round-tripping through fastjson turns whatever getSystemHealthy returns into a plain
        // JSONObject, so its fields can be read by name.
        JSONObject health = JSON.parseObject(JSON.toJSONString(model("iiot_thing_monitor").call("getSystemHealthy")));
        assertEquals("iiot_thing", health.getString("app"));
        JSONArray detail = health.getJSONArray("detail");
        // Three entries in this order: the start, the system models, then the queue sizes.
        assertEquals(3, detail.size());
        assertTrue(detail.getJSONObject(0).getBooleanValue("health"), detail.getJSONObject(0).toJSONString());
        assertTrue(detail.getJSONObject(1).getBooleanValue("health"), detail.getJSONObject(1).toJSONString());
        // The queue entry is only checked to name the data report queue, not to be healthy.
        assertTrue(detail.getJSONObject(2).toJSONString().contains("iiot_thing_data_report_queue"), detail.getJSONObject(2).toJSONString());
    }
}
