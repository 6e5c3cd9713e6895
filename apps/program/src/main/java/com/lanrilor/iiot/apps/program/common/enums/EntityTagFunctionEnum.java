/*
 * Describes the tag-value script functions offered for one property of a thing and turns them into
 * entries whose path calls iiot.entity with the thing mark and property name.
 * getProgramFunctionList builds the list and leaves out the setter for properties whose source is
 * "2".
 */
package com.lanrilor.iiot.apps.program.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum EntityTagFunctionEnum {
    GET_TAG_VALUE("getTagValue","获取工况值, 参数(物标识, 属性名称(或属性id))"),
    GET_PRE_TAG_VALUE("getPreTagValue","获取测点上一条工况值, 参数(物标识, 属性名称(或属性id))"),
    SET_TAG_VALUE("setTagValue","设置工况值, 参数(物标识, 属性名称(或属性id), 值)"),
    GET_TAG_QS("getTagQs","获取工况质量戳, 参数(物标识, 属性名称(或属性id))"),
    GET_TAG_TS("getTagTs","获取工况生成时间戳, 参数(物标识, 属性名称(或属性id))"),
    GET_PRE_TAG_TS("getPreTagTs","获取上一条工况生成时间戳, 参数(物标识, 属性名称(或属性id))"),
    GET_TAG_CLOUD_TS("getTagCloudTs","获取工况入云时间戳, 参数(物标识, 属性名称(或属性id))"),
    GET_TAG_BASIC_TS("getTagBasicTs","获取工况基准时间戳, 参数(物标识, 属性名称(或属性id))"),

    ;

    private String name;
    private String describe;

    EntityTagFunctionEnum(String name, String describe) {
        this.name = name;
        this.describe = describe;
    }

    /**
     * For mark "m1" and property "temp", GET_TAG_VALUE gives id "m1_temp_getTagValue" and path
     * iiot.entity.getTagValue("m1","temp"); the label is the function name itself.
     */
    public Map toProgramFunction(String entityMark, String propertyName) {
        Map programFunction = new HashMap<>();
        programFunction.put("id",entityMark+"_"+propertyName+"_"+this.name);
        programFunction.put("label",this.name);
        if (this.SET_TAG_VALUE != this) {
            programFunction.put("path","iiot.entity."+this.name+"(\""+entityMark+"\",\""+propertyName+"\")");
        }else {
            programFunction.put("path","iiot.entity."+this.name+"(\""+entityMark+"\",\""+propertyName+"\",)");
        }
        programFunction.put("describe",programFunction.get("path")+"\n\n"+describe);
        return programFunction;
    }

    /**
     * A null propertySource never matches "2", so it yields all eight entries, while "2" yields
     * seven.
     */
    public static List<Map> getProgramFunctionList(String entityMark, String propertyName, String propertySource) {
        List<Map> result = new ArrayList<>();
        for(EntityTagFunctionEnum entityTagFunctionEnum : values()){
            //属性来源为 2 时不提供设置值函数
            if ("2".equals(propertySource) && EntityTagFunctionEnum.SET_TAG_VALUE.equals(entityTagFunctionEnum)) {
                continue;
            }
            Map programFunction = entityTagFunctionEnum.toProgramFunction(entityMark, propertyName);
            result.add(programFunction);
        }
        return result;
    }
}
