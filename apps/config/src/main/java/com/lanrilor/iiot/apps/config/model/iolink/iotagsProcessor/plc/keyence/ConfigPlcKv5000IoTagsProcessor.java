/*
 * Turns a tag record into its output shapes for one register-addressed device type. getJson folds
 * the flat Address* entries of the map returned by recordSet.callSuper into one nested Address
 * map. getExportProperty fixes which fields are exported and in what order. getModelFields renames
 * a device-specific register key and the read/write key to the shared names that the export list
 * uses. No state is kept between calls, so the methods can run in any order.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.keyence;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi.ConfigPlcFx0nIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_kv5000_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc keyence Kv5000处理器测点模型")
public class ConfigPlcKv5000IoTagsProcessor extends Model {

    /**
     * Example: AddressRegister "DM", AddressRegNo 100 and AddressBitNo 0 become Address.Register
     * "DM", Address.RegNo 100 and Address.BitNo 0, and those keys leave the top level. A key the
     * inherited map lacks gives a null entry, because Map.remove then returns null.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> value, Map<String, Object> extra) {
        Map<String, Object> json = (Map<String, Object>) recordSet.callSuper(ConfigPlcKv5000IoTagsProcessor.class, "getJson", value, extra);

        // Move the flat address fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        address.put("Register", json.remove("AddressRegister"));
        address.put("RegNo", json.remove("AddressRegNo"));
        address.put("BitNo", json.remove("AddressBitNo"));
        address.put("Length", json.remove("AddressLength"));
        // AddressDataType must be a String or null here, or the cast throws ClassCastException.
        String dataType = (String) json.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read with get, not removed, so it stays at the top level and is also
        // copied as Address.RwMode.
        address.put("RwMode", json.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(json.remove("AddressCycle")));
        json.put("Address", address);

        return json;
    }

    /**
     * Returns a new list on each call, and its order is the export order. It uses the flat record
     * names, including AddressUnit, and has no AddressCycle entry.
     */
    public List<String> getExportProperty(RecordSet recordSet) {
        List<String> aliaslist = new ArrayList<>();
        aliaslist.add("PropertyName");
        aliaslist.add("CustomPropertyId");
        aliaslist.add("Name");
        aliaslist.add("AddressDataType");
        aliaslist.add("AddressRegister");
        aliaslist.add("AddressRegNo");
        aliaslist.add("AddressBitNo");
        aliaslist.add("AddressLength");
        aliaslist.add("ReadWriteMode");
        aliaslist.add("AddressUnit");
        aliaslist.add("IsSaveInitValue");
        aliaslist.add("HistoryStore");
        aliaslist.add("Digits");
        aliaslist.add("MinValue");
        aliaslist.add("MaxValue");
        aliaslist.add("ReportModeDeadband");
        aliaslist.add("LinkTagFullName");
        aliaslist.add("ExtendedDomain");
        aliaslist.add("ConverterMode");
        aliaslist.add("ConvertType");
        aliaslist.add("MinEngineerValue");
        aliaslist.add("MaxEngineerValue");
        aliaslist.add("EngineerToIOTagExpression");
        aliaslist.add("IOTagToEngineerExpression");
        aliaslist.add("ValueTable");
        aliaslist.add("Description");
        return aliaslist;
    }

    /**
     * The register key is mapped to AddressRegister and PlcReadWriteMode to ReadWriteMode, which
     * are the names getExportProperty lists.
     */
    public Map<String, Object> getModelFields(RecordSet recordSet) {
        Map<String, Object> fields = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        fields.put("AddressRegister", fields.remove("PlcKv5000AddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
