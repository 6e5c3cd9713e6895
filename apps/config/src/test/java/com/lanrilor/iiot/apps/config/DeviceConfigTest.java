package com.lanrilor.iiot.apps.config;

import com.alibaba.fastjson.JSON;
import com.lanrilor.snest.engine.data.RecordSet;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: device communication config on a thing entity (iiot_config_iolink_device with its family mixins). */
class DeviceConfigTest {

    @Test
    void savedConfigIsFoundByEntityAndBecomesTheDeviceJson() {
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw);
        Fixture.saveModbus(dev);
        RecordSet devices = ConfigEngine.model("iiot_config_iolink_device");
        Map<String, Object> saved = devices.call("searchByEntityId", dev);
        assertEquals("ModbusEthernet", saved.get("DeviceType"), String.valueOf(saved));

        // a second save of the same entity updates its row
        Map<String, Object> again = Fixture.modbusConfig(dev);
        ((Map<String, Object>) again.get("ProtocolConfig")).put("DeviceNo", 7);
        devices.call("saveConfig", Fixture.list(again));
        assertEquals(1L, ((Number) devices.count(com.lanrilor.snest.engine.rule.Filter.equal("EntityId", dev))).longValue());

        List<Map<String, Object>> json = devices.call("getJsonByEntityIds", Fixture.list(dev));
        String text = JSON.toJSONString(json);
        assertTrue(text.contains("SIE.SCADA.IO.Modbus.ModbusDevice"), text);
        assertTrue(text.contains("\"DeviceNo\":7"), text);
        assertTrue(text.contains("NetChannel"), text);
    }

    @Test
    void aConfigCopiedFromAnotherEntityIsCreatedForItsOwnEntity() {
        String gw = Fixture.gateway("1");
        String devA = Fixture.device(gw);
        String devB = Fixture.device(gw);
        Fixture.saveModbus(devA);
        RecordSet devices = ConfigEngine.model("iiot_config_iolink_device");
        // the first entity's config, id included, saved for the second
        Map<String, Object> copy = Fixture.modbusConfig(devB);
        copy.put("id", ((Map<String, Object>) devices.call("searchByEntityId", devA)).get("id"));
        devices.call("saveConfig", Fixture.list(copy));
        assertEquals(1L, ((Number) devices.count(com.lanrilor.snest.engine.rule.Filter.equal("EntityId", devA))).longValue());
        assertEquals(1L, ((Number) devices.count(com.lanrilor.snest.engine.rule.Filter.equal("EntityId", devB))).longValue());
    }

    @Test
    void deviceTypesOfEachFamilyResolveAndAnUnknownOneIsRefused() {
        RecordSet devices = ConfigEngine.model("iiot_config_iolink_device");
        // base, PLC, SMT, instrument, car and environment mixins
        assertEquals("检查正常", devices.call("checkDeviceConfig", Fixture.list("ModbusEthernet", "S71200", "HJ212_2017", "PW3332", "Maha")));
        assertEquals("iiot_config_environment_hj212_2017_protocol", devices.call("getProtocolModel", "HJ212_2017"));
        assertEquals("iiot_config_instrument_pw3337_protocol", devices.call("getProtocolModel", "PW3337"));
        RuntimeException e = assertThrows(RuntimeException.class, () -> devices.call("checkDeviceConfig", Fixture.list("NoSuchDevice")));
        assertTrue(e.getMessage().contains("NoSuchDevice"), e.getMessage());
    }
}
