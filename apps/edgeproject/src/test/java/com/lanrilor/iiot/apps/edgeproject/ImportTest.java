package com.lanrilor.iiot.apps.edgeproject;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: importEngin unzips a package from the file store and parses its IO devices / points and engineering tags. */
class ImportTest {

    @Test
    void aPackageBecomesDevicesPointsAndTags() throws Exception {
        String gw = Fixture.gateway("1");
        String key = Fixture.upload(Fixture.projectPackage("LineA"));
        RecordSet sync = EdgeEngine.model("iiot_edgesync").call("importEngin", key, gw);
        assertTrue(sync.any());
        String edgeId = sync.getId();

        List<Map<String, Object>> devices = EdgeEngine.model("iiot_edgesync_iotag").search(Filter.equal("edge_id", edgeId), List.of("*"), 10, 0, null);
        assertEquals(List.of("IO.PLC1"), devices.stream().map(d -> d.get("device_name")).collect(Collectors.toList()));
        List<Map<String, Object>> points = EdgeEngine.model("iiot_edgesync_iotag_detail").search(Filter.equal("edge_id", edgeId), List.of("*"), 10, 0, null);
        assertEquals(List.of("IO.PLC1.Run", "IO.PLC1.Temp"), points.stream().map(d -> (String) d.get("iotag_name")).sorted().collect(Collectors.toList()));
        List<Map<String, Object>> tags = EdgeEngine.model("iiot_edgesync_engintag").search(Filter.equal("edge_id", edgeId), List.of("*"), 10, 0, null);
        assertEquals(List.of("Tag.Line1.Flow", "Tag.Speed"), tags.stream().map(d -> (String) d.get("tag_name")).sorted().collect(Collectors.toList()), tags.toString());

        List<Map<String, Object>> logs = EdgeEngine.model("iiot_edgesync_log").search(Filter.equal("belong_smdc", gw), List.of("*"), 10, 0, null);
        assertEquals("上传工程", logs.get(0).get("operation"));
        assertEquals("上传工程【LineA】", logs.get(0).get("remark"));

        // a second import replaces the first project of the gateway
        String second = Fixture.imported(gw);
        assertEquals(1, EdgeEngine.model("iiot_edgesync").count(Filter.equal("belong_smdc", gw)));
        assertEquals(0, EdgeEngine.model("iiot_edgesync_iotag").count(Filter.equal("edge_id", edgeId)));
        assertTrue(!second.equals(edgeId));
    }

    @Test
    void aSearchOfTagsOrDevicesKeepsItsOr() throws Exception {
        String edgeId = Fixture.imported(Fixture.gateway("1"));
        // (name = A or name = B), next to a flag worked out per row that stays out of the table's query
        Filter speedOrFlow = Filter.AND(Filter.equal("edge_id", edgeId), Filter.equal("is_binding_entity", false),
                Filter.OR(Filter.equal("tag_name", "Tag.Speed"), Filter.equal("tag_name", "Tag.Line1.Flow")));
        List<Map<String, Object>> tags = EdgeEngine.model("iiot_edgesync_engintag").search(speedOrFlow, List.of("tag_name"), 10, 0, null);
        assertEquals(List.of("Tag.Line1.Flow", "Tag.Speed"), tags.stream().map(d -> (String) d.get("tag_name")).sorted().collect(Collectors.toList()));
        Filter plc1OrPlc9 = Filter.AND(Filter.equal("edge_id", edgeId), Filter.equal("is_binding_entity", false),
                Filter.OR(Filter.equal("device_name", "IO.PLC1"), Filter.equal("device_name", "IO.PLC9")));
        assertEquals(1, EdgeEngine.model("iiot_edgesync_iotag").count(plc1OrPlc9));
    }

    @Test
    void nestedTagGroupsGiveEachTagOnce() throws Exception {
        // group Line1 holds Pump, which holds Motor; group Line2 is written without a TagGroups list
        Map<String, Object> motor = Map.of("Name", "Motor", "Tags", List.of(Map.of("Name", "Amp", "ClassType", "Float")), "TagGroups", List.of());
        Map<String, Object> pump = Map.of("Name", "Pump", "Tags", List.of(Map.of("Name", "Rpm", "ClassType", "Int32")), "TagGroups", List.of(motor));
        List<Map<String, Object>> groups = List.of(Map.of("Name", "Line1", "Tags", List.of(), "TagGroups", List.of(pump)),
                Map.of("Name", "Line2", "Tags", List.of(Map.of("Name", "Level", "ClassType", "Float"))));
        String gw = Fixture.gateway("1");
        RecordSet sync = EdgeEngine.model("iiot_edgesync").call("importEngin", Fixture.upload(Fixture.projectPackage("LineN", List.of(), groups)), gw);
        List<Map<String, Object>> tags = EdgeEngine.model("iiot_edgesync_engintag").search(Filter.equal("edge_id", sync.getId()), List.of("tag_name"), 10, 0, null);
        assertEquals(List.of("Tag.Line1.Pump.Motor.Amp", "Tag.Line1.Pump.Rpm", "Tag.Line2.Level", "Tag.Speed"),
                tags.stream().map(d -> (String) d.get("tag_name")).sorted().collect(Collectors.toList()));
    }
}
