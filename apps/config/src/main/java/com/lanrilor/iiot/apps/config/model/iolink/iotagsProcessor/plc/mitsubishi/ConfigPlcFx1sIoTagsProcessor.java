/*
 * Converts this device type's tag records for output and for spreadsheet headers. getJson rebuilds
 * the inherited JSON map so that the register, number, bit, length, data type, read/write mode and
 * cycle sit in one nested Address map. getExportProperty fixes the ordered export fields.
 * getModelFields maps the model-specific keys onto the shared AddressRegister and ReadWriteMode
 * names used by that list. The Excel header methods pass their argument through
 * recordSet.callSuper unchanged, and nothing is kept between calls.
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

@SDK.Model(name = "iiot_config_plc_fx1s_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置PLC Mitsubishi FX1S处理器测点模型")
public class ConfigPlcFx1sIoTagsProcessor extends Model {

    /**
     * Example: AddressRegNo 8 and AddressLength 1 end as Address.RegNo 8 and Address.Length 1 and
     * are dropped from the top level. A key absent from the inherited map leaves null in Address.
     */
    public Map<String, Object> getJson(RecordSet recordSet, Map<String, Object> value, Map<String, Object> extra) {
        Map<String, Object> json = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx1sIoTagsProcessor.class, "getJson", value, extra);

        // Move the flat address fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        address.put("Register", json.remove("AddressRegister"));
        address.put("RegNo", json.remove("AddressRegNo"));
        address.put("BitNo", json.remove("AddressBitNo"));
        address.put("Length", json.remove("AddressLength"));
        // Expects a String or null. Another type throws ClassCastException here, before Address is
        // stored.
        String dataType = (String) json.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(dataType));
        // Read with get, so ReadWriteMode stays at the top level and is duplicated as
        // Address.RwMode.
        address.put("RwMode", json.get("ReadWriteMode"));
        address.put("Cycle", NumberUtils.parseInteger(json.remove("AddressCycle")));
        json.put("Address", address);

        return json;
    }

    /**
     * A fresh list of 26 names each time, giving the export column order. They are the flat record
     * names, not the nested Address keys.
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
     * Returns callSuper's answer cast to String, and throws ClassCastException if that answer is
     * another type.
     */
    public String getExcelHeadDisplayName(RecordSet recordSet, String excelHead) {
        return (String) recordSet.callSuper(ConfigPlcFx1sIoTagsProcessor.class, "getExcelHeadDisplayName", excelHead);
    }

    public String getExcelHeadValue(RecordSet recordSet, String excelHead) {
        return (String) recordSet.callSuper(ConfigPlcFx1sIoTagsProcessor.class, "getExcelHeadValue", excelHead);
    }

    /**
     * Takes the PlcFx0nAddressRegister key as written and stores its value under AddressRegister.
     * Because the source key is removed, only the shared name remains.
     */
    public Map<String, Object> getModelFields(RecordSet recordSet) {
        Map<String, Object> fields = (Map<String, Object>) recordSet.callSuper(ConfigPlcFx1sIoTagsProcessor.class, "getModelFields");
        fields.put("AddressRegister", fields.remove("PlcFx0nAddressRegister"));
        fields.put("ReadWriteMode", fields.remove("PlcReadWriteMode"));
        return fields;
    }
}
