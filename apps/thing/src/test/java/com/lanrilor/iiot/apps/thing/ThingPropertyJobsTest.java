/*
 * Integration tests for the iiot_thing_property model against a running engine. They cover
 * renaming and deleting a tag, label search limited to one model, how tag id and read/write
 * changes carry into orders' property_map, the tag count, refusals when there is no licence key,
 * and the realtime value path. Each test builds its own device model with a unique name, so tests
 * share the engine but never each other's records. Record changes are visible at once, but the
 * engine's model metadata picks them up only after saveModel and asynchronously, so every check on
 * meta() polls through await with a timeout.
 */
package com.lanrilor.iiot.apps.thing;

import static com.lanrilor.iiot.apps.thing.ThingEngine.await;
import static com.lanrilor.iiot.apps.thing.ThingEngine.meta;
import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 2: properties (tags) and the licence check on the tag count. */
class ThingPropertyJobsTest {

    /**
     * Looks up one tag of one model by its custom id, with limit 1, offset 0 and no ordering; the
     * RecordSet comes back whether or not a row matched.
     */
    private static RecordSet property(String modelId, String customPropertyId) {
        return model("iiot_thing_property").find(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", customPropertyId)), 1, 0, null);
    }

    @Test
    void updateAndDeleteReachEngineModel() throws Exception {
        String name = unique("p_ud_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        // The tests below rely on deviceModelWithTag leaving a tag whose custom id is "temp".
        property(modelId, "temp").update(Collections.singletonMap("name", "水温"));
        // The rename is only stored in the record until saveModel runs; after that, await polls
        // for up to 10000 ms until meta resolves the property by its new display name.
        ThingEngine.saveModel(modelId);
        assertNotNull(await(() -> meta().get(name).getModel().getProperty("水温"), 10000));
        // meta looks properties up by display name, so this check shows the rename changed the
        // name while custom_property_id stayed "temp".
        assertEquals("temp", meta().get(name).getModel().getProperty("水温").getAttrAsStr("custom_property_id"));
        property(modelId, "temp").call("delete");
        ThingEngine.saveModel(modelId);
        // The record count is checked straight away because deletion from the table is
        // synchronous; only the meta side needs the wait below.
        assertEquals(0L, model("iiot_thing_property").count(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "temp"))));
        // await returns the supplier's result, so this expects TRUE once "水温" is gone from the
        // model metadata.
        assertEquals(Boolean.TRUE, await(() -> meta().get(name).getModel().getProperty("水温") == null, 10000));
    }

    @Test
    void labelSearchStaysWithinTheModel() throws Exception {
        String label = unique("lbl");
        String modelId = ThingEngine.deviceModelWithTag(unique("p_lbl_"));
        String otherId = ThingEngine.deviceModelWithTag(unique("p_lbl_"));
        property(modelId, "temp").update(Collections.singletonMap("labels", label));
        property(otherId, "temp").update(Collections.singletonMap("labels", label));
        // The two triples must be combined with AND: both models carry the same label, so only the
        // model_id term brings the count down from 2 to 1.
        Filter filter = Filter.parse(Arrays.asList(Arrays.asList("model_id", "=", modelId), Arrays.asList("labels", "=", label)));
        assertEquals(1L, model("iiot_thing_property").count(filter));
    }

    @Test
    void renamingATagKeepsTheProgramOfAnOrderThatWritesIt() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("p_ren_"));
        String orderId = unique("o");
        Map<String, Object> order = new HashMap<>();
        order.put("id", orderId);
        order.put("model_id", modelId);
        order.put("name", orderId);
        order.put("order_id", orderId);
        order.put("order_timeout", 15);
        order.put("order_type", "2");
        // One entry writes 21.5 to temp as a Double; this is the entry the rename below has to
        // rewrite.
        order.put("property_map", JSON.parseArray("[{\"property_id\":\"temp\",\"value\":\"21.5\",\"data_type\":\"Double\"}]"));
        order.put("is_enable", "1");
        order.put("is_dynamic_parameter", false);
        model("iiot_thing_order").call("create", new ArrayList<>(Collections.singletonList(order)));
        // The program id is read before the rename so the test can show afterwards that the same
        // program record still exists.
        String program = model("iiot_thing_order").browse(orderId).getStr("program_id");
        // Changing custom_property_id from temp to temp2 must rewrite every order's property_map
        // that names temp, without dropping the order's program.
        property(modelId, "temp").update(Collections.singletonMap("custom_property_id", "temp2"));
        assertTrue(model("iiot_thing_order").browse(orderId).getStr("property_map").contains("temp2"));
        assertTrue(model("iiot_program_user_program").browse(program).exists(), "the order's program");
    }

    @Test
    void makingATagReadOnlyTakesItOutOfTheOrdersThatWriteIt() throws Exception {
        String name = unique("p_ro_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        String tagId = unique("ro");
        ThingEngine.addTags(modelId, tagId, "只读量", "Double");
        ThingEngine.saveModel(modelId);
        // Waits until meta knows the new tag, so the order below is created against a model that
        // already carries it.
        await(() -> meta().get(name).getModel().getProperty("只读量"), 10000);
        String orderId = unique("o");
        Map<String, Object> order = new HashMap<>();
        order.put("id", orderId);
        order.put("model_id", modelId);
        order.put("name", orderId);
        order.put("order_id", orderId);
        order.put("order_timeout", 15);
        order.put("order_type", "2");
        order.put("property_map", JSON.parseArray("[{\"property_id\":\"temp\",\"value\":\"21.5\",\"data_type\":\"Double\"},"
                + "{\"property_id\":\"" + tagId + "\",\"value\":\"1.5\",\"data_type\":\"Double\"}]"));
        order.put("is_enable", "1");
        order.put("is_dynamic_parameter", false);
        model("iiot_thing_order").call("create", new ArrayList<>(Collections.singletonList(order)));
        // an update that changes read_write_conf alone
        property(modelId, tagId).update(Collections.singletonMap("read_write_conf", "2"));
        String propertyMap = model("iiot_thing_order").browse(orderId).getStr("property_map");
        // The map is passed as the failure message, so a failing run shows which entries survived.
        assertTrue(propertyMap.contains("temp") && !propertyMap.contains(tagId), propertyMap);
    }

    @Test
    void tagCountCountsInheritedTagsOfEachEntity() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("p_cnt_"));
        // A before/after difference keeps the check independent of entities left by other tests;
        // for example, before 40 must give after 45.
        Long before = (Long) model("iiot_thing_property").call("getTagCount", null, null, null, false);
        ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        Long after = (Long) model("iiot_thing_property").call("getTagCount", null, null, null, false);
        // temp and note plus the three status tags inherited from device_model
        assertEquals(before + 5, after);
    }

    @Test
    void entityCreationRefusedWithoutLicenceKey() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("p_lic_"));
        Map<String, Object> entity = new HashMap<>();
        entity.put("name", unique("dev_"));
        entity.put("model_id", modelId);
        entity.put("networkmode", "directConn");
        entity.put("conn_account", "acc");
        entity.put("conn_password", "secret-123456");
        // A directConn entity created through the model's create is refused with a UserException
        // that names the thing.tag_secret_key setting.
        UserException e = assertThrows(UserException.class,
                () -> model("iiot_thing_entity").call("create", new ArrayList<>(Collections.singletonList(entity))));
        assertTrue(e.getMessage().contains("thing.tag_secret_key"), e.getMessage());
        // A count of zero shows the refused create stored nothing.
        assertEquals(0L, model("iiot_thing_entity").count(Filter.equal("name", entity.get("name"))));
    }

    @Test
    void newTagOnModelWithEntitiesNeedsLicence() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("p_lic2_"));
        // The model gets an entity first; the refused tag create below is tested on that model
        // only.
        ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        Map<String, Object> tag = new HashMap<>();
        tag.put("model_id", modelId);
        tag.put("custom_property_id", "pressure");
        tag.put("name", "压力");
        tag.put("data_type", "Double");
        tag.put("property_source", "1");
        tag.put("data_save_mode", "1");
        tag.put("status", "1");
        assertThrows(UserException.class, () -> model("iiot_thing_property").call("create", new ArrayList<>(Collections.singletonList(tag))));
    }

    @Test
    void realtimeValueUpdateAndSearch() throws Exception {
        String name = unique("p_rt_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        String entityId = ThingEngine.entityInPlace(modelId, unique("dev_"), null);
        // Writes 21.5 to temp for the one listed entity.
        property(modelId, "temp").call("updateRealtimeValue", new ArrayList<>(Collections.singletonList(entityId)), 21.5);
        List<Map<String, Object>> rows = await(() -> {
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> r = (List<Map<String, Object>>) model("iiot_thing_property").call("searchRealData",
                    new ArrayList<>(Collections.singletonList(entityId)), new ArrayList<>(Arrays.asList("temp")));
            // Returning null for an empty or null result makes await keep polling, for up to 15000
            // ms.
            return r != null && !r.isEmpty() ? r : null;
        }, 15000);
        // Compared through Number.doubleValue because the value may come back as any numeric type.
        assertEquals(21.5, ((Number) rows.get(0).get("value")).doubleValue());
    }
}
