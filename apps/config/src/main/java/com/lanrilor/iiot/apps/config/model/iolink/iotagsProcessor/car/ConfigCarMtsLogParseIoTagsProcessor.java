/*
 * Specializes the base IO-tag processor model for mts_log_parse tags, with the same row shape as
 * the avl_log_parse processor. getJson lets the parent build the row, then moves the register and
 * data type into a nested Address. The export list and the paired header lookups give only
 * AddressRegister a special header.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor.car;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(
    name = "iiot_config_car_mts_log_parse_iotags_processor",
    parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
    displayName = "集中式配置仪器 mts_log_parse处理器测点模型")
public class ConfigCarMtsLogParseIoTagsProcessor extends Model {
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
    // The parent populates rowData first. The block below only relocates two address keys, so it
    // depends on this call coming first.
    rowData = (Map<String, Object>) rs.callSuper(ConfigCarMtsLogParseIoTagsProcessor.class, "getJson", rowData, rowExtParam);

    // 对属性名进行调整
    Map<String, Object> rowMap = new HashMap<>();
    // {
    //      "Register": "A000010101",
    //      "DataType": 0
    // }
    {
      // A000010101
      rowMap.put("Register", rowData.remove("AddressRegister"));
      // Bit - 0
      String dataTypeString = (String) rowData.remove("AddressDataType");
      // 0
      rowMap.put("DataType", NumberUtils.parseInteger(dataTypeString));
    }
    // Added after both removals, so the output holds the address only in this nested form.
    rowData.put("Address", rowMap);

    return rowData;
  }

  public List<String> getExportProperty(RecordSet rs) {
    // A fresh list on each call. It has no ReadWriteMode or RegNo column, since getJson uses
    // neither.
    List<String> fields = new ArrayList<>();
    fields.add("PropertyName");
    fields.add("CustomPropertyId");
    fields.add("Name");

    fields.add("AddressDataType");
    fields.add("AddressRegister");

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

  public String getExcelHeadDisplayName(RecordSet rs, String fieldName) {
    // Must match the header checked in getExcelHeadValue, so that AddressRegister survives an
    // export and import round trip.
    if ("AddressRegister".equals(fieldName)) {
      return "属性";
    }
    return (String) rs.callSuper(ConfigCarMtsLogParseIoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
  }

  public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
    // Inverse lookup: this header returns AddressRegister, and all others fall through to the
    // parent.
    if ("属性".equals(fieldDisplayName)) {
      return "AddressRegister";
    }
    return (String) rs.callSuper(ConfigCarMtsLogParseIoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
  }
}
