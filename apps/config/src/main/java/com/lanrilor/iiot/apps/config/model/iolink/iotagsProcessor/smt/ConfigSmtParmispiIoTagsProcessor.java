/*
 * Turns IO tag records for another processor kind into nested JSON maps and names two spreadsheet
 * columns, sending all other cases to the parent model from the annotation through rs.callSuper.
 * getJson starts from the parent's tag map and moves the three flat address fields into an Address
 * map. getExportProperty gives the flat export field names. The two header methods translate field
 * names to sheet labels and labels back to field names.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.smt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_smt_parmispi_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置smt parmispi处理器测点模型")
public class ConfigSmtParmispiIoTagsProcessor extends Model {


    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> iotag, Map<String, Object> params) {

        // The parent must build the map before the address keys can be taken out of it; that same
        // map is mutated and returned.
        iotag = (Map<String, Object>) rs.callSuper(ConfigSmtParmispiIoTagsProcessor.class, "getJson", iotag, params);

        // Move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // If a key is absent, remove yields null and Address gets a null entry. Example:
        // AddressRegister "D", AddressRegNo 100 and AddressDataType "3" give Address {Register
        // "D", RegNo 100, DataType parsed from "3"}.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        // Throws ClassCastException unless AddressDataType holds a String or nothing.
        String addressDataType = (String) iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(addressDataType));
        // Copied with get rather than removed, so ReadWriteMode appears both at the top level and
        // inside Address.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        iotag.put("Address", address);
        return iotag;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // A new list each call, holding the flat Address* names that getJson later nests.
        List<String> result = new ArrayList<>();
        result.add("PropertyName");
        result.add("CustomPropertyId");
        result.add("Name");
        result.add("AddressDataType");
        result.add("AddressRegister");
        result.add("AddressRegNo");
        result.add("ReadWriteMode");
        result.add("IsSaveInitValue");
        result.add("HistoryStore");
        result.add("Digits");
        result.add("MinValue");
        result.add("MaxValue");
        result.add("ReportModeDeadband");
        result.add("LinkTagFullName");
        result.add("ExtendedDomain");
        result.add("ConverterMode");
        result.add("ConvertType");
        result.add("MinEngineerValue");
        result.add("MaxEngineerValue");
        result.add("EngineerToIOTagExpression");
        result.add("IOTagToEngineerExpression");
        result.add("ValueTable");
        result.add("Description");
        return result;
    }

    /**
     * Kept in step with getExcelHeadValue so the two labels turn back into the same field names.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String name) {
        if ("AddressRegister".equals(name)) {
            return "寄存器";
        } else if ("AddressRegNo".equals(name)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtParmispiIoTagsProcessor.class, "getExcelHeadDisplayName", name);
    }

    public String getExcelHeadValue(RecordSet rs, String alias) {
        if ("寄存器".equals(alias)) {
            return "AddressRegister";
        } else if ("地址".equals(alias)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigSmtParmispiIoTagsProcessor.class, "getExcelHeadValue", alias);
    }


    /**
     * Only delegates; the parent's field map is returned unchanged.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtParmispiIoTagsProcessor.class, "getModelFields");
    }
}
