/*
 * Shapes PF4000 tags for the edge JSON and for spreadsheet columns. getJson runs the inherited
 * conversion, then moves the address fields into a nested Address object. getExcelHeadDisplayName
 * and getExcelHeadValue map AddressRegister to and from the header "地址", in opposite directions.
 * getModelFields gives AddressRegister the PF4000 register enum's definition.
 */
package com.lanrilor.iiot.apps.config.model.main.deviceExt;

import com.lanrilor.iiot.apps.config.common.NumberUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SDK.Model(name = "iiot_config_atlas_pf4000_iotags_processor", parent = "iiot_config_base_iotags_processor",
        type = SDK.Model.ModelType.Data,displayName="集中式配置ATLAS PF4000处理器测点模型")
public class ConfigAtlasPf4000IoTagsProcessor extends Model {


    public Map<String, Object> getJson(RecordSet rs, Map<String, Object> tagData,Map<String, Object> deviceData) {
        // The inherited getJson runs first, so the address keys read below must still be present
        // in its output.
        tagData = (Map<String, Object>)rs.callSuper(ConfigAtlasPf4000IoTagsProcessor.class, "getJson",
                tagData,deviceData);

        // 寄存器相关数据
        Map<String, Object> addressPart = new HashMap<>();
        // Keys are removed as they are read, so they appear only under Address. For example,
        // AddressRegister "Torque" and AddressCycle "1000" become Address {Register "Torque",
        // Cycle parseInteger("1000")}.
        addressPart.put("Register", tagData.remove("AddressRegister"));
        // Needs AddressDataType to be a String or null; any other type makes this cast throw
        // ClassCastException.
        String dataType = (String)tagData.remove("AddressDataType");
        addressPart.put("DataType", NumberUtils.parseInteger(dataType));
        // ReadWriteMode is read but not removed, so it appears both at the top level and inside
        // Address.
        addressPart.put("RwMode", tagData.get("ReadWriteMode"));
        addressPart.put("Cycle", NumberUtils.parseInteger(tagData.remove("AddressCycle")));
        // 放置到Address下
        tagData.put("Address", addressPart);

        return tagData;
    }


    public List<String> getExportProperty(RecordSet rs) {
        // A fresh list is built on each call, and the entries keep the order in which they are
        // added here.
        List<String> properties = new ArrayList<>();
        properties.add("PropertyName");         //属性名称
        properties.add("CustomPropertyId");     //测点别名
        properties.add("Name");                 //引用
        properties.add("AddressDataType");      //地址数据类型
        properties.add("AddressRegister");      //地址
        properties.add("ReadWriteMode");        //读写方式
        properties.add("AddressCycle");         //采集频率
        properties.add("IsSaveInitValue");      //启动首次采集
        properties.add("HistoryStore");         //存储方式
        properties.add("Digits");               //小数位(位数)
        properties.add("MinValue");             //最小运行值
        properties.add("MaxValue");             //最大运行值
        properties.add("ReportModeDeadband");   //上报模式差异
        properties.add("LinkTagFullName");      //链接测点
        properties.add("ExtendedDomain");       //拓展域
        properties.add("ConverterMode");        //转换方式
        properties.add("ConvertType");          //转换类型
        properties.add("MinEngineerValue");     //最小工程值
        properties.add("MaxEngineerValue");     //最大工程值
        properties.add("EngineerToIOTagExpression");    //工程值计算公式
        properties.add("IOTagToEngineerExpression");    //变量值计算公式
        properties.add("ValueTable");           //值表
        properties.add("Description");          //描述

        return properties;
    }

    public String getExcelHeadDisplayName(RecordSet rs, String property) {
        // Inverse of getExcelHeadValue for this one field: "AddressRegister" maps to "地址" and
        // back. Other names go to the parent.
        if ("AddressRegister".equals(property)) {
            return "地址";
        } else {
            return (String) rs.callSuper(ConfigAtlasPf4000IoTagsProcessor.class, "getExcelHeadDisplayName",
                    property);
        }
    }

    public String getExcelHeadValue(RecordSet rs, String displayName) {
        if ("地址".equals(displayName)) {
            return "AddressRegister";
        } else {
            return (String) rs.callSuper(ConfigAtlasPf4000IoTagsProcessor.class, "getExcelHeadValue",
                    displayName);
        }
    }


    public Map<String, Object> getModelFields(RecordSet rs) {
        Map<String, Object> fields = (Map<String, Object>)rs.callSuper(ConfigAtlasPf4000IoTagsProcessor.class,
                "getModelFields");

        // Gives AddressRegister the PF4000 enum's definition. If the inherited fields lack
        // AtlasPf4000AddressRegister, the value put here is null.
        fields.put("AddressRegister", fields.get("AtlasPf4000AddressRegister"));
        return fields;
    }

}
