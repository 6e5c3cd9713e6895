/*
 * Shapes the tag records for the model registered as
 * iiot_config_plc_memobus_extension_iotags_processor. getJson takes the flat map built by the
 * parent model and folds the Address* entries into one nested Address map. getExportProperty lists
 * the flat property keys. getModelFields renames two inherited field entries to the generic keys
 * that the other two methods use.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.yaskawa;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi.ConfigPlcFx0nIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_memobus_extension_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置plc YASKAWA MemobusExtension处理器测点模型")
public class ConfigPlcMemobusExtensionIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent's map is changed in place and returned, so each key removed below no longer
        // appears at the top level.
        Map<String, Object> iotag = (Map) rs.callSuper(ConfigPlcMemobusExtensionIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> address = new HashMap<>();
        // Map.remove both moves and deletes the value; an absent key yields null, which HashMap
        // keeps as a null entry instead of skipping it.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        address.put("BitNo", iotag.remove("AddressBitNo"));
        address.put("Length", iotag.remove("AddressLength"));
        // The cast requires AddressDataType to be a String or null; any other type throws
        // ClassCastException before parsing.
        String wordType = (String)iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(wordType));
        // get rather than remove: ReadWriteMode stays at the top level and is also copied into
        // Address as RwMode.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(iotag.remove("AddressCycle")));
        // Example: {AddressRegister:R, AddressRegNo:N, AddressBitNo:B, ReadWriteMode:M, ...}
        // becomes {ReadWriteMode:M, Address:{Register:R, RegNo:N, BitNo:B, Length, DataType,
        // RwMode:M, Cycle}}.
        iotag.put("Address", address);
        return iotag;
    }

    /**
     * These are the flat key names, before getJson nests the Address* ones; ArrayList keeps the
     * insertion order shown.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> keys = new ArrayList<>();
        keys.add("PropertyName");
        keys.add("CustomPropertyId");
        keys.add("Name");
        keys.add("AddressDataType");
        keys.add("AddressRegister");
        keys.add("AddressRegNo");
        keys.add("AddressBitNo");
        keys.add("AddressLength");
        keys.add("ReadWriteMode");
        keys.add("AddressCycle");
        keys.add("IsSaveInitValue");
        keys.add("HistoryStore");
        keys.add("Digits");
        keys.add("MinValue");
        keys.add("MaxValue");
        keys.add("ReportModeDeadband");
        keys.add("LinkTagFullName");
        keys.add("ExtendedDomain");
        keys.add("ConverterMode");
        keys.add("ConvertType");
        keys.add("MinEngineerValue");
        keys.add("MaxEngineerValue");
        keys.add("EngineerToIOTagExpression");
        keys.add("IOTagToEngineerExpression");
        keys.add("ValueTable");
        keys.add("Description");
        return keys;
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        // The field map is fetched through callSuper keyed on ConfigPlcFx0nIoTagsProcessor, not on
        // this class.
        Map<String, Object> fields = (Map) rs.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        // Moves the prefixed entries to the generic names; if a source key is missing, the new key
        // is still added with a null value.
        fields.put("AddressRegister", fields.remove("PlcMemobusExtensionAddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
