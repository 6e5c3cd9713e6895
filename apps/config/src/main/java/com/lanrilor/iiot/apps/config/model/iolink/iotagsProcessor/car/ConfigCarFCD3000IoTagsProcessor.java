/*
 * Specializes the base IO-tag processor model for FCD3000 tags, whose address has a register plus
 * a RegNo. getJson nests register, RegNo, data type and read/write mode under Address after the
 * parent builds the row. The export list adds AddressRegNo. The two header lookups give
 * AddressRegister and AddressRegNo their own headers in both directions.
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
        name = "iiot_config_car_fcd3000_iotags_processor",
        parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
        displayName = "集中式配置仪器 fcd3000理器测点模型")
public class ConfigCarFCD3000IoTagsProcessor extends Model {
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
    // The parent's getJson must run first, because the block below takes its address keys out of
    // the row the parent returned.
    rowData = (Map<String, Object>) rs.callSuper(ConfigCarFCD3000IoTagsProcessor.class, "getJson", rowData, rowExtParam);

    // 对属性名进行调整
    Map<String, Object> rowMap = new HashMap<>();
    // {
    //      "Register": "A000010101",
    //      "DataType": 0,
    //      "RegNo": 2
    // }
    {
      // A000010101
      rowMap.put("Register", rowData.remove("AddressRegister"));
      // RegNo 0
      rowMap.put("RegNo", rowData.remove("AddressRegNo"));
      // Bit - 0
      String dataTypeString = (String) rowData.remove("AddressDataType");
      // 0
      rowMap.put("DataType", NumberUtils.parseInteger(dataTypeString));
      // ReadWriteMode is copied with get, so it stays at top level as well as appearing as
      // Address.RwMode. The export list below has no ReadWriteMode column.
      rowMap.put("RwMode", rowData.get("ReadWriteMode"));
    }
    rowData.put("Address", rowMap);

    return rowData;
  }

  public List<String> getExportProperty(RecordSet rs) {
    List<String> fields = new ArrayList<>();
    fields.add("PropertyName");
    fields.add("CustomPropertyId");
    fields.add("Name");

    fields.add("AddressDataType");
    fields.add("AddressRegister");
    // AddressRegNo follows AddressRegister and takes the place where the FC processors list
    // ReadWriteMode.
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

  public String getExcelHeadDisplayName(RecordSet rs, String fieldName) {
    // Two fields get processor-specific headers here. Each string must match its counterpart in
    // getExcelHeadValue so that import restores the same field name.
    if ("AddressRegister".equals(fieldName)) {
      return "通道名称";
    }
    if ("AddressRegNo".equals(fieldName)) {
      return "通道属性";
    }
    return (String) rs.callSuper(ConfigCarFCD3000IoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
  }

  public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
    // Each special header maps back to exactly one field, AddressRegister or AddressRegNo; others
    // go to the parent.
    if ("通道名称".equals(fieldDisplayName)) {
      return "AddressRegister";
    }
    if ("通道属性".equals(fieldDisplayName)) {
      return "AddressRegNo";
    }
    return (String) rs.callSuper(ConfigCarFCD3000IoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
  }
}
