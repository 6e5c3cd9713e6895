/*
 * Specializes the base IO-tag processor model for maha tags. getJson lets the parent build the
 * row, then nests register, RegNo and data type under Address, with no read/write mode. The export
 * list includes AddressRegNo. getExcelHeadDisplayName and getExcelHeadValue map the two address
 * fields to their own headers and back, deferring other fields to the parent.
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
    name = "iiot_config_car_maha_iotags_processor",
    parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,
    displayName = "集中式配置仪器 maha处理器测点模型")
public class ConfigCarMahaIoTagsProcessor extends Model {
  public Map<String, Object> getJson(RecordSet rs, Map<String, Object> rowData, Map<String, Object> rowExtParam) {
    // Must precede the reshaping, which removes keys that the parent's row is expected to contain.
    rowData = (Map<String, Object>) rs.callSuper(ConfigCarMahaIoTagsProcessor.class, "getJson", rowData, rowExtParam);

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
    }
    // Written last, after the removals, so Address is the single home of the address data.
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
    // AddressRegNo is the third address column. There is no ReadWriteMode column, matching
    // getJson, which adds no RwMode.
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
    // Headers for AddressRegister and AddressRegNo must mirror the strings tested in
    // getExcelHeadValue, or import would hand these columns to the parent's lookup instead.
    if ("AddressRegister".equals(fieldName)) {
      return "命令";
    }
    if ("AddressRegNo".equals(fieldName)) {
      return "序号";
    }
    return (String) rs.callSuper(ConfigCarMahaIoTagsProcessor.class, "getExcelHeadDisplayName", fieldName);
  }

  public String getExcelHeadValue(RecordSet rs, String fieldDisplayName) {
    // Reverse of the mapping above: each of the two headers yields its field name, and any other
    // header is resolved by the parent.
    if ("命令".equals(fieldDisplayName)) {
      return "AddressRegister";
    }
    if ("序号".equals(fieldDisplayName)) {
      return "AddressRegNo";
    }
    return (String) rs.callSuper(ConfigCarMahaIoTagsProcessor.class, "getExcelHeadValue", fieldDisplayName);
  }
}
