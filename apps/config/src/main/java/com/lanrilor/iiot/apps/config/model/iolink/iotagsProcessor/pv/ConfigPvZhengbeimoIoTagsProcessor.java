/*
 * Shapes tag records for the PV processor model named zhengbeimo. getJson nests the address
 * columns under Address on the map returned by rs.callSuper. The export list fixes the spreadsheet
 * columns. The two header methods map AddressRegister and AddressRegNo to 寄存器 and 地址 in both
 * directions and defer all other names to rs.callSuper. getModelFields is a plain pass-through of
 * the rs.callSuper result.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.pv;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_pv_zhengbeimo_iotags_processor",
        displayName = "集中式配置pv 正背膜处理器测点模型",
        type = SDK.Model.ModelType.Data,
        parent = "iiot_config_base_iotags_processor"
)
@SuppressWarnings("unchecked")
public class ConfigPvZhengbeimoIoTagsProcessor {

    public ConfigPvZhengbeimoIoTagsProcessor() {
    }

    /**
     * remove both reads and deletes each address column, so Register, RegNo and DataType end up
     * only inside Address. ReadWriteMode is read with get, so the top-level value survives next to
     * RwMode. A missing column gives a null entry in Address rather than an error.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigPvZhengbeimoIoTagsProcessor.class, "getJson",
                tagData, deviceData);
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("Register", tagData.remove("AddressRegister"));
        addressMap.put("RegNo", tagData.remove("AddressRegNo"));
        // The cast requires a String or null. For example, "4" goes to NumberUtils.parseInteger,
        // and its result becomes DataType.
        String dataType = (String) tagData.remove("AddressDataType");
        addressMap.put("DataType", NumberUtils.parseInteger(dataType));
        addressMap.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressMap);
        return tagData;
    }

    /**
     * Each call builds a new list, so changes made by a caller do not carry into later calls. Its
     * order matches the zhengbeijian list.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> fields = new ArrayList<>();
        fields.add("PropertyName");
        fields.add("CustomPropertyId");
        fields.add("Name");
        fields.add("AddressDataType");
        fields.add("AddressRegister");
        fields.add("AddressRegNo");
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

    /**
     * Exact string matches pick the two address labels. Any label added here needs its reverse
     * case in getExcelHeadValue.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)) return "寄存器";
        if("AddressRegNo".equals(property)) return "地址";
        return (String) rs.callSuper(ConfigPvZhengbeimoIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("寄存器".equals(displayName)) return "AddressRegister";
        if("地址".equals(displayName)) return "AddressRegNo";
        return (String) rs.callSuper(ConfigPvZhengbeimoIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }

    /**
     * The field map from rs.callSuper is returned without any key being renamed.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigPvZhengbeimoIoTagsProcessor.class, "getModelFields");
    }
}
