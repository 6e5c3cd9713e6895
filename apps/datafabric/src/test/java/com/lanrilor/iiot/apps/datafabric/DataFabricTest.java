package com.lanrilor.iiot.apps.datafabric;

import com.lanrilor.iiot.apps.program.model.sysFunc.IiotFabricFunc;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.iiot.stubs.tdengine.TDengineStandIn;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.rule.Filter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.lanrilor.iiot.apps.thing.ThingEngine.model;
import static com.lanrilor.iiot.apps.thing.ThingEngine.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data-fabric jobs through the engine, booted as the start boots it, with the TDengine stand-in
 * (stubs/tdengine) in this JVM.
 */
class DataFabricTest {
    private static TDengineStandIn td;

    @BeforeAll
    static void boot() throws Exception {
        td = TDengineStandIn.start(0);
        ThingEngine.engine();
        String url = "jdbc:TAOS-RS://127.0.0.1:" + td.port();
        setConfig("tdstore_proxy_url_is_enable", "true");
        setConfig("tdstore_proxy_url", "http://127.0.0.1:" + td.port());
        model("iiot_tdengine").call("init", map("connect_type", "jdbc", "url", url + "/iiot_fabric", "username", "root", "password", "taosdata"));
    }

    @AfterAll
    static void stop() throws Exception {
        td.close();
    }

    /** Sets a system configuration value the way an administrator does. */
    static void setConfig(String key, String value) {
        RecordSet config = model("iiot_system_configuration");
        List<Map<String, Object>> rows = config.search(Filter.equal("key", key), Collections.singletonList("id"), 1, 0, "");
        if (rows.isEmpty()) {
            config.create(map("category", "datafabric", "key", key, "value", value, "description", key));
        } else {
            config.browse((String) rows.get(0).get("id")).call("update", map("value", value));
        }
        config.call("setByKey", key, value);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static <T> List<T> list(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Waits until the model cache that live values are matched against holds the change (it is dropped over Redis after each change). */
    static void cached(String identify, String key, Object expected) throws Exception {
        Thread.sleep(300);
        ThingEngine.await(() -> {
            Map<String, Map<String, Object>> cache = model("iiot_data_model").call("getDataModelAndFieldByCache", new java.util.HashSet<>(list(identify)));
            Object v = cache.get(identify).get(key);
            return expected == null ? String.valueOf(v).contains("pressure") : expected.equals(v);
        }, 5000);
    }

    static String businessModel(String identify, String dest) {
        RecordSet created = (RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "businessData", "dest_source", dest, "time_series_store", "TDengine".equals(dest))));
        return created.getId();
    }

    static void fields(String modelId, Map<String, Object>... fields) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> f : fields) {
            f.put("data_model_id", modelId);
            list.add(f);
        }
        model("iiot_data_field").call("batchCreateAndUpdate", list);
    }

    @Test
    void businessModelRowsInTheEngineDatabase() {
        String identify = unique("biz");
        String modelId = businessModel(identify, "Mysql");
        String table = "iiot_data_fabric_" + identify;
        assertTrue((Boolean) model("iiot_base_data_model").call("existsTable", table));
        fields(modelId, map("name", "编号", "identify", "code", "type", "String", "string_length", 32),
                map("name", "数量", "identify", "qty", "type", "Integer", "string_length", 50));
        String codeField = (String) model("iiot_data_field").search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "code")), list("id"), 1, 0, "").get(0).get("id");
        model("iiot_data_model").call("setUniqueIdentify", modelId, list(codeField));
        assertTrue((Boolean) model("iiot_data_model").call("startUsing", list(modelId)));

        RecordSet business = model("iiot_business");
        business.call("create", list(map("data_model_id", modelId, "data_field_values", map("code", "A1", "qty", "5"))));
        Filter byModel = Filter.equal("data_model_id", modelId);
        List<Map<String, Object>> rows = business.search(byModel, Collections.singletonList("*"), 10, 0, "");
        assertEquals(1, rows.size());
        assertEquals(5L, ((Number) rows.get(0).get("qty")).longValue());
        assertEquals(1L, business.count(byModel));

        // other apps write through createData and read with SQL
        model("iiot_data_model").call("createData", identify, list(map("code", "B2", "qty", 7, "unknown", 1)), false, false);
        List<Map<String, Object>> bySql = (List<Map<String, Object>>) model("iiot_data_model").call("searchDataBySql", identify,
                "select code, qty from " + table + " where qty > 6");
        assertEquals(1, bySql.size());
        assertEquals("B2", bySql.get(0).get("code"));
        assertEquals(2L, business.count(byModel));
        // program's data-fabric function (its 3-argument createData form)
        IiotFabricFunc.getInstance().create(identify, map("code", "C3", "qty", 9), false);
        assertEquals(3L, business.count(byModel));
        // conditions joined by OR stay joined by OR once the model's own condition (data_model_id or identify) is taken out
        Filter a1OrC3 = Filter.OR(Filter.equal("code", "A1"), Filter.equal("code", "C3"));
        assertEquals(2L, business.count(Filter.AND(Filter.equal("data_model_id", modelId), a1OrC3)));
        assertEquals(2, business.search(Filter.AND(Filter.equal("identify", identify), a1OrC3), Collections.singletonList("*"), 10, 0, "").size());
        AppException refused = assertThrows(AppException.class, () -> model("iiot_data_model").call("searchDataBySql", identify, "delete from " + table));
        assertTrue(refused.getMessage().contains("SELECT"));
        // a second statement after a SELECT is refused before anything runs
        refused = assertThrows(AppException.class, () -> model("iiot_data_model").call("searchDataBySql", identify, "select code from " + table + "; delete from " + table));
        assertTrue(refused.getMessage().contains("SELECT 语句"), refused.getMessage());
        assertEquals(3L, business.count(byModel));

        // update and delete a row, as the row form does
        String a1 = (String) business.search(byModel.and(Filter.equal("code", "A1")), Collections.singletonList("*"), 10, 0, "").get(0).get("id");
        business.browse(a1).call("update", map("data_model_id", modelId, "data_field_values", map("qty", "6")));
        assertEquals(6L, ((Number) business.search(Filter.equal("data_model_id", modelId).and(Filter.equal("code", "A1")), Collections.singletonList("*"), 10, 0, "").get(0).get("qty")).longValue());
        business.browse(a1).call("deleteData", modelId);
        assertEquals(2L, business.count(Filter.equal("data_model_id", modelId)));

        Map<String, Object> view = business.call("getModelView", modelId);
        assertTrue(String.valueOf(view).contains("qty"), String.valueOf(view));
        // a menu of its own under a product line: written to the host's menu and view models
        String productLine = model("ui_menu").create(map("name", "mes", "display_name", "MES", "product_line", true, "product", "mes", "sequence", 1.0)).getId();
        model("iiot_data_model").browse(modelId).update(map("custom_menu", true, "menu_name", "物料台账", "parent_menu_id", productLine));
        String menuId = (String) model("iiot_data_model").browse(modelId).read(list("menu_id")).get(0).get("menu_id");
        Map<String, Object> menu = model("ui_menu").browse(menuId).read(list("display_name", "parent_ids", "name")).get(0);
        assertEquals("物料台账", menu.get("display_name"));
        assertEquals(productLine, menu.get("parent_ids"));
        model("iiot_data_model").browse(modelId).update(map("custom_menu", true, "menu_name", "物料台账二"));
        assertEquals("物料台账二", model("ui_menu").browse(menuId).read(list("display_name")).get(0).get("display_name"));
        List<Map<String, Object>> seeds = model("ui_view_seed").search(Filter.equal("model", "iiot_data_model").and(Filter.like("key", modelId)), list("type", "body"), 10, 0, "");
        assertEquals(3, seeds.size(), seeds.toString());
        assertTrue(seeds.stream().anyMatch(v -> "grid".equals(v.get("type")) && String.valueOf(v.get("body")).contains("qty")));
        List<Map<String, Object>> products = model("iiot_data_model_menu").call("getProductList");
        assertTrue(products.stream().anyMatch(p -> productLine.equals(p.get("id"))));
        // the product line's own menus, to pick a parent from
        String workOrders = model("ui_menu").create(map("name", "wo", "display_name", "工单", "product", "mes", "sequence", 2.0)).getId();
        List<Map<String, Object>> menus = model("iiot_data_model_menu").call("getMenuList", productLine);
        assertTrue(menus.stream().anyMatch(m -> workOrders.equals(m.get("id"))), menus.toString());

        assertTrue((Boolean) model("iiot_data_model").call("stopUsing", list(modelId)));
        assertEquals(Boolean.FALSE, model("iiot_data_model").browse(modelId).read(list("enable")).get(0).get("enable"));
        assertEquals(Boolean.FALSE, model("ui_menu").browse(menuId).read(list("active")).get(0).get("active"));
    }

    static Map<String, Object> node(String id, String type, Map<String, Object> settings, String... next) {
        return map("id", id, "name", id, "type_id", type, "is_active", true, "settings", settings, "wires", list(list(next)));
    }

    @Test
    void aRuleEngineFlowStoresItsPayloadAsTheModelsRows() throws Exception {
        String identify = unique("flw");
        String modelId = businessModel(identify, "Mysql");
        fields(modelId, map("name", "编号", "identify", "code", "type", "String", "string_length", 32),
                map("name", "数量", "identify", "qty", "type", "Integer", "string_length", 50));
        // a low-code flow: inject -> the data-fabric model output node naming the model, saved, released
        String name = unique("flow"), inject = unique("n"), out = unique("n");
        String id = ((RecordSet) model("iiot_ruleengine").call("createV2", list(map("name", name, "group_id", list("g1"))))).getId();
        Map<String, Object> version = map("rule_engine_id", id, "name", name, "group_id", list("g1"), "mode", "LOW_CODE", "is_enable", true, "nodes", list(
                node(inject, "node_type_inject", map("payload", "{\"code\":\"F1\",\"qty\":4}", "payloadType", "json", "once", false, "repeat", "", "crontab", "",
                        "props", list(map("p", "payload"))), out),
                node(out, "node_type_iiot_data_fabric_model_out", map("fabricName", identify, "fabricIdentify", identify, "fabricType", "businessData"))));
        String versionId = ((RecordSet) model("iiot_ruleengine_version").call("save", version)).getId();
        model("iiot_ruleengine_version").browse(versionId).call("release");
        // the executor starts the released flow; its inject node is fired once, when it runs
        Map<String, Object> args = map("rule_engine_id", id, "rule_engine_current_version_id", versionId, "rule_engine_node_id", inject);
        ThingEngine.await(() -> {
            model("iiot_ruleengine_node").call("executeInject", args);
            return true;
        }, 10000);
        Filter byModel = Filter.equal("data_model_id", modelId);
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> model("iiot_business").count(byModel) == 1L, 10000));
        Map<String, Object> row = model("iiot_business").search(byModel, list("*"), 10, 0, "").get(0);
        assertEquals("F1", row.get("code"));
        assertEquals(4L, ((Number) row.get("qty")).longValue());
        model("iiot_ruleengine").browse(id).call("stopUsing");
    }

    @Test
    void aUniqueKeySetOnAModelInUseHoldsAtOnce() throws Exception {
        String identify = unique("uni");
        String modelId = businessModel(identify, "Mysql");
        fields(modelId, map("name", "编号", "identify", "code", "type", "String", "string_length", 32),
                map("name", "数量", "identify", "qty", "type", "Integer", "string_length", 50));
        String qtyField = (String) model("iiot_data_field").search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "qty")), list("id"), 1, 0, "").get(0).get("id");
        model("iiot_data_model").call("setUniqueIdentify", modelId, list(qtyField));
        model("iiot_data_model").call("startUsing", list(modelId));
        model("iiot_data_model").call("createData", identify, list(map("code", "A1", "qty", 1)), false, false);
        // the key changed on the model in use
        String codeField = (String) model("iiot_data_field").search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "code")), list("id"), 1, 0, "").get(0).get("id");
        model("iiot_data_model").call("setUniqueIdentify", modelId, list(codeField));
        ThingEngine.await(() -> ((List<?>) model("iiot_data_model").call("getIdentify2UniqueFieldMap", identify)).contains("code"), 5000);
        model("iiot_data_model").call("createData", identify, list(map("code", "A1", "qty", 2)), false, false);
        List<Map<String, Object>> rows = model("iiot_business").search(Filter.equal("data_model_id", modelId), list("*"), 10, 0, "");
        assertEquals(1, rows.size(), "a row with an existing key was inserted again");
        assertEquals(2L, ((Number) rows.get(0).get("qty")).longValue());
    }

    @Test
    void tdengineFieldRules() {
        String identify = unique("dic");
        RecordSet created = (RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "dataDictionary", "dest_source", "TDengine", "time_series_store", true, "enable", true)));
        String modelId = created.getId();
        fields(modelId, map("name", "说明", "identify", "note", "type", "Text", "string_length", 200));
        RecordSet fields = model("iiot_data_field");
        AppException secondText = assertThrows(AppException.class, () -> fields.call("create", list(map("data_model_id", modelId, "name", "备注",
                "identify", "remark", "type", "Text", "string_length", 100))));
        assertTrue(secondText.getMessage().contains("一个长文本"), secondText.getMessage());
        AppException tooLong = assertThrows(AppException.class, () -> fields(modelId, map("name", "大字段", "identify", "big", "type", "String", "string_length", 64900)));
        assertTrue(tooLong.getMessage().contains("65000"), tooLong.getMessage());

        // a dictionary row (the stand-in has no BLOB type for Text columns: a String field here)
        fields(modelId, map("name", "名称", "identify", "title", "type", "String", "string_length", 64));
        model("iiot_data_dictionary").call("create", list(map("data_model_id", modelId, "data_field_values", map("title", "第一行"))));
        List<Map<String, Object>> rows = model("iiot_data_dictionary").search(Filter.equal("data_model_id", modelId), list("*"), 10, 0, "");
        assertEquals(1, rows.size());
        assertEquals("第一行", rows.get(0).get("title"));

        String noteId = (String) fields.search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "note")), list("id"), 1, 0, "").get(0).get("id");
        assertTrue((Boolean) fields.call("deleteField", (Object) new String[]{noteId}));
        assertTrue(fields.search(Filter.equal("id", noteId), list("id"), 1, 0, "").isEmpty());
    }

    @Test
    void aTimeSeriesRowUpdatedWithoutItsTimeStaysOneRow() {
        String identify = unique("tsb");
        String modelId = ((RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "businessData", "dest_source", "TDengine", "time_series_store", true, "enable", true)))).getId();
        fields(modelId, map("name", "数量", "identify", "qty", "type", "Integer", "string_length", 50));
        RecordSet business = model("iiot_business");
        business.call("create", list(map("data_model_id", modelId, "data_field_values", map("qty", 5))));
        String rowId = (String) business.search(Filter.equal("data_model_id", modelId), list("*"), 10, 0, "").get(0).get("id");
        business.browse(rowId).call("update", map("data_model_id", modelId, "data_field_values", map("qty", 6)));
        List<Map<String, Object>> rows = business.search(Filter.equal("data_model_id", modelId), list("*"), 10, 0, "");
        assertEquals(1, rows.size(), String.valueOf(rows));
        assertEquals(6L, ((Number) rows.get(0).get("qty")).longValue());
    }

    @Test
    void aFieldLengthAloneIsChangedOnATDengineModel() {
        String identify = unique("len");
        String modelId = ((RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "dataDictionary", "dest_source", "TDengine", "time_series_store", true, "enable", true)))).getId();
        fields(modelId, map("name", "名称", "identify", "title", "type", "String", "string_length", 64));
        RecordSet fields = model("iiot_data_field");
        String titleId = (String) fields.search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "title")), list("id"), 1, 0, "").get(0).get("id");
        fields.browse(titleId).call("update", map("string_length", 128));
        assertEquals(128, ((Number) fields.browse(titleId).read(list("string_length")).get(0).get("string_length")).intValue());
    }

    @Test
    void thingDeviceModelInTDengine() throws Exception {
        String identify = unique("dev");
        RecordSet created = (RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "thingDevice", "dest_source", "TDengine", "time_series_store", true, "subscribe_working_data", false)));
        String modelId = created.getId();
        List<Map<String, Object>> defaults = model("iiot_data_field").search(Filter.equal("data_model_id", modelId), Collections.singletonList("*"), 100, 0, "");
        fields(modelId, map("name", "温度", "identify", "temp", "type", "Double", "string_length", 50, "max_value", 100));
        String entityField = null;
        for (Map<String, Object> f : defaults) {
            if ("entity_id".equals(f.get("identify"))) {
                entityField = (String) f.get("id");
            }
        }
        model("iiot_data_model").call("setUniqueIdentify", modelId, list(entityField));
        model("iiot_data_model").call("startUsing", list(modelId));
        model("iiot_data_model").call("createData", identify, list(map("entity_id", "e1", "temp", 21.5, "time", System.currentTimeMillis() - 1000),
                map("entity_id", "e2", "temp", 22.5)), false, false);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) model("iiot_data_model").call("searchData", "thingDevice", identify, null,
                list("*"), 10, 0, "");
        assertEquals(2, rows.size());
        assertEquals(2L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, null));
        assertEquals(1L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e1")));

        // rows through the device-ledger form: create, update, an asset document, delete
        RecordSet devices = model("iiot_thing_device");
        devices.call("create", list(map("data_model_id", modelId, "data_field_values", map("entity_id", "e7", "temp", 10.0))));
        Filter e7 = Filter.equal("data_model_id", modelId).and(Filter.equal("entity_id", "e7"));
        Map<String, Object> row = devices.search(e7, list("id", "time", "entity_id", "temp"), 10, 0, "").get(0);
        String rowId = (String) row.get("id");
        devices.browse(rowId).call("update", map("data_model_id", modelId, "data_field_values", map("time", row.get("time"), "entity_id", "e7", "temp", 11.0)));
        assertEquals(11.0, ((Number) devices.search(Filter.equal("data_model_id", modelId).and(Filter.equal("entity_id", "e7")), list("*"), 10, 0, "").get(0).get("temp")).doubleValue());
        String doc = model("iiot_thing_device_resource").create(map("data_model_id", modelId, "thing_device_id", rowId, "name", "manual.pdf", "bucket", "apps", "save_id", "k1")).getId();
        assertEquals("manual.pdf", model("iiot_thing_device_resource").browse(doc).read(list("name")).get(0).get("name"));
        assertThrows(AppException.class, () -> model("iiot_thing_device_resource").create(map("data_model_id", modelId, "thing_device_id", "0##none", "name", "x")));
        String db = String.valueOf((Object) model("iiot_tdengine").call("getDatabase"));
        String e7Table = "iiot_data_fabric_" + identify + "_e7";
        assertTrue((Boolean) model("iiot_tdengine").call("existsSubTable", db, e7Table));
        devices.browse(rowId).call("deleteData", modelId);
        assertEquals(0L, devices.count(Filter.equal("data_model_id", modelId).and(Filter.equal("entity_id", "e7"))));
        // the device's sub-table, left empty, is dropped
        assertFalse((Boolean) model("iiot_tdengine").call("existsSubTable", db, e7Table));

        // batched writes (async): the batch store's consumers write them
        model("iiot_data_model").call("createData", identify, list(map("entity_id", "e3", "temp", 23.5)), true, false);
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, null) == 3L, 15000));

        // live tag values of a subscribed model fill its rows (the handler the after-process consumer calls)
        fields(modelId, map("name", "压力", "identify", "pressure", "type", "ModelProperty", "custom_property_id", "pressure", "string_length", 50,
                "data_type_extend", map("property_data_type", "Double")));
        cached(identify, "fields", null);
        long now = System.currentTimeMillis();
        model("iiot_fabric_realtime_store_handler").call("process", new java.util.HashSet<>(list(identify)),
                map("e5", map("pressure", map("value", 1.25, "ts", now, "basic_ts", now))));
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e5")) == 1L, 15000));
        Map<String, Object> live = ((List<Map<String, Object>>) model("iiot_data_model").call("searchData", "thingDevice", identify, Filter.equal("entity_id", "e5"), list("*"), 1, 0, "")).get(0);
        assertEquals(1.25, ((Number) live.get("pressure")).doubleValue());

        // with a storage delay, values wait in a time window (ruleengine's iiot_time_window) and are stored together
        model("iiot_data_model").browse(modelId).update(map("store_delay", true, "store_delay_duration", 1));
        cached(identify, "store_delay", true);
        long t2 = System.currentTimeMillis();
        model("iiot_fabric_realtime_store_handler").call("process", new java.util.HashSet<>(list(identify)),
                map("e6", map("pressure", map("value", 2.5, "ts", t2, "basic_ts", t2))));
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e6")) == 1L, 15000));
        model("iiot_data_model").browse(modelId).update(map("store_delay", false));

        // a failed batch saved to an error file is replayed by the makeup consumer (interval shortened for the test)
        RecordSet batchStore = model("iiot_data_fabric_tdengine_batch_store");
        batchStore.call("updateGlobalInterval", 200L);
        try {
            String table = "iiot_data_fabric_" + identify;
            batchStore.call("saveToErrorFile", map(table + "_e8", list(map("entity_id", "e8", "temp", 12.0, "time", System.currentTimeMillis()))), "timeout", table);
            assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e8")) == 1L, 15000));
        } finally {
            batchStore.call("updateGlobalInterval", -1L);
        }
        Thread.sleep(600);

        // rows over the field's maximum go to an error file, listed for repair (every entity's rows), then discarded
        model("iiot_data_model").call("createData", identify, list(map("entity_id", "e4", "temp", 500), map("entity_id", "e10", "temp", 510)), false, false);
        String table = "iiot_data_fabric_" + identify;
        RecordSet makeup = model("iiot_data_fabric_file_makeup");
        List<Map<String, Object>> files = makeup.search(Filter.equal("service", "server"), list("*"), 100, 0, "");
        Map<String, Object> file = files.stream().filter(f -> table.equals(f.get("measurement"))).findFirst().orElseThrow(() -> new AssertionError(files));
        assertTrue(String.valueOf(file.get("error")).contains("最大值"), String.valueOf(file));
        Map<String, Object> values = makeup.call("getMakeupValuesInfo", file.get("file_name"), file.get("file_key"), 10L, 0L);
        List<Map<String, Object>> wrong = (List<Map<String, Object>>) values.get("data");
        assertEquals(2, wrong.size(), String.valueOf(wrong));
        assertTrue(wrong.stream().anyMatch(w -> ((Number) w.get("temp")).intValue() == 500), String.valueOf(wrong));
        // fixed by the operator and saved: the rows are written and the file is gone
        wrong.forEach(w -> w.put("temp", 50));
        makeup.call("save", table, file.get("file_name"), file.get("file_key"), wrong);
        assertEquals(1L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e4")));
        assertEquals(1L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e10")));
        assertTrue(makeup.search(Filter.equal("service", "server"), list("*"), 100, 0, "").stream().noneMatch(f -> table.equals(f.get("measurement"))));
        // or discarded
        model("iiot_data_model").call("createData", identify, list(map("entity_id", "e9", "temp", 600)), false, false);
        Map<String, Object> other = makeup.search(Filter.equal("service", "server"), list("*"), 100, 0, "").stream().filter(f -> table.equals(f.get("measurement"))).findFirst().get();
        assertTrue((Boolean) makeup.call("discard", table, other.get("file_name"), other.get("file_key")));
        assertTrue(makeup.search(Filter.equal("service", "server"), list("*"), 100, 0, "").stream().noneMatch(f -> table.equals(f.get("measurement"))));
        assertEquals(0L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", "e9")));
    }

    @Test
    void subscribedModelFilledFromLiveValues() throws Exception {
        String thingModel = unique("m");
        String entity = ThingEngine.entityInPlace(thingModel, unique("pump"), null);
        String identify = unique("sub");
        RecordSet created = (RecordSet) model("iiot_data_model").call("batchCreate", list(map("name", identify, "identify", identify,
                "type", "thingDevice", "dest_source", "TDengine", "time_series_store", true, "subscribe_working_data", true,
                "thing_model_id", thingModel, "use_all_properties", true, "use_all_entity", true)));
        String modelId = created.getId();
        fields(modelId, map("name", "流量", "identify", "flow", "type", "ModelProperty", "custom_property_id", "flow", "string_length", 50,
                "data_type_extend", map("property_data_type", "Double")));
        String entityField = (String) model("iiot_data_field").search(Filter.equal("data_model_id", modelId).and(Filter.equal("identify", "entity_id")), list("id"), 1, 0, "").get(0).get("id");
        model("iiot_data_model").call("setUniqueIdentify", modelId, list(entityField));
        model("iiot_data_model").call("startUsing", list(modelId));
        cached(identify, "fields", null);

        // what thing's report processor hands to its after-process hooks: entity -> tag -> value
        long now = System.currentTimeMillis();
        model("iiot_fabric_realtime_store_after_processor").call("addMessage", map(entity, map("flow", map("value", 3.5, "ts", now, "basic_ts", now))));
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", entity)) == 1L, 15000));

        // history values thing hands on after a history makeup (its history after-process hook)
        model("iiot_fabric_realtime_store_after_processor").call("addToHistoryMessageQueue",
                new ArrayList<>(list(map("e", entity, "p", "flow", "t", now - 60000, "q", "good", "v", 7.5))));
        assertEquals(Boolean.TRUE, ThingEngine.await(() -> (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", entity)) == 2L, 15000));

        // stopping the model drops its subscription: later values are not stored
        model("iiot_data_model").call("stopUsing", list(modelId));
        model("iiot_fabric_realtime_store_after_processor").call("addMessage", map(entity, map("flow", map("value", 4.5, "ts", now + 1000, "basic_ts", now + 1000))));
        Thread.sleep(1500);
        assertEquals(2L, (Long) model("iiot_data_model").call("countData", "thingDevice", identify, Filter.equal("entity_id", entity)));
    }
}
