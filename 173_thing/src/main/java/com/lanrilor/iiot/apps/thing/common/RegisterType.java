/*
 * Maps integer register-type codes to constants with display labels, using NULL (code 999) as the
 * fallback for missing or unknown codes.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 注册类型
 */
public enum RegisterType {
    MANU_REGISTER(1, "手动注册"),
    AUTO_REGISTER(2, "自动注册"),
    NULL(999, "未知");

    private final Integer v;
    private final String l;

    /**
     * 根据具体值返回枚举值
     *
     * @param type
     * @return
     */
    public static RegisterType of(Integer type) {
        // Null and unmatched codes both map to NULL, so of never returns null.
        if (Objects.isNull(type)) {
            return NULL;
        }
        RegisterType[] values = values();
        for (RegisterType t : values) {
            // Integer.equals compares by value, so of(2) returns AUTO_REGISTER.
            if (t.v.equals(type)) {
                return t;
            }
        }
        return NULL;
    }

    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }

    RegisterType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

    public static Map<String, String> toLMap() {
        HashMap<String, String> map = new HashMap<>();
        for (RegisterType value : RegisterType.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // Dropping NULL leaves only the "1" and "2" entries, keyed by the code as a string.
        map.remove(NULL.getV().toString());
        return map;
    }
}
