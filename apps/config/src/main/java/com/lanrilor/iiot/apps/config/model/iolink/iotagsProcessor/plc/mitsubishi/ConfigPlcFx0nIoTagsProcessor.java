/*
 * Prepares one device type's tag records for output and for spreadsheet exchange. getJson nests
 * the flat Address* values from the inherited JSON map under a single Address key.
 * getExportProperty gives the ordered field list for export. getModelFields renames the
 * model-specific register and read/write keys to the shared names in that list. The two Excel
 * header methods only pass their header through to recordSet.callSuper and return its String
 * result. No state is shared between calls.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.plc.mitsubishi;

import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_plc_fx0n_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置plc mitsubishi FX0N处理器测点模型")
public class ConfigPlcFx0nIoTagsProcessor extends Model {

    /**
     * Example: AddressRegNo 100 and AddressLength 2 become Address.RegNo 100 and Address.Length 2
     * and are removed from the top level. When the inherited map lacks a key, Address holds null
     * for it.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> value, Map<String, Object> extra) {
        Map<String, Object> json = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getJson", value, extra);

        // Move the flat address fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        address.put("Register", json.remove("AddressRegister"));
        address.put("RegNo", json.remove("AddressRegNo"));
        address.put("BitNo", json.remove("AddressBitNo"));
        address.put("Length", json.remove("AddressLength"));
        // The cast accepts only a String or null. Any other value type throws ClassCastException
        // before the Address map is stored.
        String dataType = (String) json.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // This is a get, not a remove, so ReadWriteMode appears both at the top level and as
        // Address.RwMode.
        address.put("RwMode", json.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(json.remove("AddressCycle")));
        json.put("Address", address);

        return json;
    }

    /**
     * Returns a fresh list of 26 field names whose order sets the export column order. The names
     * are the flat ones, before getJson nests them.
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
        aliaslist.add("AddressCycle");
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
     * Casts the result to String, so a non-String result from callSuper throws ClassCastException.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String excelHead) {
        return (String) recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getExcelHeadDisplayName", excelHead);
    }

    public String getExcelHeadValue(RecordSet recordSet, String excelHead) {
        return (String) recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getExcelHeadValue", excelHead);
    }

    /**
     * The source key is removed before the shared key is put, so only AddressRegister and
     * ReadWriteMode remain.
     */
    public Map<String, Object> getModelFields(RecordSet recordSet) {
        Map<String, Object> fields = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx0nIoTagsProcessor.class, "getModelFields");
        fields.put("AddressRegister", fields.remove("PlcFx0nAddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
