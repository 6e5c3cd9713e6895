package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 4: an imported IO device bound to a thing entity and its point to a property (updateBatch), then unbound (removeBinding). */
class BindingTest {

    @Test
    void aDeviceAndItsPointAreBoundAndUnbound() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ep_b_"));
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw, modelId);
        String edgeId = Fixture.imported(gw);
        String iotagId = (String) EdgeEngine.model("iiot_edgesync_iotag").search(Filter.equal("edge_id", edgeId), List.of("id"), 1, 0, null).get(0).get("id");
        String pointId = (String) EdgeEngine.model("iiot_edgesync_iotag_detail").search(Filter.equal("iotag_name", "IO.PLC1.Temp")
                .and(Filter.equal("edge_id", edgeId)), List.of("id"), 1, 0, null).get(0).get("id");
        String propertyId = (String) EdgeEngine.model("iiot_thing_property").search(Filter.equal("entity_id", dev)
                .and(Filter.equal("custom_property_id", "temp")), List.of("id"), 1, 0, null).get(0).get("id");

        JSONObject answer = Gateway.rpc("iiot_edgesync_iotag", "updateBatch", Map.of("values", List.of(Map.of("id", iotagId, "edge_id", edgeId, "thing_entity", dev))));
        assertEquals(true, answer.get("result"), answer.toJSONString());
        answer = Gateway.rpc("iiot_edgesync_iotag_detail", "updateBatch", Map.of("ioTagDetailList",
                List.of(Map.of("id", pointId, "iotag_id", iotagId, "thing_property", propertyId, "cron", "0/5 * * * * ?"))));
        assertEquals(true, answer.get("result"), answer.toJSONString());
        RecordSet point = EdgeEngine.model("iiot_edgesync_iotag_detail").browse(pointId);
        assertEquals(propertyId, ((RecordSet) point.get("thing_property")).getId());
        assertEquals("更新IOTag点", Gateway.logs(gw, "更新IOTag点").get(0).get("operation"));

        // a bad cron is refused before anything is written
        answer = Gateway.rpc("iiot_edgesync_iotag_detail", "updateBatch", Map.of("ioTagDetailList",
                List.of(Map.of("id", pointId, "iotag_id", iotagId, "cron", "every minute"))));
        assertTrue(answer.getJSONObject("error").getString("message").contains("cron"), answer.toJSONString());

        answer = Gateway.rpc("iiot_edgesync_iotag", "removeBinding", Map.of("ids", List.of(iotagId)));
        assertEquals(true, answer.get("result"), answer.toJSONString());
        assertFalse(((RecordSet) EdgeEngine.model("iiot_edgesync_iotag").browse(iotagId).get("thing_entity")).any());
        assertFalse(((RecordSet) EdgeEngine.model("iiot_edgesync_iotag_detail").browse(pointId).get("thing_property")).any());
    }
}
