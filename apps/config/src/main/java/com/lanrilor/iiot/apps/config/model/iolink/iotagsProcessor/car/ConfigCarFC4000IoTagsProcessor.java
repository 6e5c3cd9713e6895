/*
 * Specializes the base IO-tag processor model for FC4000 tags. The row shape is the same as for
 * the FC2000 processor. getJson lets the parent build the row, then nests register, data type and
 * read/write mode under Address. The export list and the paired header lookups treat
 * AddressRegister specially and defer everything else to the parent.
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
        name = "iiot_config_car_fc4000_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 FC4000处理器测点模型")
public class ConfigCarFC4000IoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
        // The parent fills rowData first. The reshaping below depends on that and only relocates
        // address-related keys.
        rowData = (Map<String, Object>) rs.callSuper(ConfigCarFC4000IoTagsProcessor.class, "getJson", rowData, rowExtParam);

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
            // get, not remove, leaves ReadWriteMode at top level too, so consumers may read either
            // copy.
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
        // ReadWriteMode is exported with the address columns, after AddressRegister.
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
        // This header and getExcelHeadValue's check form a round trip: AddressRegister maps to the
        // header and back again, so both strings must change together.
        if ("AddressRegister".equals(fieldName)) {
            return "地址";
        }
        return (String) rs.callSuper(ConfigCarFC4000IoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
    }

    public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
        // The reverse mapping of the header above; unmatched headers are resolved by the parent.
        if ("地址".equals(fieldDisplayName)) {
            return "AddressRegister";
        }
        return (String) rs.callSuper(ConfigCarFC4000IoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
    }
}
