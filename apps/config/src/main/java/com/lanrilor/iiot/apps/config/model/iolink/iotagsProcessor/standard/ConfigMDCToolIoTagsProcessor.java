/*
 * Builds the export JSON for MDC tool tags and translates two address columns between model names
 * and spreadsheet headers. getJson takes the parent processor's result and moves Register, RegNo,
 * Cycle and DataType out of flat Address* keys into a nested Address map. The two header methods
 * mirror each other and fall back to the parent for any other name.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_mdctool_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data,
          displayName = "集中式配置mdctool处理器测点模型")
public class ConfigMDCToolIoTagsProcessor {
  
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
    // Everything below edits the map returned by the parent call.
    tagData = (Map) rs.callSuper(ConfigMDCToolIoTagsProcessor.class, "getJson",tagData, deviceData);
    Map<String, Object> addressPart = new HashMap<>();
    addressPart.put("Register", tagData.remove("AddressRegister"));
    addressPart.put("RegNo", tagData.remove("AddressRegNo"));
    // Cycle and DataType go through NumberUtils.parseInteger, while Register and RegNo keep
    // whatever type they had. AddressCycle is passed without a String cast, unlike AddressDataType
    // below.
    addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
    String dataType = (String) tagData.remove("AddressDataType");
    addressPart.put("DataType", NumberUtils.parseInteger(dataType));
    tagData.put("Address", addressPart);
    return tagData;
  }
  
  /**
   * 获取导出的字段
   */
  public List<String> getExportProperty(RecordSet rs) {
    // The address columns here are DataType, Register, RegNo and Cycle, the same four that getJson
    // nests; the list is built new on each call.
    List<String> properties = new ArrayList<>();
    properties.add("PropertyName");
    properties.add("CustomPropertyId");
    properties.add("Name");
    properties.add("AddressDataType");
    properties.add("AddressRegister");
    properties.add("AddressRegNo");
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
    // Here the header 寄存器 belongs to AddressRegNo, while the single-tag model uses that same text
    // for AddressRegister, so an import resolves it differently in each model.
    if ("AddressRegister".equals(property)) {
      return "设备ID";
    }
    
    if ("AddressRegNo".equals(property)) {
      return "寄存器";
    }
    return (String) rs.callSuper(ConfigMDCToolIoTagsProcessor.class, "getExcelHeadDisplayName", property);
  }
  
  /**
   * @param displayName 头部显示名称
   */
  public String getExcelHeadValue(RecordSet rs, String displayName) {
    // This must stay the exact reverse of getExcelHeadDisplayName, or an exported sheet would not
    // import back to the same properties.
    if ("设备ID".equals(displayName)) {
      return "AddressRegister";
    }
    if ("寄存器".equals(displayName)) {
      return "AddressRegNo";
    }
    return (String) rs.callSuper(ConfigMDCToolIoTagsProcessor.class, "getExcelHeadValue", displayName);
  }
}
