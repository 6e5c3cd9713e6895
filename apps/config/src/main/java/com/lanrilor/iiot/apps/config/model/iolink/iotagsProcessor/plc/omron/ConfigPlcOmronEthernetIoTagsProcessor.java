/*
 * Maps a tag record for this processor type into a nested map ready for JSON output, and defines
 * its export columns and model fields. getJson takes the result of rs.callSuper and moves each
 * flat Address-prefixed entry into an Address sub-map, converting the data type and cycle with
 * NumberUtils.parseInteger. getModelFields renames PlcOmronEthernetAddressRegister to
 * AddressRegister, the name used by both getExportProperty and getJson.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.omron;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi.ConfigPlcFx0nIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_omron_ethernet_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc omron omronEthernet处理器测点模型")
public class ConfigPlcOmronEthernetIoTagsProcessor extends Model {

    /**
     * Returns the callSuper map after changing it in place. An entry missing from that map still
     * appears in Address with a null value, because Map.remove returns null. For example,
     * AddressRegister "W" moves to Address.Register "W" and no longer appears at the top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> device) {
        data = (Map<String, Object>) rs.callSuper( ConfigPlcOmronEthernetIoTagsProcessor.class,"getJson", data, device);
        Map<String, Object> address = new HashMap<>();
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));
        // The value must be a String or absent here; anything else fails the cast with
        // ClassCastException.
        String AddressDataType = (String) data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(AddressDataType));
        // Copied rather than removed, so ReadWriteMode remains a top-level key beside
        // Address.RwMode.
        address.put("RwMode", data.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));
        data.put("Address", address);
        return data;
    }

    /**
     * Returns a new list on every call. It names the flat keys as stored, before getJson nests
     * them.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> property = new ArrayList<>();
        property.add("PropertyName");
        property.add("CustomPropertyId");
        property.add("Name");
        property.add("AddressDataType");
        property.add("AddressRegister");
        property.add("AddressRegNo");
        property.add("AddressBitNo");
        property.add("AddressLength");
        property.add("ReadWriteMode");
        property.add("AddressCycle");
        property.add("IsSaveInitValue");
        property.add("HistoryStore");
        property.add("Digits");
        property.add("MinValue");
        property.add("MaxValue");
        property.add("ReportModeDeadband");
        property.add("LinkTagFullName");
        property.add("ExtendedDomain");
        property.add("ConverterMode");
        property.add("ConvertType");
        property.add("MinEngineerValue");
        property.add("MaxEngineerValue");
        property.add("EngineerToIOTagExpression");
        property.add("IOTagToEngineerExpression");
        property.add("ValueTable");
        property.add("Description");
        return property;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fields = (Map<String, Object>) rs.callSuper( ConfigPlcFx0nIoTagsProcessor.class,"getModelFields");
        // Always puts AddressRegister, with null if PlcOmronEthernetAddressRegister was absent,
        // and removes the old name.
        fields.put("AddressRegister",  fields.remove("PlcOmronEthernetAddressRegister"));
        return fields;
    }
}
