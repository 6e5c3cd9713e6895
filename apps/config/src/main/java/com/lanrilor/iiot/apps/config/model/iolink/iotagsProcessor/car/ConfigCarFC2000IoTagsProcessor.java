/*
 * Specializes the base IO-tag processor model for FC2000 tags. getJson takes the parent's row and
 * groups register, data type and read/write mode under an Address entry. getExportProperty adds a
 * ReadWriteMode column to the shared list. getExcelHeadDisplayName and getExcelHeadValue form a
 * two-way mapping for AddressRegister and pass every other field to the parent.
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
        name = "iiot_config_car_fc2000_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 FC2000处理器测点模型")
public class ConfigCarFC2000IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
        // Must run before the reshaping below, which expects the parent to have filled
        // AddressRegister, AddressDataType and ReadWriteMode.
        rowData = (Map<String, Object>) rs.callSuper(ConfigCarFC2000IoTagsProcessor.class, "getJson", rowData, rowExtParam);

        // 对属性名进行调整
        Map<String, Object> rowMap = new HashMap<>();
        // {
        //      "Register": "A000010101",
        //      "DataType": 0,
        // }
        {
            // A000010101
            rowMap.put("Register", rowData.remove("AddressRegister"));
            // Bit - 0
            String dataTypeString = (String) rowData.remove("AddressDataType");
            // 0
            rowMap.put("DataType", NumberUtils.parseInteger(dataTypeString));
            // ReadWriteMode is read with get rather than removed. Its value therefore appears
            // twice in the result: at top level under ReadWriteMode and inside Address under
            // RwMode.
            rowMap.put("RwMode", rowData.get("ReadWriteMode"));
        }
        rowData.put("Address", rowMap);

        return rowData;
    }

    public List<String> getExportProperty(RecordSet rs) {
        List<String> fields = new ArrayList<>();
        fields.add("PropertyName");
        fields.add("CustomPropertyId");
        fields.add("Name");

        fields.add("AddressDataType");
        fields.add("AddressRegister");
        // ReadWriteMode is exported next to the address fields. getJson also uses it as the source
        // for Address.RwMode.
        fields.add("ReadWriteMode");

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
        // This header and the one checked in getExcelHeadValue must stay identical, or an imported
        // column would no longer resolve to AddressRegister.
        if ("AddressRegister".equals(fieldName)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigCarFC2000IoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
    }

    public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
        // The inverse lookup: the special header returns AddressRegister, and anything else falls
        // through to the parent.
        if ("地址".equals(fieldDisplayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigCarFC2000IoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
    }
}
