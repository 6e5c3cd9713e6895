/*
 * Exercises the iiot_config_base_iotags model through ConfigEngine. A device built with Fixture
 * gets properties, and the tag search offers each property as an unsaved tag. save or batchSave
 * then turns chosen properties into stored tag rows. Every check selects rows with tagsOf, so the
 * DeviceType and EntityId that save writes must match it. A separate processor model turns a tag
 * map into JSON, and batchSave also checks the cron field.
 */
package com.lanrilor.iiot.apps.config;

import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 3: IO tags of a device (iiot_config_base_iotags): search, count, save, batchSave. */
class IoTagsTest {

    /**
     * Selects the tags of one device. DeviceType is fixed at ModbusEthernet, so these tests do not
     * count tags saved under any other type.
     */
    static Filter tagsOf(String entityId) {
        return Filter.equal("DeviceType", "ModbusEthernet").and(Filter.equal("EntityId", entityId));
    }

    @Test
    void tagsFollowTheDevicePropertiesAndKeepWhatWasSaved() {
        String gw = Fixture.gateway("1");
        String dev = Fixture.device(gw);
        Fixture.property(dev, "temp", "温度", "Double");
        Fixture.property(dev, "speed", "转速", "Integer");
        RecordSet tags = ConfigEngine.model("iiot_config_base_iotags");

        // before anything is saved each property is offered as a tag with its defaults
        List<Map<String, Object>> offered = tags.call("searchTagsList", tagsOf(dev), List.of("*"), 10, 0, null);
        // There are two properties and no stored rows, yet the search returns two rows, so offered
        // tags come from the device's properties and not from the tag table.
        assertEquals(2, offered.size(), offered.toString());
        // countTags takes the same filter, field list and paging as searchTagsList and must report
        // the same two offered tags.
        assertEquals(2, (int) tags.call("countTags", tagsOf(dev), List.of("*"), 10, 0, null));

        Map<String, Object> values = new HashMap<>();
        values.put("EntityId", dev);
        values.put("DeviceType", "ModbusEthernet");
        // The save payload carries the device's Modbus configuration beside the tag list, and
        // Fixture builds it for the same device id.
        values.put("edgeConfig", Fixture.modbusConfig(dev));
        Map<String, Object> temp = new HashMap<>(Map.of("CustomPropertyId", "temp", "Name", "Temp1", "AddressRegister", "4", "AddressRegNo", "40001", "AddressDataType", "12"));
        // Only the temp property is saved, so speed stays offered but unsaved.
        values.put("io_tags", Fixture.list(temp));
        assertTrue((Boolean) tags.call("save", values));

        // count reads stored rows only, so it gives one after one tag is saved, although
        // searchTagsList offered two.
        assertEquals(1L, tags.count(tagsOf(dev)));
        // Saving tags also records the device type on the iolink device model, which is read back
        // through searchByEntityId.
        assertEquals("ModbusEthernet", ((Map<String, Object>) ConfigEngine.model("iiot_config_iolink_device").call("searchByEntityId", dev)).get("DeviceType"));
        // A Name filter added to tagsOf narrows the search to the saved tag, whose register number
        // comes back as it was saved.
        List<Map<String, Object>> page = tags.call("searchTagsList", tagsOf(dev).and(Filter.like("Name", "Temp")), List.of("*"), 10, 0, null);
        assertEquals(1, page.size(), page.toString());
        assertEquals("40001", page.get(0).get("AddressRegNo"));

        // a batch save of the same tag updates it
        temp.put("AddressRegNo", "40003");
        // batchSave gets no separate device header as save does, so each tag map must carry
        // DeviceType and EntityId itself.
        temp.put("DeviceType", "ModbusEthernet");
        temp.put("EntityId", dev);
        tags.call("batchSave", Fixture.list(temp));
        // There is still one row: the same tag saved again is updated in place and not duplicated,
        // and its register number is now 40003.
        assertEquals(1L, tags.count(tagsOf(dev)));
        assertEquals("40003", tags.find(tagsOf(dev), 1, 0, null).get("AddressRegNo"));
    }

    @Test
    void aValueTableReachesTheTagJson() {
        Map<String, Object> valueTable = new HashMap<>(Map.of("0", "停止", "1", "运行"));
        Map<String, Object> tag = new HashMap<>(Map.of("Name", "Run", "AddressDataType", "10", "ReadWriteMode", "1", "ValueTable", valueTable));
        // getJson must pass the tag's ValueTable map into the JSON unchanged. The second argument
        // here is an empty map.
        Map<String, Object> json = ConfigEngine.model("iiot_config_base_iotags_processor").call("getJson", tag, new HashMap<>());
        assertEquals(valueTable, json.get("ValueTable"));
    }

    @Test
    void aBadCronIsRefused() {
        Map<String, Object> tag = new HashMap<>(Map.of("DeviceType", "ModbusEthernet", "EntityId", "x", "Name", "t", "cron", "not a cron"));
        // batchSave must refuse an invalid cron expression with a RuntimeException whose message
        // mentions cron.
        RuntimeException e = org.junit.jupiter.api.Assertions.assertThrows(RuntimeException.class,
                () -> ConfigEngine.model("iiot_config_base_iotags").call("batchSave", Fixture.list(tag)));
        assertTrue(e.getMessage().contains("cron"), e.getMessage());
    }
}
