/*
 * Converts a tag record for this processor type into a map ready for JSON output, and supplies its
 * export column names and model fields. getJson takes the map from rs.callSuper and moves the flat
 * Address-prefixed entries into a nested Address map. getModelFields renames
 * PlcFinsTcpAddressRegister to AddressRegister, which is the key that getExportProperty lists and
 * getJson consumes.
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

@SDK.Model(name = "iiot_config_plc_fins_tcp_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc omron FinsTcp处理器测点模型")
public class ConfigPlcFinsTcpIoTagsProcessor extends Model {

    /**
     * Works on the map returned by callSuper and returns that same map, changed in place. Absent
     * keys are not skipped: Map.remove returns null, so Address gets null values for them. For
     * example, AddressBitNo 3 and AddressLength 2 become Address.BitNo 3 and Address.Length 2.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> data, Map<String, Object> device) {
        data = (Map<String, Object>) rs.callSuper( ConfigPlcFinsTcpIoTagsProcessor.class,"getJson", data, device);
        Map<String, Object> address = new HashMap<>();
        address.put("Register", data.remove("AddressRegister"));
        address.put("RegNo", data.remove("AddressRegNo"));
        address.put("BitNo", data.remove("AddressBitNo"));
        address.put("Length", data.remove("AddressLength"));
        // Only a String or null can pass this cast; a value of any other type throws
        // ClassCastException.
        String AddressDataType = (String) data.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(AddressDataType));
        // get keeps ReadWriteMode at the top level, unlike the removed Address keys, so it is
        // present twice in the output.
        address.put("RwMode", data.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(data.remove("AddressCycle")));
        data.put("Address", address);
        return data;
    }

    /**
     * Returns a freshly built list each time. Its entries are the flat keys, such as AddressRegNo,
     * before getJson nests them.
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
        // AddressRegister is set even when PlcFinsTcpAddressRegister is missing, and then holds
        // null; the old key is dropped.
        fields.put("AddressRegister",  fields.remove("PlcFinsTcpAddressRegister"));
        return fields;
    }
}
