/*
 * Prepares tag records for a CNC device whose address combines a register with a bit number.
 * getJson normalises through the parent, then nests Register, BitNo, the parsed DataType, RwMode
 * and the parsed Cycle in Address, with no Length entry. The export list, the 地址 header mapping
 * and the renaming of CncSiemens840DslDaAddressRegister to AddressRegister follow the same pattern
 * as the other CNC processors.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.cnc;

import com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.eap.ConfigEapLogFileIoTagsProcessor;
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
        name = "iiot_config_cnc_siemens840DslDa_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置cnc fanuc处理器测点模型"
)
public class ConfigCncSiemens840DslDaTagsProcessor extends Model {
    /**
     * 将标签数据数据库格式转为程序所需格式
     */
    public Map<String, Object> getJson(final RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // Parent normalisation comes first because it still needs AddressDataType, which is
        // removed below.
        tagData = (Map<String, Object>) rs.callSuper(ConfigCncSiemens840DslDaTagsProcessor.class, "getJson", tagData, deviceData);
        // Address
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        // BitNo is copied as stored. The export list has no AddressBitNo column, so its value
        // comes only from the saved record and is null when that key is absent.
        addressPart.put("BitNo", tagData.remove("AddressBitNo"));
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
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
        properties.add("ReadWriteMode");
        // AddressCycle is exported and imported here, and getJson turns it into the integer Cycle
        // inside Address.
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
        // Only the address column gets a fixed header; all other names are looked up through
        // callSuper, starting from ConfigEapLogFileIoTagsProcessor.
        if("AddressRegister".equals(property)) return "地址";

        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }
    /**
     * 标签导入表头与数据字段名的映射
     */
    public String getExcelHeadValue(final RecordSet rs, String displayName) {
        // This reverses the export mapping, so a sheet exported with the 地址 header imports back
        // into AddressRegister.
        if("地址".equals(displayName)) return "AddressRegister";
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }
    /**
     * 获取不同标签类型模型的字段，用于派生模型
     */
    public Map<String,Object> getModelFields(final RecordSet rs){
        Map<String, Object> fields =(Map<String,Object>)rs.callSuper(ConfigSimulatorIoTagsProcessor.class,"getModelFields");
        // Renaming the device-specific entry lets the derived model present it under the
        // AddressRegister key used by getJson and the header mapping.
        fields.put("AddressRegister", fields.remove("CncSiemens840DslDaAddressRegister"));
        return fields;
    }
}
