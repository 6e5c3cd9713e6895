/*
 * Shapes the tag records of the iec60870104 instrument model. getJson reworks the map returned by
 * rs.callSuper so that the address fields sit in a nested Address map. The export list and the two
 * header-label methods define the spreadsheet columns. In this model the register column is
 * labelled 类型 and the number column 地址, and all other names are passed to rs.callSuper.
 * getModelFields renames the IEC_60870_104-prefixed register field to AddressRegister so it
 * matches the key read by getJson and the header methods.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.instrument;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_instrument_iec60870104_iotags_processor",
        displayName = "集中式配置仪器 iec60870104测点模型",
        type = SDK.Model.ModelType.Data,
        parent = "iiot_config_base_iotags_processor"
)
@SuppressWarnings("unchecked")
public class ConfigInstrumentIec104IoTagsProcessor extends Model {

    public ConfigInstrumentIec104IoTagsProcessor() {
    }

    /**
     * The three address columns are removed from the top level and re-keyed as Register, RegNo and
     * DataType inside Address. ReadWriteMode is only read, so it appears twice: at the top level
     * and as RwMode. Given AddressRegNo 12 and no AddressRegister, Address holds RegNo 12 and
     * Register null.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getJson",
                tagData, deviceData);
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("Register", tagData.remove("AddressRegister"));
        addressMap.put("RegNo", tagData.remove("AddressRegNo"));
        // A non-String AddressDataType fails this cast with ClassCastException. An absent key
        // passes null on to NumberUtils.parseInteger.
        String dataType = (String) tagData.remove("AddressDataType");
        addressMap.put("DataType", NumberUtils.parseInteger(dataType));
        addressMap.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressMap);
        return tagData;
    }

    /**
     * This list matches the 102 list except for AddressCycle, which follows ReadWriteMode.
     * AddressCycle is not touched by getJson, so it stays at the top level of the tag map.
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
        fields.add("AddressCycle");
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
     * The label 地址 here must stay identical to the label in getExcelHeadValue. The two methods
     * translate in opposite directions, and a mismatch would break the mapping from header back to
     * property.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)) return "类型";
        if("AddressRegNo".equals(property)) return "地址";
        return (String) rs.callSuper(ConfigInstrumentIec104IoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("类型".equals(displayName)) return "AddressRegister";
        if("地址".equals(displayName)) return "AddressRegNo";
        return (String) rs.callSuper(ConfigInstrumentIec104IoTagsProcessor.class, "getExcelHeadValue",displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fieldModels = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getModelFields");
        // A missing prefixed key still writes AddressRegister, with a null value, and replaces any
        // existing entry.
        Object addressRegister = fieldModels.remove("InstrumentIEC_60870_104AddressRegister");
        fieldModels.put("AddressRegister", addressRegister);
        return fieldModels;
    }
}
