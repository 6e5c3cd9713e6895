/*
 * Enumerates the three system model ids with display names. It offers lookups by id, id lists, and
 * a Filter that excludes those ids from queries.
 */
package com.lanrilor.iiot.apps.node.common.enums;

import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum SysModelEnums {

    SYS_THING_MODEL("thing_model", "系统物模型"),
    SYS_SMDC_MODEL("smdc_model", "系统SMDC模型"),
    SYS_DEVICE_MODEL("device_model", "系统设备模型");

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
     * A blank id returns null without scanning, and an id with no match also returns null.
     */
    public static String getNameById(String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        for (SysModelEnums sysModelEnums : SysModelEnums.values()) {
            if (sysModelEnums.id.equals(id)) {
                return sysModelEnums.name;
            }
        }
        return null;
    }

    /**
     * Builds a new mutable list of all ids in declaration order: thing_model, smdc_model,
     * device_model.
     */
    public static List<String> getSysModel() {
        List<String> result = new ArrayList<>();
        for (SysModelEnums model : SysModelEnums.values()) {
            result.add(model.id);
        }
        return result;
    }

    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<String> getSysModelExcludeThing() {
        return Arrays.asList(SysModelEnums.SYS_SMDC_MODEL.id,SysModelEnums.SYS_DEVICE_MODEL.id);
    }

    /**
     * Matching is exact and case-sensitive, and a null modelId gives false.
     */
    public static Boolean isSystemModel(String modelId) {
        for (SysModelEnums sysModelEnums : SysModelEnums.values()) {
            if (sysModelEnums.id.equals(modelId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a notIn filter on "id" from all three system ids, so matching records are never
     * system models.
     */
    public static Filter getNotSystemModelFilter() {
        return Filter.notIn("id", getSysModel());
    }

}
