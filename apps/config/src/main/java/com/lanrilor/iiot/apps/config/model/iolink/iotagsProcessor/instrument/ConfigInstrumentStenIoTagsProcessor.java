/*
 * Adapts STEN instrument tag records for configuration export. getJson takes the parent's tag JSON
 * and folds the flat address columns into a nested Address object with fixed bit, length and cycle
 * values. getExportProperty lists the columns exported for this instrument, and the two header
 * methods pass straight through to the parent processor.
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

/**
 * <p>
 * 功能描述: STEN测点配置导出
 */
@SDK.Model(name = "iiot_config_instrument_sten_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data, displayName = "集中式配置仪器 广州五所STEN处理器测点模型")
public class ConfigInstrumentStenIoTagsProcessor extends Model {
    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        tagData = (Map<String, Object>) rs.callSuper(ConfigInstrumentStenIoTagsProcessor.class, "getJson", tagData, deviceData);
        Map<String, Object> addressPart = new HashMap<>();
        // remove moves each address value into the nested object, so the flat AddressRegister and
        // AddressRegNo keys no longer appear at the top level.
        addressPart.put("Register", tagData.remove("AddressRegister"));
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        // Bit number, length and cycle are fixed for STEN tags: empty, 1 and 500.
        addressPart.put("BitNo", "");
        addressPart.put("Length", 1);
        addressPart.put("Cycle", 500);
        String dataType = (String) tagData.remove("AddressDataType");
        // The data type is stored as text in the tag record and converted to an integer for the
        // Address object.
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        // get rather than remove, so ReadWriteMode stays at the top level and is also copied into
        // Address as RwMode.
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        tagData.put("Address", addressPart);
        return tagData;
    }

    public List<String> getExportProperty(RecordSet rs) {
        // Includes the three Address* columns that getJson later folds into the nested Address
        // object.
        List<String> properties = new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
        properties.add("AddressRegNo");
        properties.add("ReadWriteMode");
        properties.add("IsSaveInitValue");
        properties.add("HistoryStore");
        properties.add("Digits");
        properties.add("MinValue");
        properties.add("MaxValue");
        properties.add("ReportModeDeadband");
        properties.add("LinkTagFullName");
        properties.add("ExtendedDomain");
        properties.add("ConverterMode");
        properties.add("ConvertType");
        properties.add("MinEngineerValue");
        properties.add("MaxEngineerValue");
        properties.add("EngineerToIOTagExpression");
        properties.add("IOTagToEngineerExpression");
        properties.add("ValueTable");
        properties.add("Description");
        return properties;
    }

    /**
     * Header display names and values come unchanged from the parent processor.
     */
    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        return (String) rs.callSuper(ConfigInstrumentStenIoTagsProcessor.class, "getExcelHeadDisplayName", property);
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        return (String)rs.callSuper(ConfigInstrumentStenIoTagsProcessor.class,"getExcelHeadValue",displayName);
    }
}
