/*
 * Lists the registration modes, manual (1) and auto (2), each with a Chinese label, plus NULL
 * (999) for anything else. of() scans all the constants and falls back to NULL for a null or
 * unmatched code. toLMap() maps code strings to labels without the NULL entry, giving {"1": 手动注册,
 * "2": 自动注册}.
 */
package com.lanrilor.iiot.apps.edgeproject.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 注册方式
 */
public enum RegisterType {
    MANU_REGISTER(1, "手动注册"),
    AUTO_REGISTER(2, "自动注册"),
    NULL(999,"未知");

    private final Integer value;
    private final String label;


    public static RegisterType of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        } else {
            RegisterType[] values = RegisterType.values();
            for (RegisterType t : values) {
                // Matching is by Integer value, so a boxed or unboxed 1 both return MANU_REGISTER.
                if (t.value.equals(type)) {
                    return t;
                }
            }
        }
        return NULL;
    }

    public Integer getV() {
        return value;
    }

    public String getL() {
        return label;
    }

    RegisterType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Map<String,String> toLMap(){
        HashMap<String, String> map = new HashMap<>();
        for (RegisterType value : RegisterType.values()) {
            map.put(value.getV().toString(),value.getL());
        }
        // Removing key "999" keeps the unknown constant out of any choice list built from this
        // map.
        map.remove(NULL.getV().toString());
        return map;
    }

}
