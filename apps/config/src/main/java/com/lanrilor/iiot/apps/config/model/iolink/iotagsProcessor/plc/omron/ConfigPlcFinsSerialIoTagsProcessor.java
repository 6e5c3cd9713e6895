/*
 * Turns a stored tag record for this processor type into a JSON-ready map, and gives its export
 * columns and model fields. getJson starts from the map that rs.callSuper returns and folds the
 * flat Address-prefixed keys into one nested Address map. getModelFields renames
 * PlcFinsSerialAddressRegister to AddressRegister, the same key that getExportProperty lists and
 * getJson removes, so the three methods share one set of key names.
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

@SDK.Model(name = "iiot_config_plc_fins_serial_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc omron FinsSerial处理器测点模型")
public class ConfigPlcFinsSerialIoTagsProcessor extends Model {

    /**
     * Changes and returns the map from callSuper. A missing key becomes a null entry in Address,
     * because Map.remove returns null for an absent key. For example, AddressRegister "D" and
     * AddressRegNo 100 end up as Address.Register "D" and Address.RegNo 100, and both are removed
     * from the top level.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> device) {
        // data is reassigned here, so every later step works on the map that callSuper returned.
        data = (Map<String, Object>) rs.callSuper(ConfigPlcFinsSerialIoTagsProcessor.class, "getJson", data, device);
        Map<String, Object> address = new HashMap<>();
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));
        // The cast needs AddressDataType to be a String or absent; any other type throws
        // ClassCastException.
        String AddressDataType = (String) data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(AddressDataType));
        // ReadWriteMode is read with get, not remove, so it stays at the top level and also
        // appears as Address.RwMode.
        address.put("RwMode", data.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));
        data.put("Address", address);
        return data;
    }

    /**
     * Builds a new list on each call, so a caller may change it without affecting later calls. It
     * names the flat Address-prefixed keys that exist before getJson nests them.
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
        Map<String, Object> fields = (Map<String, Object>) rs.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        // AddressRegister is always written and holds null when PlcFinsSerialAddressRegister was
        // absent; removing the old key leaves only the new name.
        fields.put("AddressRegister",  fields.remove("PlcFinsSerialAddressRegister"));
        return fields;
    }
}
