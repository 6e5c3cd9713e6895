/*
 * Shapes IO tag records for a fourth processor kind and labels two spreadsheet columns, falling
 * back to the parent model from the annotation through rs.callSuper for everything else. getJson
 * takes the parent's tag map and nests the three flat address fields, plus a copy of the
 * read/write mode, under Address. getExportProperty lists the flat export fields. The header
 * methods convert between field names and sheet labels in both directions.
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

@SDK.Model(name = "iiot_config_smt_tptsmart_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data, displayName = "集中式配置smt tptsmart处理器测点模型")
public class ConfigSmtTptsmartIoTagsProcessor extends Model {

    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> iotag, Map<String, Object> params) {

        // The parent's map is needed before the address keys can be moved; it is modified and
        // returned, not copied.
        iotag = (Map<String, Object>) rs.callSuper(ConfigSmtTptsmartIoTagsProcessor.class, "getJson", iotag, params);

        // Move the flat Address* fields into a nested "Address" object
        Map<String, Object> address = new HashMap<>();
        // Missing keys give null values in Address, since remove returns null. Example:
        // AddressRegister "D", AddressRegNo 100 and AddressDataType "3" give Address {Register
        // "D", RegNo 100, DataType parsed from "3"}.
        address.put("Register", iotag.remove("AddressRegister"));
        address.put("RegNo", iotag.remove("AddressRegNo"));
        // A ClassCastException follows if AddressDataType holds anything other than a String or
        // null.
        String addressDataType = (String) iotag.remove("AddressDataType");
        address.put("DataType", NumberUtils.parseInteger(addressDataType));
        // Read with get, so ReadWriteMode also remains at the top level of the tag.
        address.put("RwMode", iotag.get("ReadWriteMode"));
        iotag.put("Address", address);
        return iotag;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // A new list for each call, naming the flat Address* fields that getJson moves into
        // Address.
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
     * Pairs with getExcelHeadValue; a label changed here must change there too, or it will not map
     * back to its field.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String name) {
        if ("AddressRegister".equals(name)) {
            return "寄存器";
        } else if ("AddressRegNo".equals(name)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigSmtTptsmartIoTagsProcessor.class, "getExcelHeadDisplayName", name);
    }

    public String getExcelHeadValue(RecordSet rs, String alias) {
        if ("寄存器".equals(alias)) {
            return "AddressRegister";
        } else if ("地址".equals(alias)) {
            return "AddressRegNo";
        }
        return (String) rs.callSuper(ConfigSmtTptsmartIoTagsProcessor.class, "getExcelHeadValue", alias);
    }



    /**
     * Returns the parent's field map without change.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigSmtTptsmartIoTagsProcessor.class, "getModelFields");
    }
}
