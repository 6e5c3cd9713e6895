/*
 * Shapes tag records for the GPS processor instrument model. getJson nests the address fields
 * under Address on the map returned by rs.callSuper, called here with this class itself. The
 * export list and the two header methods define the spreadsheet columns, labelling the register
 * column 消息类型 and the number column 序号. Unlike the IEC models, the export list has no
 * ReadWriteMode column and there is no getModelFields, so field definitions are not renamed here.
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
        name = "iiot_config_instrument_situoli_gps_iotags_processor",
        displayName = "集中式配置仪器 思拓力处理器测点模型",
        type = SDK.Model.ModelType.Data,
        parent = "iiot_config_base_iotags_processor"
)
@SuppressWarnings("unchecked")
public class ConfigInstrumentSituoliGpsIoTagsProcessor extends Model {

    public ConfigInstrumentSituoliGpsIoTagsProcessor() {
    }

    /**
     * Register, RegNo and DataType are removed from the top level and nested under Address. RwMode
     * is read from ReadWriteMode, which is not among this model's export columns, so it is null
     * unless the map from rs.callSuper carries that key.
     */
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigInstrumentSituoliGpsIoTagsProcessor.class, "getJson",
                tagData, deviceData);
        Map<String, Object> addressMap = new HashMap<>();
        addressMap.put("Register", tagData.remove("AddressRegister"));
        addressMap.put("RegNo", tagData.remove("AddressRegNo"));
        // The value must be a String or null for this cast; NumberUtils.parseInteger then turns it
        // into the numeric DataType.
        String dataType = (String) tagData.remove("AddressDataType");
        addressMap.put("DataType", NumberUtils.parseInteger(dataType));
        addressMap.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressMap);
        return tagData;
    }
    /**
     * A fresh list is built per call. There is no ReadWriteMode entry, so IsSaveInitValue directly
     * follows the address columns.
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> fields = new ArrayList<>();
        fields.add("PropertyName");
        fields.add("CustomPropertyId");
        fields.add("Name");
        fields.add("AddressDataType");
        fields.add("AddressRegister");
        fields.add("AddressRegNo");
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
     * 消息类型 and 序号 are matched exactly, with case and spacing significant through equals.
     * getExcelHeadValue reverses the same pair, and any other property falls through to
     * rs.callSuper.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        if("AddressRegister".equals(property)) return "消息类型";
        if("AddressRegNo".equals(property)) return "序号";
        return (String) rs.callSuper(ConfigInstrumentSituoliGpsIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if("消息类型".equals(displayName)) return "AddressRegister";
        if("序号".equals(displayName)) return "AddressRegNo";
        return (String) rs.callSuper(ConfigInstrumentSituoliGpsIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }
}
