/*
 * Exercises the thing model jobs, where each thing model record is also registered as an engine
 * model under its name. It covers the built-in models, creation, tag numbering at a start,
 * certification by id, load order, duplicates, updates, copies, enabling, deletion and the model
 * service sync. Most tests build a device model with ThingEngine.deviceModelWithTag, then check
 * both the table and the engine model found through meta().get(name). Checks on the engine model
 * poll with await. A start is replayed by removeModelFromEngine followed by initModels.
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

import com.lanrilor.iiot.apps.thing.common.datacache.CacheManager;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.UserException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Job 1: thing models, each one registered as an engine model. */
class ThingModelJobsTest {

    @Test
    void builtInModelsShipWithTheApp() {
        // put in place by thing's start from its data file, then loaded by initModels
        for (String id : new String[]{"thing_model", "device_model", "smdc_model", "factory_model"}) {
            // Each built-in id is in the table exactly once and is registered in the engine under
            // that same id.
            assertEquals(1L, model("iiot_thing_model").count(com.lanrilor.snest.engine.rule.Filter.equal("id", id)), id);
            assertNotNull(meta().get(id).getModel(), id);
        }
        // device_model has thing_model as its only parent, and carries the three listed tags.
        assertEquals(java.util.Arrays.asList("thing_model"), meta().get("device_model").getModel().getParents());
        for (String tag : new String[]{"在线状态", "首次上数时间", "最新工况时间"}) {
            assertNotNull(meta().get("device_model").getModel().getProperty(tag), tag);
        }
    }

    @Test
    void createdModelIsRegisteredAsEngineModel() throws Exception {
        String name = unique("m_create_");
        String id = ThingEngine.deviceModelWithTag(name);
        assertNotNull(meta().get(name).getModel());
        assertEquals(name, model("iiot_thing_model").browse(id).getStr("name"));
    }

    /**
     * The start registers a model before its children: a tag of it that has no number yet is numbered after the
     * numbers of its children's tags, and its own and inherited tags are found by number.
     */
    @Test
    void theStartNumbersANewTagAfterTheTagsOfTheFamily() throws Exception {
        // Builds a parent with tags and a child of it with one tag of its own; the child's tag
        // gets its number when the child is saved.
        String parentId = ThingEngine.deviceModelWithTag(unique("m_num_p_"));
        String childName = unique("m_num_c_");
        String childId = ThingEngine.deviceModel(childName, parentId);
        ThingEngine.addTags(childId, "spin", "转速", "Double");
        ThingEngine.saveModel(childId);
        await(() -> meta().get(childName).getModel().getProperty("转速"), 10000);
        // load is added to the parent without saveModel, so it has no number yet when the start
        // runs.
        ThingEngine.addTags(parentId, "load", "负载", "Double");
        // as at a start, the child is not registered yet when the parent is numbered
        model("iiot_thing_model").call("removeModelFromEngine", new HashSet<>(Collections.singletonList(childId)));
        // initModels numbers load while the child is out of the engine, yet it must place load
        // after the numbers the child's tags already hold; with spin at 5, load must come out at 6
        // or more.
        model("iiot_thing_model").call("initModels");

        int load = serialNumber(parentId, "load");
        int spin = serialNumber(childId, "spin");
        assertTrue(load > spin, load + " after " + spin);
        // The child resolves the parent's tag number to load, so its devices can name an inherited
        // tag by number.
        assertEquals("load", CacheManager.PropertyCache.getCustomPropertyId(childId, load), "the child's devices name the inherited tag");
        assertEquals("spin", CacheManager.PropertyCache.getCustomPropertyId(childId, spin));
    }

    /** A model created with a given id (as an import keeps it) and certification by id is certified by that id. */
    @Test
    void certificationByIdUsesTheGivenId() {
        String id = unique("mcert");
        Map<String, Object> values = modelValues(unique("m_cert_"), "device_model");
        values.put("id", id);
        // With use_id_for_certification, the certification is expected to equal the given id.
        values.put("use_id_for_certification", true);
        model("iiot_thing_model").call("create", new ArrayList<>(Collections.singletonList(values)));
        assertEquals(id, model("iiot_thing_model").browse(id).getStr("certification"));
    }

    /** A child whose given id sorts below its parent's is still loaded after its parent at a start. */
    @Test
    void theStartLoadsAParentBeforeAChildWithALowerId() throws Exception {
        String parentName = unique("m_ord_p_");
        String childName = unique("m_ord_c_");
        // The prefixes z and a make the child's id sort before the parent's, so a load in id order
        // would meet the child first.
        String parentId = "z" + unique("");
        String childId = "a" + unique("");
        Map<String, Object> parent = modelValues(parentName, "device_model");
        parent.put("id", parentId);
        model("iiot_thing_model").call("create", new ArrayList<>(Collections.singletonList(parent)));
        await(() -> meta().get(parentName).getModel(), 10000);
        Map<String, Object> child = modelValues(childName, parentId);
        child.put("id", childId);
        model("iiot_thing_model").call("create", new ArrayList<>(Collections.singletonList(child)));
        await(() -> meta().get(childName).getModel(), 10000);
        try {
            // Both models are removed and reloaded, so initModels must register the parent before
            // it can register the child.
            model("iiot_thing_model").call("removeModelFromEngine", new HashSet<>(Arrays.asList(childId, parentId)));
            model("iiot_thing_model").call("initModels");
            assertNotNull(meta().get(childName).getModel());
        } finally {
            // Both models are deleted, child before parent, so the replayed start leaves no extra
            // models for later tests.
            model("iiot_thing_model").browse(childId).call("delete");
            model("iiot_thing_model").browse(parentId).call("delete");
        }
    }

    /**
     * The same values deviceModel sends, for tests that set the id themselves.
     */
    private static Map<String, Object> modelValues(String name, String parent) {
        Map<String, Object> values = new HashMap<>();
        values.put("name", name);
        values.put("model_type", "1");
        values.put("parents", parent);
        values.put("category", new ArrayList<>(Arrays.asList("other")));
        values.put("offline_monitor", "300");
        values.put("valid_work_time_hour", 24);
        values.put("report_time_config", "1");
        values.put("report_time_unit", "millisecond");
        return values;
    }

    private static int serialNumber(String modelId, String tag) {
        // Read straight from the table; with no matching row get(0) throws, and a null
        // serial_number throws on intValue.
        return ((Number) ThingEngine.query("SELECT serial_number FROM iiot_thing_property WHERE model_id = ? AND custom_property_id = ?", modelId, tag)
                .get(0).get("serial_number")).intValue();
    }

    @Test
    void duplicateNameRefused() throws Exception {
        String name = unique("m_dup_");
        ThingEngine.deviceModelWithTag(name);
        Map<String, Object> values = new HashMap<>();
        // Only name, parent and offline_monitor are sent; the name clash is reported as a
        // UserException with the expected text.
        values.put("name", name);
        values.put("parents", "device_model");
        values.put("offline_monitor", "300");
        UserException e = assertThrows(UserException.class,
                () -> model("iiot_thing_model").call("create", new ArrayList<>(Collections.singletonList(values))));
        assertTrue(e.getMessage().contains("重复"), e.getMessage());
    }

    @Test
    void updateReachesEngineModel() throws Exception {
        String name = unique("m_upd_");
        String id = ThingEngine.deviceModelWithTag(name);
        model("iiot_thing_model").browse(id).update(Collections.singletonMap("description", "boiler"));
        // The engine model's description attribute is polled until it matches the update.
        assertEquals("boiler", await(() -> {
            Object d = meta().get(name).getModel().getAttr("description");
            return "boiler".equals(d) ? d : null;
        }, 10000));
    }

    @Test
    void copyCarriesProperties() throws Exception {
        String name = unique("m_src_");
        String id = ThingEngine.deviceModelWithTag(name);
        String copyName = unique("m_copy_");
        // The copy gets the new name and the category list, and the engine registers it under that
        // name.
        RecordSet copy = (RecordSet) model("iiot_thing_model").browse(id).call("thingModelCopy", copyName, new ArrayList<>(Collections.singletonList("other")));
        assertNotNull(await(() -> meta().get(copyName).getModel(), 10000));
        // Exactly one temp tag row is expected under the copy's id.
        assertEquals(1L, model("iiot_thing_property").count(
                com.lanrilor.snest.engine.rule.Filter.equal("model_id", copy.getId()).and(com.lanrilor.snest.engine.rule.Filter.equal("custom_property_id", "temp"))));
    }

    @Test
    void stopAndStartUsing() throws Exception {
        String name = unique("m_use_");
        String id = ThingEngine.deviceModelWithTag(name);
        model("iiot_thing_model").browse(id).call("stopUsing");
        assertEquals("0", model("iiot_thing_model").browse(id).getStr("is_enable"));
        // After stopUsing the model is expected to leave the engine, and after startUsing to come
        // back, each within 10 s.
        assertEquals(Boolean.TRUE, await(() -> !ThingEngine.registered(name), 10000));
        model("iiot_thing_model").browse(id).call("startUsing");
        assertEquals("1", model("iiot_thing_model").browse(id).getStr("is_enable"));
        assertEquals(Boolean.TRUE, await(() -> ThingEngine.registered(name), 10000));
    }

    @Test
    void deleteRemovesRecordAndEngineModel() throws Exception {
        String name = unique("m_del_");
        String id = ThingEngine.deviceModelWithTag(name);
        model("iiot_thing_model").browse(id).call("delete");
        assertEquals(0L, model("iiot_thing_model").count(com.lanrilor.snest.engine.rule.Filter.equal("id", id)));
        // Deleting removes the table row at once and the engine model within 10 s.
        assertEquals(Boolean.TRUE, await(() -> !ThingEngine.registered(name), 10000));
    }

    @Test
    void modelWithEntityCannotBeDeleted() throws Exception {
        String name = unique("m_inuse_");
        String id = ThingEngine.deviceModelWithTag(name);
        // entityInPlace mounts an entity on the model, and a model with an entity is refused
        // deletion.
        ThingEngine.entityInPlace(id, unique("dev_"), null);
        UserException e = assertThrows(UserException.class, () -> model("iiot_thing_model").browse(id).call("delete"));
        assertTrue(e.getMessage().contains("已挂载物实体"), e.getMessage());
    }

    @Test
    void updatingAStandardOrderKeepsItsProgram() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(unique("m_std_"));
        String orderId = unique("o");
        model("iiot_thing_order").call("create", new ArrayList<>(Collections.singletonList(new HashMap<>(Map.of("id", orderId, "model_id", modelId,
                "name", orderId, "order_id", orderId, "order_timeout", 15, "order_type", "1", "is_enable", "1")))));
        // A standard order of type "1" gets a program when created; its id is kept to compare
        // after the update.
        String program = model("iiot_thing_order").browse(orderId).getStr("program_id");
        // The update sends order_type "1" again with a new description; program_id must stay the
        // same and its program record must still exist.
        model("iiot_thing_order").browse(orderId).update(new HashMap<>(Map.of("order_id", orderId, "name", orderId, "order_type", "1", "description", "校时")));
        assertEquals(program, model("iiot_thing_order").browse(orderId).getStr("program_id"));
        assertTrue(model("iiot_program_user_program").browse(program).exists(), "the order's program");
    }

    @Test
    void modelServiceSyncBringsAChangedTagToTheEngine() throws Exception {
        String name = unique("m_svc_");
        String modelId = ThingEngine.deviceModelWithTag(name);
        // The unit is changed on the temp tag row in the table; the engine model is brought up to
        // date by the sync call below.
        model("iiot_thing_property").find(com.lanrilor.snest.engine.rule.Filter.equal("model_id", modelId)
                .and(com.lanrilor.snest.engine.rule.Filter.equal("custom_property_id", "temp")), 1, 0, null).update(Collections.singletonMap("unit", "℃"));
        // The unit is read right after the call without polling, so the sync is expected to have
        // applied it by the time update returns.
        model("iiot_modelservice_async").call("update", "update|" + modelId);
        assertEquals("℃", meta().get(name).getModel().getProperty("温度").getAttrAsStr("unit"));
    }

    @Test
    void disabledModelWithEntityCannotBeDeleted() throws Exception {
        String name = unique("m_off_");
        String id = ThingEngine.deviceModelWithTag(name);
        String entityId = ThingEngine.entityRow(id, unique("dev_"), null);
        // The entity is disabled straight in its table and its model then stopped, so neither is
        // enabled; deletion is still refused because the entity is mounted.
        ThingEngine.sql("UPDATE iiot_thing_entity SET is_enable = '0' WHERE id = ?", entityId);
        model("iiot_thing_model").browse(id).call("stopUsing");
        assertEquals(Boolean.TRUE, await(() -> !ThingEngine.registered(name), 10000));
        UserException e = assertThrows(UserException.class, () -> model("iiot_thing_model").browse(id).call("delete"));
        assertTrue(e.getMessage().contains("已挂载物实体"), e.getMessage());
    }
}
