package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Job 8 (sync): the project files edgeproject parses (IOLink and TagInfo, with its name maps) are
 * taken into the config of the entities they name (iiot_config_file_processor.syncByEdgeProject).
 */
class EdgeProjectSyncTest {

    @Test
    void aParsedProjectBecomesTheDeviceConfigTagsAndVariables() throws Exception {
        // A unique model name keeps these model rows apart from other tests' rows.
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_s_"));
        // the project of one gateway ...
        String gwA = Fixture.gateway("1", modelId);
        ProjectPushTest.oneDeviceUnder(gwA, modelId);
        // gwA's project is only a source of files in the form edgeproject parses.
        Map<String, Object> project = ConfigEngine.model("iiot_config_file_processor").call("getAllJson", gwA, null);

        // ... imported for another
        String gwB = Fixture.gateway("1", modelId);
        String devB = Fixture.device(gwB, modelId);
        ConfigEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(devB));
        Map<String, Object> files = new HashMap<>();
        // The project files go in as JSON text. The name maps go in as HashMap copies, which are
        // mutable, unlike Map.of.
        files.put("iolink", JSON.toJSONString(project.get("iolink")));
        // Keys are device names as the iolink file carries them, and values are the entities they
        // are taken into.
        files.put("deviceName2EntityId", new HashMap<>(Map.of("IO.ModbusEthernet1", devB)));
        // Property Temp1 of devB is taken in as custom property temp, which is what the IO tag
        // lookup below filters on.
        files.put("entityId2PropertySetting", new HashMap<>(Map.of(devB, new HashMap<>(Map.of("Temp1", new HashMap<>(Map.of("CustomPropertyId", "temp")))))));
        files.put("taginfo", JSON.toJSONString(project.get("tagInfo")));
        // A tag's target is entity id and property joined by "_", here gwB + "_temp", so the
        // variable lands on gwB under temp.
        files.put("tagName2EntityAndProperty", new HashMap<>(Map.of("Flow1", gwB + "_temp")));
        assertEquals(true, ConfigEngine.model("iiot_config_file_processor").call("syncByEdgeProject", files));

        Map<String, Object> device = ConfigEngine.model("iiot_config_iolink_device").call("searchByEntityId", devB);
        assertEquals("ModbusEthernet", device.get("DeviceType"), String.valueOf(device));
        assertEquals("netChannel", device.get("ChannelType"));
        // The register number comes from gwA's project and is found on devB.
        assertEquals("40001", ConfigEngine.model("iiot_config_base_iotags").find(Filter.equal("EntityId", devB).and(Filter.equal("CustomPropertyId", "temp")), 1, 0, null).get("AddressRegNo"));
        assertEquals("3", ConfigEngine.model("iiot_config_tag_variable").find(Filter.equal("EntityId", gwB).and(Filter.equal("CustomPropertyId", "temp")), 1, 0, null).get("AddressDataType"));
    }
}
