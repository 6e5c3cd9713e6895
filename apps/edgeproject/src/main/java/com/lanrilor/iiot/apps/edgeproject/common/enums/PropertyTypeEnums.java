/*
 * Maps the integer property-type codes 0, 1 and 2 to labelled constants, with NULL (999) as the
 * fallback.
 */
package com.lanrilor.iiot.apps.edgeproject.common.enums;

import java.util.Objects;

public enum PropertyTypeEnums {
    ALL_PROPERTY(0, "全部属性"),
    THING_MODEL_PROPERTY(1, "物模型属性"),
    THING_ENTITY_PROPERTY(2, "物实体属性"),

    NULL(999,"未知");
    ;

    private final Integer v;
    private final String l;

    /**
     * Scans values() in order; a null code, or one matching no constant such as 5, yields NULL
     * rather than throwing.
     */
    public static PropertyTypeEnums of(Integer type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        PropertyTypeEnums[] values = PropertyTypeEnums.values();
        for (PropertyTypeEnums t : values) {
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

    PropertyTypeEnums(Integer value, String label) {
        this.v = value;
        this.l = label;
    }
}
