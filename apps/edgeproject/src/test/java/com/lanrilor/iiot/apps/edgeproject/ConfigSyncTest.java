package com.lanrilor.iiot.apps.edgeproject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONPath;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 4 (fixEdgeConfig) and the config app's paths through edgeproject: config's fixEdgeProject
 * imports the gateway's config as its project (importEngin), config's group tree reads it, and
 * edgeproject's fixEdgeConfig gives the project back to config (syncByEdgeProject).
 */
class ConfigSyncTest {

    @Test
    void theConfigBecomesTheProjectAndGoesBack() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("ep_m_"));
        String gw = Fixture.gateway("1");
        // the gateway's own properties (of the model) carry its variables
        ThingEngine.sql("UPDATE iiot_thing_entity SET model_id = ? WHERE id = ?", modelId, gw);
        EdgeEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(gw));
        String dev = Fixture.configuredDevice(gw, modelId);

        // Importing the config must make exactly one project for the gateway, as the size check
        // below shows.
        assertEquals(true, EdgeEngine.model("iiot_config_file_processor").call("fixEdgeProject", gw));
        List<Map<String, Object>> sync = EdgeEngine.model("iiot_edgesync").search(Filter.equal("belong_smdc", gw), List.of("*"), 10, 0, null);
        assertEquals(1, sync.size(), "project of " + gw);
        String edgeId = (String) sync.get(0).get("id");
        List<Map<String, Object>> points = EdgeEngine.model("iiot_edgesync_iotag_detail").search(Filter.equal("edge_id", edgeId), List.of("*"), 10, 0, null);
        assertTrue(points.stream().anyMatch(p -> ((String) p.get("iotag_name")).endsWith(".Temp1")), points.toString());
        List<Map<String, Object>> tags = EdgeEngine.model("iiot_edgesync_engintag").search(Filter.equal("edge_id", edgeId), List.of("*"), 100, 0, null);
        assertTrue(tags.stream().anyMatch(t -> ((String) t.get("tag_name")).endsWith(".Flow1")), tags.toString());

        // the project back into config (before config's group tree is opened): the device's config, IO tag and tag variable, changed in config since, are repaired from it
        EdgeEngine.model("iiot_config_iolink_device").call("saveConfig", Fixture.list(Fixture.map("EntityId", dev, "DeviceType", "ModbusEthernet", "Name", "ModbusEthernet1",
                "ChannelType", "netChannel", "ProtocolConfig", Fixture.map("DeviceNo", 9, "ProtocolFormat", "3"), "Channel", Fixture.map("RemoteIp", "127.0.0.9", "RemotePort", 503))));
        EdgeEngine.model("iiot_config_base_iotags").call("batchSave", Fixture.list(Fixture.map("CustomPropertyId", "temp", "Name", "Temp1", "AddressRegister", "4",
                "AddressRegNo", "40009", "AddressDataType", "12", "DeviceType", "ModbusEthernet", "EntityId", dev)));
        EdgeEngine.model("iiot_config_tag_variable").call("save", gw, Fixture.list(Fixture.map("CustomPropertyId", "temp", "Name", "Flow1",
                "AddressDataType", "3", "MinValue", "0", "MaxValue", "50", "Digits", 2)));
        assertEquals(true, EdgeEngine.model("iiot_edgesync").call("fixEdgeConfig", gw));
        Map<String, Object> device = EdgeEngine.model("iiot_config_iolink_device").call("searchByEntityId", dev);
        // ProtocolConfig is read through String.valueOf and parsed, so either a JSON string or an
        // object passes.
        assertEquals(3, JSON.parseObject(String.valueOf(device.get("ProtocolConfig"))).get("DeviceNo"), String.valueOf(device));
        assertEquals("ModbusEthernet", device.get("DeviceType"), String.valueOf(device));
        // and its channel's address: the gateway's config has the project's again
        Map<String, Object> config = EdgeEngine.model("iiot_config_file_processor").call("getAllJson", gw, null);
        assertEquals("127.0.0.1:502", JSONPath.eval(config, "$.iolink.Devices[0].Channels[0].RemoteConfig.Ip") + ":"
                + JSONPath.eval(config, "$.iolink.Devices[0].Channels[0].RemoteConfig.Port"), String.valueOf(device));
        assertEquals("40001", EdgeEngine.model("iiot_config_base_iotags").find(Filter.equal("EntityId", dev).and(Filter.equal("CustomPropertyId", "temp")), 1, 0, null).get("AddressRegNo"));
        // MaxValue is parsed as a double so that a stored "100" and 100.0 both compare equal.
        assertEquals(100.0, Double.parseDouble(String.valueOf(EdgeEngine.model("iiot_config_tag_variable").find(Filter.equal("EntityId", gw).and(Filter.equal("CustomPropertyId", "temp")), 1, 0, null).get("MaxValue"))));

        // config's group tree of the gateway is the project's
        Map<String, List<Map<String, String>>> tree = EdgeEngine.model("iiot_config_group").call("getGroupTree", gw, null, true);
        List<String> names = tree.get("IO").stream().map(m -> m.get("full_name")).collect(Collectors.toList());
        // full_name may be null, so it is checked before endsWith.
        assertTrue(names.stream().anyMatch(n -> n != null && n.endsWith("ModbusEthernet1")), tree.toString());
        // the imported tags carry their TagInfo fields
        Map<String, Object> flow = EdgeEngine.model("iiot_edgesync_engintag").search(Filter.equal("edge_id", edgeId).and(Filter.like("tag_name", "Flow1")),
                List.of("Name", "ClassType"), 1, 0, null).get(0);
        assertEquals("Flow1", flow.get("Name"), String.valueOf(flow));
    }
}
