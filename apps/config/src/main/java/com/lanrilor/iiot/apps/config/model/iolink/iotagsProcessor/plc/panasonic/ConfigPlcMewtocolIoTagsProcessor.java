/*
 * Builds the JSON-ready form of a tag record for this processor type, and supplies its export
 * columns and model fields. getJson takes the map from rs.callSuper and gathers the flat
 * Address-prefixed entries into a nested Address map. getModelFields renames two fields,
 * PlcMewtocolAddressRegister and PlcReadWriteMode, to AddressRegister and ReadWriteMode, the names
 * that getExportProperty lists and getJson reads.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.panasonic;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi.ConfigPlcFx0nIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_mewtocol_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc panasonic mewtocol处理器测点模型")
public class ConfigPlcMewtocolIoTagsProcessor extends Model {

    /**
     * The map from callSuper is changed in place and returned. An absent key gives a null value in
     * Address, since Map.remove returns null. For example, AddressRegNo 20 and AddressCycle pass
     * into Address.RegNo 20 and Address.Cycle, and both leave the top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> device) {
        data = (Map<String, Object>) rs.callSuper( ConfigPlcMewtocolIoTagsProcessor.class,"getJson", data, device);
        Map<String, Object> address = new HashMap<>();
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));
        // The cast accepts only a String or null; a value of any other type throws
        // ClassCastException.
        String AddressDataType = (String) data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(AddressDataType));
        // get leaves ReadWriteMode in place, so the output has it both at the top level and as
        // Address.RwMode.
        address.put("RwMode", data.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));
        data.put("Address", address);
        return data;
    }

    /**
     * Each call returns a new list of the flat keys, named as they are before getJson nests them.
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
        // Each rename always writes the new key, with null if the old one was missing, and removes
        // the old key.
        fields.put("AddressRegister",  fields.remove("PlcMewtocolAddressRegister"));
        // Gives ReadWriteMode its plain name, the key that getJson copies into Address.RwMode and
        // that getExportProperty lists.
        fields.put("ReadWriteMode",  fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
