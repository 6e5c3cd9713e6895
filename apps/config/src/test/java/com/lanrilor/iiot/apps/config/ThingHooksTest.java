package com.lanrilor.iiot.apps.config;

import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 8: the thing entity and property hooks, and the config log. */
class ThingHooksTest {

    @Test
    void entityUpdateSavesItsEdgeConfigTagsAndVariablesAndDeviceNamesAreUniquePerGateway() throws Exception {
        String modelId = ThingEngine.deviceModelWithTag(ThingEngine.unique("cfg_h_"));
        String gw = Fixture.gateway("1", modelId);
        String dev = Fixture.device(gw, modelId);
        // A second device under the same gateway, used to check that device names are unique per
        // gateway.
        String other = Fixture.device(gw, modelId);
        // Both devices are loaded into memory before their update hooks run.
        ConfigEngine.model("iiot_thing_entity").call("initTagValuesByFilter", "1", Fixture.list(dev, other));
        RecordSet entities = ConfigEngine.model("iiot_thing_entity");

        Map<String, Object> values = new HashMap<>();
        values.put("edgeConfig", Fixture.modbusConfig(dev));
        values.put("io_tags", Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "Temp1", "AddressRegNo", "40001", "AddressDataType", "12"))));
        // The entity update hook writes the edgeConfig to the IOLink device model and io_tags to
        // the base tag model.
        entities.browse(dev).call("update", values);
        assertEquals("ModbusEthernet", ((Map<String, Object>) ConfigEngine.model("iiot_config_iolink_device").call("searchByEntityId", dev)).get("DeviceType"));
        // Exactly one tag row per entity and model tag.
        assertEquals(1L, ConfigEngine.model("iiot_config_base_iotags").count(Filter.equal("EntityId", dev).and(Filter.equal("CustomPropertyId", "temp"))));

        Map<String, Object> gatewayValues = new HashMap<>();
        gatewayValues.put("variables", Fixture.list(new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "GwTemp", "AddressDataType", "3",
                "MinValue", "0", "MaxValue", "100", "Digits", 1))));
        // rddcs carries the redundancy settings, which the hook writes to iiot_smdc_rddc.
        gatewayValues.put("rddcs", new HashMap<>(Map.of("Enabled", true, "RemoteIp", "127.0.0.2")));
        entities.browse(gw).call("update", gatewayValues);
        assertEquals(1L, ConfigEngine.model("iiot_config_tag_variable").count(Filter.equal("EntityId", gw)));
        assertEquals("127.0.0.2", ((Map<String, Object>) ConfigEngine.model("iiot_smdc_rddc").call("getConfig", gw)).get("RemoteIp"));

        // the same device name on another entity of the gateway is refused
        Map<String, Object> same = new HashMap<>(Map.of("edgeConfig", Fixture.modbusConfig(other)));
        RuntimeException e = assertThrows(RuntimeException.class, () -> entities.browse(other).call("update", same));
        // The refused name is the one the first device's modbus config already holds.
        assertTrue(e.getMessage().contains("ModbusEthernet1"), e.getMessage());

        // deleting the model's tag deletes the tags and variables made from it
        String tagId = ConfigEngine.model("iiot_thing_property").find(Filter.equal("model_id", modelId).and(Filter.equal("custom_property_id", "temp")), 1, 0, null).getId();
        ConfigEngine.model("iiot_thing_property").browse(tagId).call("delete");
        assertEquals(0L, ConfigEngine.model("iiot_config_base_iotags").count(Filter.equal("EntityId", dev)));
        assertEquals(0L, ConfigEngine.model("iiot_config_tag_variable").count(Filter.equal("EntityId", gw)));
    }

    @Test
    void theLogIsListedPerEntityWithItsName() {
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw);
        RecordSet log = ConfigEngine.model("iiot_config_log");
        log.create(new HashMap<>(Map.of("belong_smdc", gw, "entity_id", dev, "operation", "获取地址位", "result", "成功")));
        log.create(new HashMap<>(Map.of("belong_smdc", gw, "entity_id", dev, "operation", "下发应答", "result", "失败")));
        Filter ofGateway = Filter.equal("belong_smdc", gw);
        List<Map<String, Object>> rows = log.call("searchByEntityId", ofGateway, List.of("*"), 10, 0, null);
        assertEquals(2, rows.size());
        // entity_name is filled in per row. For a Fixture device it equals the id returned.
        assertEquals(dev, rows.get(0).get("entity_name"));
        // Counts with the same filter as the search, so it matches the two rows listed.
        assertEquals(2L, (long) log.call("countByEntityId", ofGateway));
    }
}
