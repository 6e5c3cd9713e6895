/*
 * Reshapes IO tag records for one processor kind and names two spreadsheet columns, handing
 * everything else to the parent model given in the annotation through rs.callSuper. getJson lets
 * the parent build the tag map first, then regroups the flat address fields into a nested Address
 * map. getExportProperty lists the flat field names for export. The two header methods map between
 * those field names and their sheet labels, in opposite directions.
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

@SDK.Model(name = "iiot_config_smt_jtmce_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置smt jtmce处理器测点模型")
public class ConfigSmtJTMCEIoTagsProcessor extends Model {


    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> iotag, Map<String, Object> params) {

        // The parent runs first so that the address keys it produced can be regrouped; the map it
        // returns is changed in place and returned.
        iotag = (Map<String, Object>) rs.callSuper(ConfigSmtJTMCEIoTagsProcessor.class, "getJson", iotag, params);

        // Move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // Each remove returns the old value or null if the key is absent, so a missing field
        // becomes a null entry in Address. Example: AddressRegister "D", AddressRegNo 100 and
        // AddressDataType "3" become Address {Register "D", RegNo 100, DataType parsed from "3"}.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        // The cast needs AddressDataType to be a String or absent; any other value type throws
        // ClassCastException.
        String addressDataType = (String) iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(addressDataType));
        // ReadWriteMode is read with get, not removed, so it stays at the top level and also
        // appears in Address.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        iotag.put("Address", address);
        return iotag;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Builds a new list on each call and keeps the flat Address* names, the same keys that
        // getJson regroups.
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
     * Must stay the inverse of getExcelHeadValue: each label returned here has to map back to the
     * same field name there.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String name) {
        if ("AddressRegister".equals(name)) {
            return "寄存器";
        } else if ("AddressRegNo".equals(name)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtJTMCEIoTagsProcessor.class, "getExcelHeadDisplayName", name);
    }

    public String getExcelHeadValue(RecordSet rs, String alias) {
        if ("寄存器".equals(alias)) {
            return "AddressRegister";
        } else if ("地址".equals(alias)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigSmtJTMCEIoTagsProcessor.class, "getExcelHeadValue", alias);
    }


    /**
     * Adds nothing of its own; the parent's field map is returned as is.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtJTMCEIoTagsProcessor.class, "getModelFields");
    }
}
