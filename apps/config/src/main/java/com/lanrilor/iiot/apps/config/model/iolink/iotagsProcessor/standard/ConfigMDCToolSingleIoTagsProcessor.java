/*
 * Builds export JSON for single MDC tool tags, whose address holds only a register, a cycle and a
 * data type, and maps the register column to a spreadsheet header. getJson runs the parent
 * processor first and then nests the flat AddressRegister, AddressCycle and AddressDataType values
 * under Address. The header methods are inverses that cover only AddressRegister; other names go
 * to the parent.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_mdctool_single_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data,
          displayName = "集中式配置mdctool处理器测点模型")
public class ConfigMDCToolSingleIoTagsProcessor {

  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
    tagData = (Map) rs.callSuper(ConfigMDCToolSingleIoTagsProcessor.class, "getJson",tagData, deviceData);
    Map<String, Object> addressPart = new HashMap<>();
    // Removing each flat key keeps it out of the output, and an absent key leaves a null under its
    // nested name.
    addressPart.put("Register", tagData.remove("AddressRegister"));
    addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
    // AddressDataType must be a String or null here, since it is cast before parsing.
    String dataType = (String) tagData.remove("AddressDataType");
    addressPart.put("DataType", NumberUtils.parseInteger(dataType));
    tagData.put("Address", addressPart);
    return tagData;
  }

  /**
   * 获取导出的字段
   */
  public List<String> getExportProperty(RecordSet rs) {
    // No AddressRegNo column is listed, which matches the address fields that getJson builds.
    List<String> properties = new ArrayList<>();
    properties.add("PropertyName");
    properties.add("CustomPropertyId");
    properties.add("Name");
    properties.add("AddressDataType");
    properties.add("AddressRegister");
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
   * @param property 模型属性
   */
  public String getExcelHeadDisplayName(RecordSet rs, String property) {
    if ("AddressRegister".equals(property)) {
      return "寄存器";
    }

    return (String) rs.callSuper(ConfigMDCToolSingleIoTagsProcessor.class, "getExcelHeadDisplayName",property);
  }

  /**
   * @param displayName 头部显示名称
   */
  public String getExcelHeadValue(RecordSet rs, String displayName) {
    // In this model 寄存器 resolves to AddressRegister. Keep this in step with
    // getExcelHeadDisplayName so that an exported sheet imports back to the same property.
    if ("寄存器".equals(displayName)) {
      return "AddressRegister";
    }
    return (String) rs.callSuper(ConfigMDCToolSingleIoTagsProcessor.class, "getExcelHeadValue",displayName);
  }
}
