/*
 * Shapes the tag records of the iec60870102 instrument model. getJson takes the map returned by
 * rs.callSuper and folds the flat address columns into one nested Address map. getExportProperty,
 * getExcelHeadDisplayName and getExcelHeadValue fix the spreadsheet columns and their header
 * labels; the two header methods answer the register and line-number columns themselves and pass
 * every other name to rs.callSuper. getModelFields renames the protocol-prefixed register field to
 * the plain AddressRegister key that the other methods use.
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
        name = "iiot_config_instrument_iec60870102_iotags_processor",
        displayName = "集中式配置仪器 iec6087010测点模型",
        type = SDK.Model.ModelType.Data,
        parent = "iiot_config_base_iotags_processor"
)

@SuppressWarnings("unchecked")
public class ConfigInstrumentIec102IoTagsProcessor extends Model {

    public ConfigInstrumentIec102IoTagsProcessor() {
    }

    /**
     * AddressRegister, AddressRegNo and AddressDataType are taken out with remove, so after this
     * call they exist only inside Address. ReadWriteMode is read with get, so it stays at the top
     * level and is also copied in as RwMode. For example, {AddressRegister: R, AddressRegNo: 5,
     * AddressDataType: "3", ReadWriteMode: W} becomes {ReadWriteMode: W, Address: {Register: R,
     * RegNo: 5, DataType: parseInteger("3"), RwMode: W}}. A missing key leaves a null value inside
     * Address.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getJson",
                tagData, deviceData);
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("Register", tagData.remove("AddressRegister"));
        addressMap.put("RegNo", tagData.remove("AddressRegNo"));
        // The cast needs AddressDataType to be a String or absent; a value of any other type
        // throws ClassCastException here.
        String dataType = (String) tagData.remove("AddressDataType");
        addressMap.put("DataType", NumberUtils.parseInteger(dataType));
        addressMap.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressMap);
        return tagData;
    }

    /*
    * 获取导出属性
    * */
    public List<String> getExportProperty(RecordSet rs) {
        // A new list is built on each call, so a caller may change it freely; the order of the add
        // calls is the order of fields returned.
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
     * Only the register and line-number columns get labels here. getExcelHeadValue must map the
     * same two labels back, or a header written from this method would not resolve to its
     * property.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)) return "类型";
        if("AddressRegNo".equals(property)) return "线路号";
        return (String) rs.callSuper(ConfigInstrumentIec102IoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("类型".equals(displayName)) return "AddressRegister";
        if("线路号".equals(displayName)) return "AddressRegNo";
        return (String) rs.callSuper(ConfigInstrumentIec102IoTagsProcessor.class, "getExcelHeadValue",displayName);
    }

    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fieldModels = (Map<String, Object>) rs.callSuper(ConfigInstrumentDlt6452007IoTagsProcessor.class, "getModelFields");
        // Moves the protocol-prefixed register entry under AddressRegister. If the prefixed key is
        // absent, AddressRegister is set to null, and this replaces any value the key already had.
        Object addressRegister = fieldModels.remove("InstrumentIEC_60870_102AddressRegister");
        fieldModels.put("AddressRegister", addressRegister);
        return fieldModels;
    }
}
