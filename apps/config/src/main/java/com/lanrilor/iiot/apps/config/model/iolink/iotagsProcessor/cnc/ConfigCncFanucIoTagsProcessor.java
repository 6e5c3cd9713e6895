/*
 * Adapts the base tag processing to one CNC device type. getJson lets the parent processor
 * normalise the record first, then moves the register, data type and cycle into a nested Address
 * map with a fixed length of 1 and an empty bit number. The two header methods map the address
 * column to the label 地址 in both directions and delegate every other name. getModelFields reuses
 * the inherited field map under the generic AddressRegister key.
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
        name = "iiot_config_cnc_fanuc_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置cnc fanuc处理器测点模型"
)
public class ConfigCncFanucIoTagsProcessor extends Model {
    /**
     * 将标签数据数据库格式转为程序所需格式
     */
    public Map<String, Object> getJson(final RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
        // The parent must run first, because it still needs AddressDataType for ClassType and the
        // value ranges, and this method removes that key afterwards.
        tagData = (Map<String, Object>) rs.callSuper(ConfigCncFanucIoTagsProcessor.class, "getJson", tagData, deviceData);
        // Address
        Map<String, Object> addressPart = new HashMap<>();
        addressPart.put("Register", tagData.remove("AddressRegister"));
        // The cast expects AddressDataType to be a String, which the parent leaves untouched.
        String dataType = (String) tagData.remove("AddressDataType");
        addressPart.put("Length", 1);
        addressPart.put("BitNo", "");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode, already parsed by the parent, is copied rather than removed, so it
        // appears both at the top level and inside Address.
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        tagData.put("Address", addressPart);

        return tagData;
    }
    /**
     * 标签导入导出字段配置，通过字符串列表设置（按照顺序）
     */
    public List<String> getExportProperty(RecordSet rs) {
        // The order of this list is the column order for import and export. It includes fields
        // such as CustomPropertyId and ReportModeDeadband that getJson strips from the runtime
        // output.
        List<String> properties=new ArrayList<>();
        properties.add("PropertyName");
        properties.add("CustomPropertyId");
        properties.add("Name");
        properties.add("AddressDataType");
        properties.add("AddressRegister");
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
     * 标签导出表头与数据字段名的映射
     */
    public String getExcelHeadDisplayName(final RecordSet rs, String property) {
        // Handled here so that export and import round-trip: AddressRegister exports as 地址, and 地址
        // imports back as AddressRegister.
        if("AddressRegister".equals(property)) return "地址";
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
        Map<String, Object> fields =(Map<String,Object>)rs.callSuper(ConfigSimulatorIoTagsProcessor.class,"getModelFields");
        // The CncFanucAddressRegister definition is exposed under AddressRegister, the key that
        // getJson and the export list use.
        fields.put("AddressRegister", fields.remove("CncFanucAddressRegister"));
        return fields;
    }
}
