/*
 * Specializes the base IO-tag processor model for the avl_log_parse tags. getJson lets the parent
 * build the row first, then nests the register and data type under a single Address entry.
 * getExportProperty fixes the export columns. getExcelHeadDisplayName and getExcelHeadValue are
 * inverse lookups that give AddressRegister its own header and defer every other field to the
 * parent.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.car;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_car_avl_log_parse_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 avl_log_parse处理器测点模型")
public class ConfigCarAvlLogParseIoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
        // The parent's getJson runs first, so the common fields are already in rowData. The steps
        // below only move the address keys, so they must come after this call.
        rowData = (Map<String, Object>) rs.callSuper(ConfigCarAvlLogParseIoTagsProcessor.class, "getJson", rowData, rowExtParam);

        // 对属性名进行调整
        Map<String, Object> rowMap = new HashMap<>();
        // {
        //      "Register": "A000010101",
        //      "DataType": 0
        // }
        {
            // A000010101
            rowMap.put("Register", rowData.remove("AddressRegister"));
            // Bit - 0
            String dataTypeString = (String) rowData.remove("AddressDataType");
            // 0
            rowMap.put("DataType", NumberUtils.parseInteger(dataTypeString));
        }
        // This put runs after both removals, so the address data appears only inside Address.
        rowData.put("Address", rowMap);

        return rowData;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Builds a new list on each call. Its fixed order puts AddressDataType before
        // AddressRegister and has no ReadWriteMode or RegNo column.
        List<String> fields = new ArrayList<>();
        fields.add("PropertyName");
        fields.add("CustomPropertyId");
        fields.add("Name");

        fields.add("AddressDataType");
        fields.add("AddressRegister");

        fields.add("IsSaveInitValue");
        fields.add("HistoryStore");

        fields.add("Digits");
        fields.add("MinValue");
        fields.add("MaxValue");

        fields.add("ReportModeDeadband");

        fields.add("LinkTagFullName");
        fields.add("ExtendedDomain");

        fields.add("ConverterMode");
        fields.add("ConvertType");

        fields.add("MinEngineerValue");
        fields.add("MaxEngineerValue");
        fields.add("EngineerToIOTagExpression");
        fields.add("IOTagToEngineerExpression");

        fields.add("ValueTable");
        fields.add("Description");

        return fields;
    }

    public String getExcelHeadDisplayName(RecordSet rs, String fieldName) {
        // The header returned here must match the string tested in getExcelHeadValue, so that a
        // header written on export maps back to AddressRegister on import.
        if ("AddressRegister".equals(fieldName)) {
            return "属性";
        }
        return (String) rs.callSuper(ConfigCarAvlLogParseIoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
    }

    public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
        // Inverse of getExcelHeadDisplayName: the one special header returns AddressRegister, and
        // any other header is resolved by the parent.
        if ("属性".equals(fieldDisplayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigCarAvlLogParseIoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
    }
}
