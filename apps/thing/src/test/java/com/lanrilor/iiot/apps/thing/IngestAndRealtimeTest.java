package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 5 and 6: a device report goes through the processor into real-time values. */
class IngestAndRealtimeTest {

    private static String modelId;
    private static String entityId;

    @BeforeAll
    static void reportOnce() throws Exception {
        modelId = ThingEngine.deviceModelWithTag(unique("i_"));
        entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        long ts = System.currentTimeMillis();
        String report = "{\"seq\":1,\"ts\":" + ts + ",\"reporter\":\"" + entityId + "\",\"type\":\"data\",\"data\":{\"dataType\":\"ReportData\","
                + "\"models\":[{\"id\":\"" + entityId + "\",\"ps\":{\"" + ts + "\":{\"temp\":23.4,\"note\":\"a\\tb&c>d'e\",\"qs\":{}}}}]}}";
        model("iiot_datareport_processor").call("execute", report);
        assertNotNull(await(() -> {
            RecordSet tag = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "temp");
            return tag != null && tag.any() && tag.get("value") != null ? tag : null;
        }, 20000), "reported value never reached the tag");
    }

    @Test
    void reportedValueIsTheTagValue() {
        RecordSet tag = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "temp");
        assertEquals(23.4, Double.parseDouble(String.valueOf(tag.get("value"))));
    }

    @Test
    void theReportQueuesListTheEntityUnderItsQueue() {
        Map<Integer, List<Map<String, Object>>> byQueue = model("iiot_thing_data_report_queue").call("getQueueEntityIds", (Object) null);
        assertTrue(byQueue.values().stream().flatMap(List::stream).anyMatch(e -> entityId.equals(e.get("entity_id"))), byQueue.toString());
    }

    @Test
    void deviceIsOnlineAfterReport() {
        RecordSet online = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "sie_online");
        assertEquals("1", String.valueOf(online.get("value")));
    }

    @Test
    void messageFilterCleanedTextBeforeProcessing() {
        RecordSet note = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", entityId, "note");
        assertEquals("abcd e", note.get("value"));
    }

    @Test
    void valueReachesRedisForRealDataSearch() throws Exception {
        List<Map<String, Object>> rows = await(() -> {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> r = (List<Map<String, Object>>) model("iiot_thing_property").call("searchRealData",
                    new ArrayList<>(Collections.singletonList(entityId)), new ArrayList<>(Arrays.asList("temp")));
            return r != null && !r.isEmpty() ? r : null;
        }, 20000);
        assertNotNull(rows);
        assertEquals(23.4, ((Number) rows.get(0).get("value")).doubleValue());
    }

    @Test
    void tagValuesByEntityAndByModel() {
        RecordSet byEntity = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValuesByEntityId", entityId, new ArrayList<>(Arrays.asList("temp", "note")));
        assertEquals(2, byEntity.size());
        RecordSet byModel = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValuesByModelId", modelId, new ArrayList<>(Collections.singletonList("temp")));
        assertEquals(1, byModel.size());
        assertEquals(entityId, byModel.getStr("entity_id"));
    }

    @Test
    void groovyExpressionOverTagValues() {
        Object result = model("iiot_thing_entity_tagvalue").call("testGroovy", entityId, "$this.温度.value$ * 2", "Double");
        assertEquals(46.8, ((Number) result).doubleValue(), 1e-9);
    }

    @Test
    void aCachedExpressionDoesNotSeeTheVariablesOfAnEarlierRun() {
        String exp = "n = (binding.hasVariable('n') ? n : 0) + 1";
        assertEquals(1, ((Number) model("iiot_thing_entity_tagvalue").call("testGroovy2", exp)).intValue());
        assertEquals(1, ((Number) model("iiot_thing_entity_tagvalue").call("testGroovy2", exp)).intValue());
    }

    @Test
    void aTagMovedToAnotherEntityIsFoundUnderIt() {
        String from = ThingEngine.entityInPlace(modelId, unique("dev_"), null), to = unique("dev_");
        RecordSet tag = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", from, "temp");
        tag.update(new java.util.HashMap<>(Map.of("entity_id", to)));
        RecordSet moved = (RecordSet) model("iiot_thing_entity_tagvalue").call("getTagValue", to, "temp");
        assertEquals(tag.getId(), moved == null ? null : moved.getId());
        assertEquals(1, model("iiot_thing_entity_tagvalue").count(Filter.equal("entity_id", to)));
        RecordSet left = model("iiot_thing_entity_tagvalue").find(Filter.equal("entity_id", from));
        assertTrue(left == null || !left.idList().contains(tag.getId()));
    }

    @Test
    void aFormulaReadsTheOtherTagsPreviousTime() throws Exception {
        String name = unique("i_pre_");
        String id = ThingEngine.deviceModelWithTag(name);
        model("iiot_thing_property").call("create", new ArrayList<>(List.of(new java.util.HashMap<>(Map.of("model_id", id, "custom_property_id", "calc", "name", "计算",
                "data_type", "Long", "property_source", "1", "data_save_mode", "1", "read_write_conf", "1", "status", "1",
                "is_linear_relationship", "nonlinear", "linear_relationship_exp", "$this.温度.prets$")))));
        ThingEngine.saveModel(id);
        assertNotNull(await(() -> ThingEngine.meta().get(name).getModel().getProperty("计算"), 10000));
        String entity = ThingEngine.entityInPlace(id, unique("dev_"), null);
        RecordSet tags = model("iiot_thing_entity_tagvalue");
        long ts = System.currentTimeMillis();
        tags.call("writeValue", ThingEngine.meta().get(name).getModel().getProperty("温度"), entity, "temp", 1.0, ts - 2000, ts - 2000, "good");
        tags.call("writeValue", ThingEngine.meta().get(name).getModel().getProperty("温度"), entity, "temp", 2.0, ts - 1000, ts - 1000, "good");
        tags.call("writeValue", ThingEngine.meta().get(name).getModel().getProperty("计算"), entity, "calc", 0L, ts, ts, "good");
        assertEquals(String.valueOf(ts - 2000), ThingEngine.tagValue(entity, "calc"));
    }

    @Test
    void aLongResultKeepsAllItsDigits() {
        Object result = model("iiot_thing_entity_tagvalue").call("testGroovy", entityId, "9007199254740993", "Long");
        assertEquals(9007199254740993L, ((Number) result).longValue());
    }

    @Test
    void aUserProgramScriptReadsTheTagByEntityMarkAndTagName() {
        // thing's entity rows carry their id as mark
        Object result = model("iiot_program_script_processor").call("testScript", "iiot.entity.getTagValue(\"" + entityId + "\", \"温度\") * 2", new java.util.HashMap<>());
        assertEquals(46.8, ((Number) result).doubleValue(), 1e-9);
        // the same tag written as $this.<tag>.value$, run for the entity given by its plain mark
        Object entityResult = model("iiot_program_script_processor").call("execEntityScript", "$this.温度.value$ * 2", entityId);
        assertEquals(46.8, ((Number) entityResult).doubleValue(), 1e-9);
    }
}
