/*
 * Lists the fields of a custom property that a script can read, each constant becoming a map entry
 * whose path calls iiot.entity.getPropertyValue for one field. toProgramFunctionList expands every
 * constant for a given thing mark and property id. The map keys match the fields of
 * ProgramFunction, so these entries fit as leaves under a ProgramProperty.
 */
package com.lanrilor.iiot.apps.program.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EntityPropertyFunctionEnum {
    PROPERTY_NAME("getPropertyValue","name","名称","获取属性名称, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_data_type("getPropertyValue","data_type","数据类型","获取数据类型, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_read_write_conf("getPropertyValue","read_write_conf","读写设置","获取读写设置, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_status("getPropertyValue","status","启用状态","获取启用状态, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_property_source("getPropertyValue","property_source","属性来源","获取属性来源, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_is_linear_relationship("getPropertyValue","is_linear_relationship","线性关系","获取线性关系, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_trigger_mode("getPropertyValue","trigger_mode","触发方式","获取触发方式, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_trigger_second("getPropertyValue","trigger_second","时间窗口","获取时间窗口, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_linear_relationship_exp("getPropertyValue","linear_relationship_exp","表达式","获取表达式, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_multi_power("getPropertyValue","multi_power","倍率","获取倍率, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_offset("getPropertyValue","offset","偏移值","获取偏移值, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_constant("getPropertyValue","constant","常量","获取常量, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_value_map("getPropertyValue","value_map","数值定义","获取数值定义, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_decimal_digits("getPropertyValue","decimal_digits","小数点保留位数","获取小数点保留位数, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_data_save_mode("getPropertyValue","data_save_mode","保存策略","获取保存策略, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_cycle_save_second("getPropertyValue","cycle_save_second","周期间隔","获取周期间隔, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_default_value("getPropertyValue","default_value","初始值","获取初始值, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_length("getPropertyValue","length","数据长度","获取数据长度, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_unit("getPropertyValue","unit","工程单位","获取工程单位, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_min_value("getPropertyValue","min_value","最小值","获取最小值, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_max_value("getPropertyValue","max_value","最大值","获取最大值, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_labels("getPropertyValue","labels","标签","获取标签, 参数(物标识, 属性id, 属性字段)"),
    PROPERTY_description("getPropertyValue","description","描述","获取描述, 参数(物标识, 属性id, 属性字段)"),


    ;

    /**
     * Script function named in the path; every constant uses getPropertyValue.
     */
    private String name;
    /**
     * Property field passed as the third argument and used in the id.
     */
    private String property;
    /**
     * Display text for the entry's label.
     */
    private String label;
    /**
     * Help text appended after the path in describe.
     */
    private String describe;

    EntityPropertyFunctionEnum(String name, String property, String label, String describe) {
        this.name = name;
        this.property = property;
        this.label = label;
        this.describe = describe;
    }

    /**
     * Builds the id from the field rather than the function name, because all constants share
     * getPropertyValue and the name alone would give every entry the same id. For mark "pump1",
     * property id "p7" and PROPERTY_unit this gives id "pump1_p7_unit" and path
     * iiot.entity.getPropertyValue("pump1","p7", "unit").
     */
    public Map toProgramFunction(String mark, String customPropertyId) {
        Map programFunction = new HashMap<>();
        programFunction.put("id",mark+"_"+customPropertyId+"_"+this.property);
        programFunction.put("label",label);
        programFunction.put("path",String.format("iiot.entity.%s(\"%s\",\"%s\", \"%s\")", this.name, mark, customPropertyId, this.property));
        programFunction.put("describe",programFunction.get("path")+"\n\n"+describe);
        return programFunction;
    }

    /**
     * Returns one map per constant in declaration order, 23 in all, each with a distinct id for
     * the same mark and property id.
     */
    public static List<Map> toProgramFunctionList(String entityMark, String customPropertyId) {
        List<Map> result = new ArrayList<>();
        for(EntityPropertyFunctionEnum entityPropertyFunctionEnum : values()){
            Map programFunction = entityPropertyFunctionEnum.toProgramFunction(entityMark, customPropertyId);
            result.add(programFunction);
        }
        return result;
    }

}
