package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 4: an imported IO device bound to a thing entity and its point to a property (updateBatch), then unbound
 * (removeBinding); bindings made by a binding rule's and a binding script's programs; bindings and properties
 * updated from the gateway's package (updateBindingRelationship); a project through Excel export and import.
 */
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
        // a row without thing_entity leaves the device's entity as it is, so its points keep their properties
        answer = Gateway.rpc("iiot_edgesync_iotag", "updateBatch", Map.of("values", List.of(Map.of("id", iotagId, "edge_id", edgeId))));
        assertEquals(true, answer.get("result"), answer.toJSONString());
        assertEquals(propertyId, ((RecordSet) EdgeEngine.model("iiot_edgesync_iotag_detail").browse(pointId).get("thing_property")).getId());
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

    @Test
    void aPageOfDevicesWithABoundPointHoldsThem() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ep_p_"));
        String unbound = Fixture.imported(Fixture.gateway("1"));
        String gw = Fixture.gateway("1");
        String bound = Fixture.imported(gw);
        String dev = Fixture.device(gw, modelId);
        ThingEngine.sql("UPDATE iiot_edgesync_iotag_detail SET thing_property = ? WHERE edge_id = ? AND iotag_name = 'IO.PLC1.Temp'", property(dev, "temp"), bound);
        // the flag is worked out per row, so the first page is taken from the rows that have it
        List<Map<String, Object>> page = EdgeEngine.model("iiot_edgesync_iotag").search(Filter.in("edge_id", List.of(unbound, bound))
                .and(Filter.equal("is_binding_property", true)), List.of("id", "edge_id"), 1, 0, "create_date");
        assertEquals(1, page.size());
        assertEquals(bound, page.get(0).get("edge_id"));
    }

    @Test
    void aRuleAndAScriptBindThroughTheirPrograms() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ep_r_"));
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw, modelId);
        String edgeId = Fixture.imported(gw);
        String propertyId = property(dev, "temp");
        // the entity program picks the gateway's device by name, the property program the point named after the property
        String entityScript = "def resultMap = [:]\ndeviceNames.each { d -> entities.each { e -> if (e.get('name') == '" + dev + "') resultMap[d] = e } }\nreturn resultMap";
        // (an io rule's property program gets the point names as deviceNames, a binding script as tagNames)
        String propertyScript = "def resultMap = [:]\ndeviceNames.each { t -> properties.each { p -> if (t.toLowerCase().endsWith('_' + p.get('custom_property_id'))) resultMap[t] = p } }\nreturn resultMap";
        RecordSet rule = EdgeEngine.model("iiot_edgesync_binding_rule").call("create", Fixture.list(Fixture.map("name", "by name", "type", "io",
                "use_entity_program", true, "use_property_program", true, "entity_program_script", entityScript, "property_program_script", propertyScript)));
        // the programs run from the program app's cache, which its Redis broadcast fills
        for (String program : List.of(rule.getStr("entity_program_id"), rule.getStr("property_program_id"))) {
            ThingEngine.await(() -> EdgeEngine.model("iiot_program_user_program_cache").browse(program).getStr("content") != null, 10000);
        }
        // renaming the rule leaves its programs as they are
        rule.call("update", Fixture.map("name", "by name, renamed"));
        assertEquals(entityScript, EdgeEngine.model("iiot_edgesync_binding_rule").browse(rule.getId()).getStr("entity_program_script"));
        assertTrue((Boolean) rule.call("execute", gw, new Filter()));
        assertEquals(dev, ((RecordSet) EdgeEngine.model("iiot_edgesync_iotag").find(Filter.equal("edge_id", edgeId), 1, 0, null).get("thing_entity")).getId());
        assertEquals(propertyId, pointProperty(edgeId, "IO.PLC1.Temp"));
        assertEquals(null, pointProperty(edgeId, "IO.PLC1.Run"));

        // a script of the gateway binds the same way; one without its inputs is refused
        ThingEngine.sql("UPDATE iiot_edgesync_iotag_detail SET thing_property = NULL WHERE edge_id = ?", edgeId);
        RecordSet scripts = EdgeEngine.model("iiot_edgesync_script");
        RuntimeException e = assertThrows(RuntimeException.class, () -> scripts.call("create", Fixture.list(Fixture.map("belong_smdc", gw, "name", "empty", "code", "return [:]"))));
        assertTrue(e.getMessage().contains("脚本编写错误"), e.getMessage());
        RecordSet script = scripts.call("create", Fixture.list(Fixture.map("belong_smdc", gw, "name", "by name", "code", propertyScript.replace("deviceNames", "tagNames"))));
        assertTrue((Boolean) script.call("execute", (Object) null));
        assertEquals(propertyId, pointProperty(edgeId, "IO.PLC1.Temp"));
    }

    @Test
    void theGatewaysPackageUpdatesBindingsAndProperties() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ep_u_"));
        try (Gateway gateway = Gateway.online()) {
            String dev = Fixture.device(gateway.id, modelId);
            // the rows made by SQL get the tenant that creation gives them
            ThingEngine.sql("UPDATE iiot_thing_entity SET tenant_id = (SELECT tenant_id FROM rbac_user ORDER BY create_date LIMIT 1) WHERE id IN (?, ?)", gateway.id, dev);
            // the gateway's extended property "note" now reads point Run; a new, undefined one reads Temp
            List<Map<String, Object>> updated = List.of(Fixture.map("Id", dev, "Name", dev, "Mark", dev, "Properties", List.of(
                    Fixture.map("Id", "note", "Name", "备注", "LinkTag", "IO.PLC1.Run", "isExtendedProperty", true),
                    Fixture.map("LinkTag", "IO.PLC1.Temp"))));
            String key = Fixture.upload(Fixture.projectPackage("Reg" + gateway.id, updated));
            RecordSet sync = EdgeEngine.model("iiot_edgesync");
            Map<String, Object> answer = sync.call("updateBindingRelationship", key, gateway.id);
            assertEquals("2", answer.get("code"));
            RecordSet note = EdgeEngine.model("iiot_thing_property").browse(property(dev, "note"));
            assertEquals("Boolean", note.getStr("data_type"));
            assertEquals("运行", note.getStr("description"));
            String edgeId = sync.find(Filter.equal("belong_smdc", gateway.id), 1, 0, null).getId();
            assertEquals(dev, ((RecordSet) EdgeEngine.model("iiot_edgesync_iotag").find(Filter.equal("edge_id", edgeId), 1, 0, null).get("thing_entity")).getId());
            // the project with the new binding goes to the gateway
            assertEquals("FileIssued", gateway.nextJson().getString("type"));
            // the status is answered once, then the next call runs again
            assertEquals("2", ((Map<String, Object>) sync.call("updateBindingRelationship", key, gateway.id)).get("code"));
        }
    }

    @Test
    void aProjectExportedToExcelIsImportedForAnotherGateway() throws Exception {
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw, "device_model");
        // the points of a device go with it once the device is bound
        ThingEngine.sql("UPDATE iiot_edgesync_iotag SET thing_entity = ? WHERE edge_id = ?", dev, Fixture.imported(gw));
        // the export, through the JSON-RPC endpoint (the workbook is written as the answer)
        int port = EdgeEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params", Map.of("app", "iiot_edgeproject",
                "model", "iiot_edgesync", "service", "excelExport", "args", Map.of("filter", List.of(List.of("belong_smdc", "=", gw))), "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> export = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertTrue(export.headers().firstValue("Content-disposition").isPresent(), new String(export.body(), StandardCharsets.UTF_8));
        Map<String, Object> stored = EdgeEngine.model("meta_attachment").call("putObject", new ByteArrayInputStream(export.body()), "project.xlsx", "apps");

        String other = Fixture.gateway("1");
        assertEquals("", EdgeEngine.model("iiot_edgesync").call("excelImport", stored.get("key"), other));
        String edgeId = EdgeEngine.model("iiot_edgesync").find(Filter.equal("belong_smdc", other), 1, 0, null).getId();
        List<Map<String, Object>> points = EdgeEngine.model("iiot_edgesync_iotag_detail").search(Filter.equal("edge_id", edgeId), List.of("iotag_name"), 10, 0, null);
        assertEquals(List.of("IO.PLC1.Run", "IO.PLC1.Temp"), points.stream().map(d -> (String) d.get("iotag_name")).sorted().collect(Collectors.toList()));
        List<Map<String, Object>> tags = EdgeEngine.model("iiot_edgesync_engintag").search(Filter.equal("edge_id", edgeId), List.of("tag_name"), 10, 0, null);
        assertEquals(List.of("Tag.Line1.Flow", "Tag.Speed"), tags.stream().map(d -> (String) d.get("tag_name")).sorted().collect(Collectors.toList()));
    }

    @Test
    void anImportedTagLeavesTheTagOfTheSameNameInAnotherProject() throws Exception {
        String gw = Fixture.gateway("1");
        Fixture.imported(gw);
        int port = EdgeEngine.engine().startHttp();
        String body = JSON.toJSONString(Map.of("id", 1, "jsonrpc", "2.0", "method", "service", "params", Map.of("app", "iiot_edgeproject",
                "model", "iiot_edgesync", "service", "excelExport", "args", Map.of("filter", List.of(List.of("belong_smdc", "=", gw))), "context", Map.of(), "tag", "master")));
        HttpResponse<byte[]> export = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/root/rpc/service"))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofByteArray());
        Map<String, Object> stored = EdgeEngine.model("meta_attachment").call("putObject", new ByteArrayInputStream(export.body()), "project.xlsx", "apps");

        RecordSet tags = EdgeEngine.model("iiot_edgesync_engintag");
        long speeds = tags.count(Filter.equal("tag_name", "Tag.Speed"));
        assertEquals("", EdgeEngine.model("iiot_edgesync").call("excelImport", stored.get("key"), Fixture.gateway("1")));
        // the other project gets its own tag, the existing ones stay where they are
        assertEquals(speeds + 1, tags.count(Filter.equal("tag_name", "Tag.Speed")));
    }

    private static String property(String entityId, String customId) {
        return (String) EdgeEngine.model("iiot_thing_property").search(Filter.equal("entity_id", entityId)
                .and(Filter.equal("custom_property_id", customId)), List.of("id"), 1, 0, null).get(0).get("id");
    }

    private static String pointProperty(String edgeId, String name) {
        RecordSet point = EdgeEngine.model("iiot_edgesync_iotag_detail").find(Filter.equal("iotag_name", name).and(Filter.equal("edge_id", edgeId)), 1, 0, null);
        RecordSet property = (RecordSet) point.get("thing_property");
        return property.any() ? property.getId() : null;
    }
}
