/*
 * Turns a CAN tag record into export JSON and maps its address columns to and from spreadsheet
 * headers. getJson lets the parent processor build the tag map first, then folds the five flat
 * Address* keys into one nested Address map. getExportProperty lists the columns an export writes.
 * getExcelHeadDisplayName and getExcelHeadValue are inverse lookups for four address columns and
 * defer every other name to the parent model.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.standard;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_gaccan_iotags_processor", parent = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data,
          displayName = "集中式配置can处理器测点模型")
public class ConfigGacCanIoTagsProcessor extends Model {

  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData, Map<String, Object> deviceData) {
    // The map returned by the parent call replaces the argument, and every step below edits that
    // returned map.
    tagData = (Map) rs.callSuper(ConfigGacCanIoTagsProcessor.class, "getJson",tagData, deviceData);
    Map<String, Object> addressPart = new HashMap<>();
    // Each remove both reads the flat key and drops it, so the output carries only the nested
    // form; a key that is absent yields a null entry here rather than no entry.
    addressPart.put("Register", tagData.remove("AddressRegister"));
    addressPart.put("ExAddress", tagData.remove("AddressExAddress"));
    addressPart.put("ExType", tagData.remove("AddressExType"));
    addressPart.put("RegNo", tagData.remove("AddressRegNo"));
    // AddressDataType is cast to String before parsing, so a value of any other type would throw
    // ClassCastException.
    String dataType = (String) tagData.remove("AddressDataType");
    addressPart.put("DataType", NumberUtils.parseInteger(dataType));
    tagData.put("Address", addressPart);
    return tagData;
  }

  /**
   * 获取导出的字段
   */
  public List<String> getExportProperty(RecordSet rs) {
    // A new list is built on each call. The Address* entries are the flat names that getJson later
    // nests under Address.
    List<String> properties = new ArrayList<>();
    properties.add("PropertyName");
    properties.add("CustomPropertyId");
    properties.add("Name");
    properties.add("AddressDataType");
    properties.add("AddressRegister");
    properties.add("AddressExAddress");
    properties.add("AddressExType");
    properties.add("AddressRegNo");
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
    // Only these four address columns get their own header here, and each must stay paired with
    // getExcelHeadValue. For example, AddressExType maps to 长度, and 长度 maps back to AddressExType.
    if ("AddressRegister".equals(property)) {
      return "ID";
    }
    if ("AddressExAddress".equals(property)) {
      return "开始位";
    }
    if ("AddressExType".equals(property)) {
      return "长度";
    }
    if ("AddressRegNo".equals(property)) {
      return "倍率";
    }
    return (String) rs.callSuper(ConfigGacCanIoTagsProcessor.class, "getExcelHeadDisplayName",property);
  }

  /**
   * @param displayName 头部显示名称
   */
  public String getExcelHeadValue(RecordSet rs, String displayName) {
    // Unknown headers go to the parent, so a header text added here also needs its reverse entry
    // in getExcelHeadDisplayName.
    if ("ID".equals(displayName)) {
      return "AddressRegister";
    }
    if ("开始位".equals(displayName)) {
      return "AddressExAddress";
    }
    if ("长度".equals(displayName)) {
      return "AddressExType";
    }
    if ("倍率".equals(displayName)) {
      return "AddressRegNo";
    }
    return (String) rs.callSuper(ConfigGacCanIoTagsProcessor.class, "getExcelHeadValue",displayName);
  }
}
