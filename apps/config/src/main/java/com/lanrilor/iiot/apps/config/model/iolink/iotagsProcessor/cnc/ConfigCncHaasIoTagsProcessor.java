/*
 * Shapes tag records for another CNC device type. After the parent's normalisation, the register,
 * data type and cycle move into a nested Address map with Length fixed at 1 and BitNo empty. The
 * export column list adds AddressUnit, the header methods special-case only the 地址 column, and
 * getModelFields renames CncHaasAddressRegister to AddressRegister.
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
        name = "iiot_config_cnc_haas_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置cnc haas处理器测点模型"
)
public class ConfigCncHaasIoTagsProcessor extends Model {
    /**
     * 将标签数据数据库格式转为程序所需格式
     */
    public Map<String, Object> getJson(final RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // Calling the parent first keeps AddressDataType available for the class type and range
        // logic before it is removed below.
        tagData = (Map<String, Object>) rs.callSuper(ConfigCncHaasIoTagsProcessor.class, "getJson", tagData, deviceData);
        // Address
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        addressPart.put("Length", 1);
        // No bit or length field is read from the record; every address built here gets length 1
        // and an empty bit number.
        addressPart.put("BitNo", "");
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        // AddressCycle is removed from the top level and kept only as the parsed Cycle inside
        // Address.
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
        // AddressUnit is exported and imported, but getJson neither removes nor nests it, so it
        // passes through at the top level of the output.
        properties.add("AddressUnit");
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
        if("AddressRegister".equals(property)) return "地址";
        // Names other than AddressRegister go through rs.callSuper, with
        // ConfigEapLogFileIoTagsProcessor as the starting class.
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadDisplayName",property);
    }
    /**
     * 标签导入表头与数据字段名的映射
     */
    public String getExcelHeadValue(final RecordSet rs, String displayName) {
        if("地址".equals(displayName)) return "AddressRegister";
        return (String) rs.callSuper(ConfigEapLogFileIoTagsProcessor.class, "getExcelHeadValue",displayName);
    }
    /**
     * 获取不同标签类型模型的字段，用于派生模型
     */
    public Map<String,Object> getModelFields(final RecordSet rs){
        // The inherited field map is taken and its device-specific register entry is renamed, so
        // import, export and getJson all see AddressRegister.
        Map<String, Object> fields =(Map<String,Object>)rs.callSuper(ConfigSimulatorIoTagsProcessor.class,"getModelFields");
        fields.put("AddressRegister", fields.remove("CncHaasAddressRegister"));
        return fields;
    }
}
