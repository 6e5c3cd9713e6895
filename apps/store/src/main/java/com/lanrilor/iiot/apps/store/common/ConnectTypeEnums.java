package com.lanrilor.iiot.apps.store.common;

import java.util.Objects;

public enum ConnectTypeEnums {
    IP("ip"),
    HTTP("http"),
    NULL("unknown");
    private final String type;

    /**
     * Matches the exact value, so "HTTP" does not match "http". null or any unknown text gives
     * NULL and never throws.
     */
    public static ConnectTypeEnums of(String type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        for (ConnectTypeEnums t : ConnectTypeEnums.values()) {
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
