/*
 * Maps connection-type strings to constants. The of method matches by exact, case-sensitive string
 * equality and falls back to NULL.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.util.Objects;

public enum ConnectTypeEnums {
    IP("ip"),
    JDBC("jdbc"),
    HTTP("http"),
    NULL("unknown");
    private final String type;

    /**
     * A null input, or any string not equal to a declared value, returns NULL instead of throwing;
     * for example, "JDBC" in upper case returns NULL.
     */
    public static ConnectTypeEnums of(String type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        ConnectTypeEnums[] values = ConnectTypeEnums.values();
        for (ConnectTypeEnums t : values) {
            if (t.type.equals(type)) {
                return t;
            }
        }
        return NULL;
    }
    public String getV() {
        return type;
    }

    ConnectTypeEnums(String value) {
        this.type = value;
    }
}
