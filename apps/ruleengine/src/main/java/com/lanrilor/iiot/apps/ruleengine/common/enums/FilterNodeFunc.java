/*
 * Lists the operations a filter node can apply, each with the code string used in configuration
 * and a Chinese display label. of maps a stored code back to a constant, and toMap builds the
 * code-to-label list.
 */
package com.lanrilor.iiot.apps.ruleengine.common.enums;

import java.util.LinkedHashMap;
import java.util.Map;

public enum FilterNodeFunc {

    RBE("rbe", "阻塞到值变化"),
    RBEI("rbei", "阻塞到值变化(忽略初始值)"),
    DEADBANDEQ("deadbandEq", "除非值变化大于或等于"),
    DEADBAND("deadband", "除非值变化大于"),
    NARROWBANDEQ("narrowbandEq", "如果值变化大于或等于则阻塞"),
    NARROWBAND("narrowband", "如果值变化大于则阻塞"),
    EQUAL("equal", "等于"),
    NOTEQUAL("notequal", "不等于"),
    CONTAIN("contain", "包含"),
    NOTCONTAIN("notcontain", "不包含");

    private final String code;
    private final String desc;

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    FilterNodeFunc(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Matching is exact and case-sensitive, and a null or unknown code falls back to RBEI instead
     * of failing; for example "rbe" gives RBE but "RBE" gives RBEI.
     */
    public static FilterNodeFunc of(String code) {
        if (code != null) {
            for (FilterNodeFunc func : FilterNodeFunc.values()) {
                if (func.code.equals(code)) {
                    return func;
                }
            }
        }
        return RBEI;
    }

    public static Map<String, String> toMap() {
        // LinkedHashMap keeps declaration order, so callers get rbe first and notcontain last.
        Map<String, String> map = new LinkedHashMap<>();
        for (FilterNodeFunc value : FilterNodeFunc.values()) {
            map.put(value.getCode(), value.getDesc());
        }
        return map;
    }
}
