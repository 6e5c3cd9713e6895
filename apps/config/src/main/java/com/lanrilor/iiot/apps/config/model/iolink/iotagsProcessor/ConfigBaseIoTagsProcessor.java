/*
 * Converts a stored tag record into the form a runtime program needs, and maps spreadsheet headers
 * to field names in both directions. getJson edits the caller's map in place: it strips
 * bookkeeping keys, parses ReadWriteMode and ConverterMode, derives ClassType and value ranges
 * from AddressDataType, then drops the ranges for types that carry none. Device processors run
 * this getJson first through callSuper and then fold address fields into a nested Address map, so
 * AddressDataType is left in the map for them.
 */
package com.lanrilor.iiot.apps.config.model.iolink.iotagsProcessor;

import com.lanrilor.iiot.apps.config.common.enums.ExportTagNameEnums;
import com.lanrilor.iiot.apps.config.common.enums.IoTagDataTypeEnums;
import com.lanrilor.iiot.apps.config.model.utils.ModelFieldUtils;
import com.lanrilor.iiot.apps.config.model.utils.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 集中式配置标签处理器
 * 处理不同模块之间出入导处理
 */
@SDK.Model(name = "iiot_config_base_iotags_processor", type = SDK.Model.ModelType.Data,displayName = "集中式配置基础测点的处理器模型")
public class ConfigBaseIoTagsProcessor extends Model {

    /**
     * 将标签数据数据库格式转为程序所需格式
     */
    public Map<String,Object> getJson(final RecordSet rs, Map<String,Object> tagData, Map<String,Object> deviceData) {
        // A null record yields null instead of a map; otherwise the same map object is modified
        // and returned.
        if (tagData==null) return null;
        // clear field
        tagData.remove("id");
        // Identity, tenant, audit and report-mode keys are removed so they do not reach the
        // runtime output.
        tagData.remove("EntityId");
        tagData.remove("tenant_id");
        tagData.remove("create_user");
        tagData.remove("create_date");
        tagData.remove("update_user");
        tagData.remove("update_date");
        tagData.remove("CustomPropertyId");
        tagData.remove("ReportModeType");
        tagData.remove("ReportModeInterval");
        tagData.remove("ReportModeDeadband");
        tagData.remove("DeviceType");
        // property type
        tagData.put("ReadWriteMode", NumberUtils.parseInteger(tagData.remove("ReadWriteMode")));
        // class type
        tagData.put("ClassType", IoTagDataTypeEnums.getClassType((String) tagData.get("AddressDataType")));
        // ValueTable is reset to an empty map when missing or blank
        if(tagData.get("ValueTable") == null || StringUtils.isBlank(tagData.get("ValueTable").toString()))
            tagData.put("ValueTable", new HashMap<String, Object>());
        // MinValue
        tagData.put("MinValue", IoTagDataTypeEnums.getMinValue((String) tagData.get("AddressDataType"), (String) tagData.get("MinValue")));
        // MaxValue
        tagData.put("MaxValue", IoTagDataTypeEnums.getMaxValue((String) tagData.get("AddressDataType"), (String) tagData.get("MaxValue")));
        // MinEngineerValue
        tagData.put("MinEngineerValue", IoTagDataTypeEnums.getMinValue((String) tagData.get("AddressDataType"), (String) tagData.get("MinEngineerValue")));
        // MaxEngineerValue
        tagData.put("MaxEngineerValue", IoTagDataTypeEnums.getMaxValue((String) tagData.get("AddressDataType"), (String) tagData.get("MaxEngineerValue")));
        // 是否保存关机值
        if (tagData.containsKey("IsSaveInitValue") && !(Boolean) tagData.get("IsSaveInitValue"))
            tagData.remove("IsSaveInitValue");
        // data types that carry no min/max values
        List<String> dataTypeList = Arrays.asList("0", "4", "14");
        // The check uses String equality, so it matches only when AddressDataType is the text "0",
        // "4" or "14"; for "4" the four range values computed just above are discarded. It must
        // come after those puts, or they would add the keys back.
        if (dataTypeList.contains(tagData.get("AddressDataType"))) {
            tagData.remove("MinValue");
            tagData.remove("MaxValue");
            tagData.remove("MaxEngineerValue");
            tagData.remove("MinEngineerValue");
        }
        if (tagData.containsKey("ConverterMode")) {
            try {
                // A missing, blank or unparsable ConverterMode ends up as 0: a null result is
                // replaced here, and any exception from parsing is caught below.
                Integer converterMode = NumberUtils.parseInteger(tagData.get("ConverterMode"));
                if (converterMode == null) {
                    converterMode = 0;
                }
                tagData.put("ConverterMode", converterMode);
            } catch (Exception ex) {
                tagData.put("ConverterMode", 0);
            }
        }
        return tagData;
    }
    /**
     * 标签导出表头与数据字段名的映射
     */
    public String getExcelHeadDisplayName(final RecordSet rs, String property) {
        // Export header text comes from ExportTagNameEnums, and getExcelHeadValue below does the
        // reverse lookup for import.
        return ExportTagNameEnums.getNameByProperty(property);
    }
    /**
     * 标签导入表头与数据字段名的映射
     */
    public String getExcelHeadValue(final RecordSet rs, String displayName) {
        return ExportTagNameEnums.getPropertyByName(displayName);
    }
    /**
     * 获取不同标签类型模型的字段，用于派生模型
     */
    public Map<String,Object> getModelFields(final RecordSet rs){
        // Fields are read from the iiot_config_base_iotags model; device processors take this map
        // and rename their own register key to AddressRegister.
        return ModelFieldUtils.getFieldsMap(rs,"iiot_config_base_iotags");
    }
}
