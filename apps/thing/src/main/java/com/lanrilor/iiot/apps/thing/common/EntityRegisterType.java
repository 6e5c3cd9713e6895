/*
 * Lists how a thing entity was registered, manually or automatically, each with an integer code
 * and a label. of resolves a stored code and gives NULL for null or unknown codes. toLMap gives
 * code-to-label pairs without NULL.
 */
package com.lanrilor.iiot.apps.thing.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 物实例注册类型
 *
 */
public enum EntityRegisterType {
    /**
     * 手动注册
     */
    MANU_REGISTER(1, "手动注册"),
    /**
     * 自动注册
     */
    AUTO_REGISTER(2, "自动注册"),
    /**
     * 未知
     */
    NULL(999, "未知");

    private final Integer value;
    private final String label;

    /**
     * E.g. of(2) returns AUTO_REGISTER, while of(3) or of(null) returns NULL.
     */
    public static EntityRegisterType of(Integer type) {
        if (Objects.isNull(type)) {
            return EntityRegisterType.NULL;
        }
        EntityRegisterType[] values = EntityRegisterType.values();
        for (EntityRegisterType t : values) {
            if (t.value.equals(type)) {
                return t;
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

    EntityRegisterType(Integer value, String label) {
        this.value = value;
        this.label = label;
    }

    public static Map<String, String> toLMap() {
        HashMap<String, String> map = new HashMap<>();
        for (EntityRegisterType value : EntityRegisterType.values()) {
            map.put(value.getV().toString(), value.getL());
        }
        // Removing key "999" leaves only "1" and "2".
        map.remove(NULL.getV().toString());
        return map;
    }
}
