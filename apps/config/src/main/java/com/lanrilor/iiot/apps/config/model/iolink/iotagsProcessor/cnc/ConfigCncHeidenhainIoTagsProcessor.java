/*
 * Prepares tag records for a CNC device whose address has a register number and a bit number
 * besides the register. getJson runs the parent's normalisation, then removes AddressRegister,
 * AddressRegNo, AddressBitNo, AddressDataType and AddressCycle and nests them in Address; unlike
 * the other CNC processors it sets no Length. Header names are resolved entirely through
 * callSuper, and getModelFields renames CncCncHeidenhainAddressRegister to AddressRegister.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.cnc;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard.ConfigSimulatorIoTagsProcessor;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
        name = "iiot_config_cnc_heidenhain_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置cnc heidenhain处理器测点模型"
)
public class ConfigCncHeidenhainIoTagsProcessor extends Model {
    /**
     * 将标签数据数据库格式转为程序所需格式
     */
    public Map<String, Object> getJson(final RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent call must come before the removals, since it reads AddressDataType to derive
        // ClassType and the ranges.
        tagData = (Map<String, Object>) rs.callSuper(ConfigCncHeidenhainIoTagsProcessor.class, "getJson", tagData, deviceData);
        // Address
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        // RegNo and BitNo are taken from the record as stored, without parsing, while DataType and
        // Cycle are parsed to integers.
        addressPart.put("RegNo", tagData.remove("AddressRegNo"));
        addressPart.put("BitNo", tagData.remove("AddressBitNo"));
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        // RwMode reuses the ReadWriteMode value parsed by the parent and leaves the top-level key
        // in place.
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);

        return tagData;
    }
    /**
     * 标签导入导出字段配置，通过字符串列表设置（按照顺序）
     */
    public List<String> getExportProperty(RecordSet rs) {
        List<String> properties=new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
        properties.add("AddressRegNo");
        properties.add("AddressBitNo");
        // AddressLength is a column here, but getJson does not move it into Address, so it stays
        // at the top level of the output.
        properties.add("AddressLength");
        properties.add("ReadWriteMode");
        properties.add("AddressCycle");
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
     * 标签导出表头与数据字段名的映射
     */
    public String getExcelHeadDisplayName(final RecordSet rs, String property) {
        // No 地址 mapping is added here, so the header for AddressRegister comes from the inherited
        // lookup like every other property.
        return (String) rs.callSuper(ConfigCncHeidenhainIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }
    /**
     * 标签导入表头与数据字段名的映射
     */
    public String getExcelHeadValue(final RecordSet rs, String displayName) {
        return (String) rs.callSuper(ConfigCncHeidenhainIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }
    /**
     * 获取不同标签类型模型的字段，用于派生模型
     */
    public Map<String,Object> getModelFields(final RecordSet rs){
        Map<String, Object> fields =(Map<String,Object>)rs.callSuper(ConfigSimulatorIoTagsProcessor.class,"getModelFields");
        fields.put("AddressRegister", fields.remove("CncCncHeidenhainAddressRegister"));
        return fields;
    }
}
