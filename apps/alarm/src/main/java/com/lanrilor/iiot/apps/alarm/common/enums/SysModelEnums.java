/*
 * Lists the built-in system model ids with their display names. It offers lookups by id, the list
 * of all ids, and a filter that keeps only non-system models.
 */
package com.lanrilor.iiot.apps.alarm.common.enums;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 模型枚举信息
 */
public enum SysModelEnums {

    SYS_THING_MODEL("thing_model", "系统物模型"),
    SYS_SMDC_MODEL("smdc_model", "系统SMDC模型"),
    SYS_DEVICE_MODEL("device_model", "系统设备模型"),
    SYS_FACTORY_MODEL("factory_model", "系统工厂实体模型")
    ;

    SysModelEnums(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * 模型ID
     */
    private String id;

    /**
     * 模型名称
     */
    private String name;

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * 获取系统模型名称
     *
     * @param id modelId
     * @return 名称
     */
    public static String getNameById(String id) {
        // Blank ids return null early; any other unmatched id also yields null.
        if (StringUtils.isBlank(id)) {
            return null;
        }

        for (SysModelEnums value : SysModelEnums.values()) {
            if (value.id.equals(id)) {
                return value.name;
            }
        }

        return null;
    }

    /**
     * 获取系统内置模型
     *
     * @return List
     */
    public static List<String> getSysModel() {
        List<String> result = new ArrayList<>();
        for (SysModelEnums m : SysModelEnums.values()) {
            result.add(m.getId());
        }
        return result;
    }

    /**
     * 获取系统模型(排除物模型)
     */
    public static List<String> getSysModelExcludeThing() {
        // Returns only the smdc and device ids, so factory_model is left out here as well as
        // thing_model.
        return Arrays.asList(SysModelEnums.SYS_SMDC_MODEL.getId(), SysModelEnums.SYS_DEVICE_MODEL.getId());
    }

    /**
     * 判断模型是否为系统模型
     *
     * @param modelId modelId
     * @return true or false
     */
    public static Boolean isSystemModel(String modelId) {
        // Exact, case-sensitive comparison. A null modelId matches nothing and gives false.
        for (SysModelEnums value : SysModelEnums.values()) {
            if (value.id.equals(modelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取非系统模型过滤条件
     * 系统模型模型ID取自枚举类型{@link SysModelEnums}
     */
    public static Filter getNotSystemModelFilter() {
        // Built from every constant through getSysModel, so adding an enum value automatically
        // excludes it from this "id not in" filter.
        return Filter.notIn("id", SysModelEnums.getSysModel());
    }
}
