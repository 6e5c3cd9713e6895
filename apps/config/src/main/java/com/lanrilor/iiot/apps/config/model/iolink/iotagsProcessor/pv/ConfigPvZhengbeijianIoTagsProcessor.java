/*
 * Shapes tag records for the PV processor model named zhengbeijian. getJson moves the flat address
 * columns of the map returned by rs.callSuper into a nested Address map. getExportProperty lists
 * the spreadsheet columns. getExcelHeadDisplayName and getExcelHeadValue translate between
 * property names and the labels 寄存器 and 地址, handing every other name to rs.callSuper.
 * getModelFields adds nothing and returns the map from rs.callSuper as it is, so the register
 * field keeps whatever key that call gives it.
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
        name = "iiot_config_pv_zhengbeijian_iotags_processor",
        displayName = "集中式配置pv 正背检处理器测点模型",
        type = SDK.Model.ModelType.Data,
        parent = "iiot_config_base_iotags_processor"
)
@SuppressWarnings("unchecked")
public class ConfigPvZhengbeijianIoTagsProcessor {

    public ConfigPvZhengbeijianIoTagsProcessor() {
    }

    /**
     * The three address columns are removed, so after the call they exist only inside Address.
     * ReadWriteMode is read with get and is kept at the top level as well as in RwMode. Example:
     * AddressRegister "HR", AddressRegNo 40001 and ReadWriteMode "R" become Address {Register:
     * "HR", RegNo: 40001, RwMode: "R", DataType: parsed AddressDataType}.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigPvZhengbeijianIoTagsProcessor.class, "getJson",
                tagData, deviceData);
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("Register", tagData.remove("AddressRegister"));
        addressMap.put("RegNo", tagData.remove("AddressRegNo"));
        // A non-String AddressDataType throws ClassCastException at this cast. An absent one
        // yields a null value passed to NumberUtils.parseInteger.
        String dataType = (String) tagData.remove("AddressDataType");
        addressMap.put("DataType", NumberUtils.parseInteger(dataType));
        addressMap.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressMap);
        return tagData;
    }

    /**
     * The returned list is newly allocated each call. Its order is the field order the caller
     * receives: the address columns come first, then ReadWriteMode and the storage, range and
     * conversion columns.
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
     * These labels must match getExcelHeadValue one for one so that a header converts back to the
     * same property.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)) return "寄存器";
        if("AddressRegNo".equals(property)) return "地址";
        return (String) rs.callSuper(ConfigPvZhengbeijianIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("寄存器".equals(displayName)) return "AddressRegister";
        if("地址".equals(displayName)) return "AddressRegNo";
        return (String) rs.callSuper(ConfigPvZhengbeijianIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }

    /**
     * This does not rename any field, unlike the instrument models. The result of rs.callSuper is
     * cast and returned unchanged.
     */
    public Map<String, Object> getModelFields(RecordSet rs) {
        return (Map<String, Object>) rs.callSuper(ConfigPvZhengbeijianIoTagsProcessor.class, "getModelFields");
    }
}
