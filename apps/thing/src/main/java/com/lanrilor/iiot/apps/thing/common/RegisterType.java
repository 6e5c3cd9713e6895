/*
 * Maps integer registration codes to constants with display labels; of returns NULL for a null or
 * unmatched code, and toLMap builds a code-to-label map without that fallback.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum RegisterType {

    MANU_REGISTER(1, "手动注册"),
    AUTO_REGISTER(2, "自动注册"),
    AI_REGISTER(3, "智能体注册"),
    NULL(999, "未知"),
    ;
    private final Integer v;
    private final String l;

    public static RegisterType of(final Integer type) {
        if (Objects.isNull(type)) {
            return RegisterType.NULL;
        }
        final RegisterType[] values = values();
        for (final RegisterType t : values) {
            // Integer equals compares values, so of(2) gives AUTO_REGISTER while of(5) falls
            // through to NULL.
            if (t.v.equals(type)) {
                return t;
            }
        }
        return RegisterType.NULL;
    }

    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }

    RegisterType(final Integer value, final String label) {
        v = value;
        l = label;
    }

    public static Map<String,String> toLMap() {
        Map<String,String> map = new HashMap<>();
        for (RegisterType value : values()) {
            map.put(value.getV().toString(),value.getL());
        }
        // Drops key "999" so only real registration types remain.
        map.remove(RegisterType.NULL.getV().toString());
        return map;
    }

}
