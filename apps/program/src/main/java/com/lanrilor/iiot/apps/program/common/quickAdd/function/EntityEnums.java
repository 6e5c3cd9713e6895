/*
 * Builds the device-related script functions offered for quick insertion, each constant holding an
 * id, a display label, a call template and help text. getFunctionList turns every constant, in
 * declaration order, into a map with the keys id, label, path and describe. The describe value
 * comes from getDescribe, which puts the call template first. For constants whose flag stays true,
 * it then appends a fixed list of device fields. The two tag-value constants pass false, so their
 * help text ends after their own sentence.
 */
package com.lanrilor.iiot.apps.program.common.quickAdd.function;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum  EntityEnums {
    GET_DEVICE("iiot_getDevice", "获取设备", "iiot.getDevice(\"#物实体id/物标识#\")", "根据物实体id或者物标识获取设备，返回值：Device实体，Device实体包含的字段："),
    GET_DEVICES_BY_LABEL("getDevicesByLabel", "根据标签获取设备", "iiot.getDevicesByLabel(\"#标签#\")", "根据标签获取设备，返回值：List<Device>，Device实体包含的字段："),
    GET_DEVICES_BY_MODEL("getDevicesByModel", "根据物模型获取设备", "iiot.getDevicesByModel(\"#物模型名称(或物模型id)#\")", "根据物模型名称(或物模型id)获取设备，返回值：List<Device>，Device实体包含的字段："),
    GET_DEVICES_BY_GATEWAY("getDevicesByGateway", "根据网关获取设备", "iiot.getDevicesByGateway(\"#网关id(或网关物标识)#\")", "根据网关id(或网关物标识)获取设备，返回值：List<Device>，Device实体包含的字段："),
    GET_TAGVALUE_BY_ENTITY("getTagValueByEntity", "获取设备工况", "iiot.entity.getTagValueByEntity(\"实体id\", [\"属性id\"])", "根据设备id, 属性id列表批量返回设备工况, 返回结果是个Map, 结构是<属性id:值>", false),
    SET_TAGVALUE_BY_ENTITY("setTagValueByEntity", "设置设备工况", "iiot.entity.setTagValueByEntity(\"实体id\", [\"属性id\":\"值\"])", "根据设备id, 设置多个属性的值，参数为: 实体id, <属性id:值>", false),
    ;
    private String id;
    private String label;
    private String path;
    private String describe;
    /**
     * Starts as true, so constants built with the four-argument constructor get the device field
     * list. Because this is a boxed Boolean, a null passed here would make getDescribe throw a
     * NullPointerException when it unboxes the flag.
     */
    private Boolean describeNeedDevice = true;

    EntityEnums(String id, String label, String path, String describe) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.describe = describe;
    }

    /**
     * Field initializers run before this body, so the passed flag replaces the default true.
     */
    EntityEnums(String id, String label, String path, String describe, Boolean describeNeedDevice) {
        this.id = id;
        this.label = label;
        this.path = path;
        this.describe = describe;
        this.describeNeedDevice = describeNeedDevice;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }

    /**
     * The result is the template, a blank line, then the sentence. For GET_DEVICE, the sentence
     * ends in a colon and the field list follows it directly, one field per line.
     */
    public String getDescribe() {
        if(describeNeedDevice) {
            return path + "\n\n" + describe + getDeviceDesc();
        }
        return path + "\n\n" + describe;
    }

    /**
     * Each entry begins with a newline, so the first field starts below the colon-ended sentence.
     * The final newline ends the text on an empty line.
     */
    private String getDeviceDesc() {
        return "\nid:设备id" +
                "\nname:设备名称" +
                "\nmodel_id:物模型id" +
                "\nentity_type:实体类型" +
                "\nmark:物标识" +
                "\ngateway:所属网关" +
                "\nproject_id:所属项目" +
                "\nlabels:标签" +
                "\ndescription:描述" +
                "\nnetworkmode:连接方式" +
                "\nmessage_mark:通讯标识" +
                "\nmanufactor:厂商" +
                "\nmodel_number:型号" +
                "\nfirmware_version:固件版本号" +
                "\nhardware_version:硬件版本号" +
                "\ncategory:分类" +
                "\ngroup_id:分组" +
                "\n";
    }


    /**
     * A new raw HashMap is built per constant, so callers may change the maps without touching the
     * enum. This yields six maps in declaration order.
     */
    public static List<Map> getFunctionList() {
        return Arrays.stream(EntityEnums.values()).map(bean -> {
            Map programSysFunc=  new HashMap();
            programSysFunc.put("id",bean.getId());
            programSysFunc.put("label",bean.getLabel());
            programSysFunc.put("path",bean.getPath());
            programSysFunc.put("describe",bean.getDescribe());
            return programSysFunc;
        }).collect(Collectors.toList());
    }
}
