package com.lanrilor.iiot.apps.config;

import com.lanrilor.iiot.apps.config.common.enums.ChannelEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.DeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.car.CarDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.environment.EnvironmentDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.injectionMolding.EuromapDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.instrument.InstrumentDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.plc.PlcDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.secs.SecsDeviceTypeEnums;
import com.lanrilor.iiot.apps.config.common.enums.iolink.smt.SmtDeviceTypeEnums;
import com.lanrilor.iiot.apps.thing.ThingEngine;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 2: protocol, tag-processor and channel catalogue, and the device-type tree. */
class CatalogueTest {

    static List<String> deviceTypes() throws Exception {
        List<String> types = new ArrayList<>();
        for (Class<?> c : List.of(DeviceTypeEnums.class, PlcDeviceTypeEnums.class, SmtDeviceTypeEnums.class, InstrumentDeviceTypeEnums.class,
                CarDeviceTypeEnums.class, EnvironmentDeviceTypeEnums.class, SecsDeviceTypeEnums.class, EuromapDeviceTypeEnums.class)) {
            for (Object e : c.getEnumConstants()) {
                types.add((String) c.getMethod("getName").invoke(e));
            }
        }
        return types;
    }

    @Test
    void everyDeviceTypeHasItsClassTypeProtocolProcessorAndGridAndItsProtocolGivesJson() throws Exception {
        RecordSet devices = ConfigEngine.model("iiot_config_iolink_device");
        List<String> failed = new ArrayList<>();
        for (String type : deviceTypes()) {
            if ("OPCDA".equals(type)) {
                // its protocol and tag-processor models are in no copy of the app
                continue;
            }
            try {
                devices.call("checkDeviceConfig", Fixture.list(type));
                RecordSet protocol = ConfigEngine.model(devices.call("getProtocolModel", type));
                Map<String, Object> defaults = new HashMap<>();
                protocol.getModel().getProperties().stream().filter(p -> p.getDefaultValue() != null).forEach(p -> defaults.put(p.getName(), p.getDefaultValue()));
                Map<String, Object> json = protocol.call("getJson", protocol.<Map<String, Object>>call("getBaseJson", defaults));
                assertNotNull(json.get("ClassType"), type);
            } catch (Throwable e) {
                failed.add(type + ": " + e);
            }
        }
        assertTrue(failed.isEmpty(), String.join("\n", failed));
    }

    @Test
    void protocolValuesAreTypedByTheirFields() {
        RecordSet protocol = ConfigEngine.model("iiot_config_modbus_ethernet_protocol");
        Map<String, Object> data = new HashMap<>(Map.of("DeviceNo", "5", "StringFormat", "3", "id", "x1"));
        Map<String, Object> json = protocol.call("getJson", protocol.<Map<String, Object>>call("getBaseJson", data));
        assertEquals(5, json.get("DeviceNo"));
        assertEquals(3, json.get("StringFormat"));
        assertTrue(!json.containsKey("id"), json.toString());
    }

    @Test
    void logFileProtocolsWithoutPathTypesGiveJson() {
        for (String modelName : List.of("iiot_config_eap_logfile_protocol", "iiot_config_smt_npm_log_protocol", "iiot_config_smt_nxt_log_protocol",
                "iiot_config_smt_tri_5dx_protocol", "iiot_config_smt_koh_young_spi_protocol", "iiot_config_smt_tri_spi_protocol",
                "iiot_config_smt_jutze_aoi_protocol", "iiot_config_smt_omron_aoi_protocol")) {
            RecordSet protocol = ConfigEngine.model(modelName);
            Map<String, Object> json = protocol.call("getJson", protocol.<Map<String, Object>>call("getBaseJson", new HashMap<>(Map.of("id", "x1"))));
            assertTrue(json.containsKey("DataFileConfig") && json.containsKey("HistoryFileConfig"), modelName + ": " + json);
        }
    }

    @Test
    void everyChannelTypeGivesItsJson() {
        RecordSet base = ConfigEngine.model("iiot_config_base_channel");
        for (ChannelEnums channel : ChannelEnums.values()) {
            String modelName = base.call("getChannelModel", channel.getType());
            Map<String, Object> json = ConfigEngine.model(modelName).call("getJson", new HashMap<>(Map.of("id", "c1", "EntityId", "e1")));
            assertEquals(channel.getClassType(), json.get("ClassType"), modelName);
            assertEquals(channel.getType(), ChannelEnums.getType(channel.getClassType()));
            assertTrue(json.containsKey("ChannelConfig") && !json.containsKey("EntityId"), json.toString());
        }
    }

    @Test
    void deviceTypesFormATree() {
        RecordSet types = ConfigEngine.model("iiot_config_device_type");
        String plc = ThingEngine.unique("plc");
        RecordSet parent = types.create(new HashMap<>(Map.of("name", "PLC", "device_type", plc)));
        types.create(new HashMap<>(Map.of("name", "S7-1200", "device_type", plc + "_S71200", "parent_id", parent.getId())));
        assertEquals(1, types.search(Filter.equal("parent_id", parent.getId()), List.of("device_type"), 10, 0, null).size());
    }
}
