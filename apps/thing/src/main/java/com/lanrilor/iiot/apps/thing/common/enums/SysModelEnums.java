/*
 * Enumerates the four built-in system model ids with their display names. Offers lookups and id
 * lists for telling system models apart from other models, including a query filter that excludes
 * them.
 */
package com.lanrilor.iiot.apps.thing.common.enums;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum SysModelEnums {
    SYS_THING_MODEL("thing_model", "系统物模型"),
    SYS_SMDC_MODEL("smdc_model", "系统SMDC模型"),
    SYS_DEVICE_MODEL("device_model", "系统设备模型"),
    SYS_FACTORY_MODEL("factory_model", "系统工厂实体模型");

    private String id;
    private String name;

    SysModelEnums(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * A blank or unknown id returns null rather than throwing.
     */
    public static String getNameById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        for (SysModelEnums sysModelEnums : values()) {
            if (sysModelEnums.id.equals(id)) {
                return sysModelEnums.name;
            }
        }
        return null;
    }

    /**
     * getSysModel and getSysModelId build the same result: all four ids in declaration order, in a
     * new mutable list on each call.
     */
    public static List<String> getSysModel() {
        List<String> result = new ArrayList<>();
        for (SysModelEnums model : SysModelEnums.values()) {
            result.add(model.id);
        }
        return result;
    }

    public static List<String> getSysModelExcludeThing() {
        // Returns only the SMDC and device ids, leaving out the factory id as well as the thing
        // id. The returned list is fixed-size.
        return Arrays.asList(SysModelEnums.SYS_SMDC_MODEL.id,
                SysModelEnums.SYS_DEVICE_MODEL.id);
    }

    /**
     * A null id matches no constant and returns false.
     */
    public static Boolean isSystemModel(String modelId) {
        for (SysModelEnums sysModelEnums : values()) {
            if (sysModelEnums.id.equals(modelId)) {
                return true;
            }
        }
        return false;
    }

    public static Filter getNotSystemModelFilter() {
        // Builds a not-in condition on the "id" field listing all four system ids.
        return Filter.notIn("id", getSysModel());
    }

    public static List<String> getSysModelId() {
        List<String> result = new ArrayList<>();
        for (SysModelEnums sysModelEnumItem : SysModelEnums.values()) {
            result.add(sysModelEnumItem.id);
        }
        return result;
    }

}
