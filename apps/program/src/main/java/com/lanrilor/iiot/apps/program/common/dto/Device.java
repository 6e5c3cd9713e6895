/*
 * Builds Device objects from generic record maps, one field per key of the same name, and
 * fromMapList does this for each map in a list. Keys that are missing leave their fields null.
 * Most values are cast straight to String, so a value of another type throws ClassCastException.
 * group_id is read through MapUtils.getString, so any non-null value becomes its string form.
 */
package com.lanrilor.iiot.apps.program.common.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;

/**
 * 物对象(设备)
 */

public class Device {
    /**
     * 物对象id
     */
    public String id;

    /**
     * 物对象名称
     */
    public String name;

    /**
     * 物对象对应的物模型id
     */
    public String model_id;

    /**
     * 类型
     */
    public String entity_type;

    /**
     * 物对象编号
     */
    public String mark;

    /**
     * 网关
     */
    public String gateway;

    /**
     * 项目id
     */
    public String project_id;

    /**
     * 标签
     */
    public String labels;

    /**
     * 描述
     */
    public String description;

    /**
     * 网络模式
     */
    public String networkmode;

    /**
     * 消息标识
     */
    public String message_mark;

    /**
     * 生产厂商
     */
    public String manufactor;

    /**
     * 型号
     */
    public String model_number;

    /**
     * 固件版本
     */
    public String firmware_version;

    /**
     * 硬件版本
     */
    public String hardware_version;

    /**
     * 分类
     */
    public List<String> category;

    /**
     * 群组id
     */
    public String group_id;

    /**
     * A null map throws NullPointerException at the first get.
     */
    public static Device fromMap(Map<String, Object> map) {
        Device device = new Device();
        device.id = (String) map.get("id");

        device.name = (String) map.get("name");

        device.model_id = (String) map.get("model_id");

        device.entity_type = (String) map.get("entity_type");

        device.mark = (String) map.get("mark");

        device.gateway = (String) map.get("gateway");

        device.project_id = (String) map.get("project_id");

        device.labels = (String) map.get("labels");

        device.description = (String) map.get("description");

        device.networkmode = (String) map.get("networkmode");

        device.message_mark = (String) map.get("message_mark");

        device.manufactor = (String) map.get("manufactor");

        device.model_number = (String) map.get("model_number");

        device.firmware_version = (String) map.get("firmware_version");

        device.hardware_version = (String) map.get("hardware_version");

        // Unchecked cast: the field holds the map's own list, and its elements are not checked to
        // be Strings until they are read.
        device.category = (List<String>) map.get("category");

        // Unlike the casts above, this converts the value, so a Long 42 becomes "42", and null
        // stays null.
        device.group_id = MapUtils.getString(map, "group_id");

        return device;
    }

    /**
     * A null input gives an empty, mutable list instead of null. Order is kept, and a null element
     * in the list makes fromMap throw.
     */
    public static List<Device> fromMapList(List<Map<String, Object>> entityList) {
        if (entityList == null) {
            return new ArrayList<>();
        }
        List<Device> deviceList = new ArrayList<>();
        Device device;
        for (Map<String, Object> entityMap : entityList) {
            device = Device.fromMap(entityMap);
            deviceList.add(device);
        }
        return deviceList;
    }
}
