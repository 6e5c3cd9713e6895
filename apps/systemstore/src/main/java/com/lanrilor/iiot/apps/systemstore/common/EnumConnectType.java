/*
 * Lists how a stored database configuration is reached, by host address or by JDBC URL, with NULL
 * as the fallback for anything not recognised.
 */
package com.lanrilor.iiot.apps.systemstore.common;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public enum EnumConnectType {
    IP("ip","使用主机地址"),
    JDBC("jdbc","使用JDBC"),
    NULL("unknown","未知"),
    ;

    /**
     * Compares the type code exactly, and null or any unmatched code yields NULL, never null, so
     * callers can compare the result with equals.
     */
    public static EnumConnectType of(String type) {
        if (Objects.isNull(type)) {
            return EnumConnectType.NULL;
        }
        EnumConnectType[] values = EnumConnectType.values();
        for (EnumConnectType st : values) {
            if (st.type.equals(type)) {
                return st;
            }
        }
        return EnumConnectType.NULL;
    }

    /**
     * 类型
     */
    private final String type;
    /**
     * 名称
     */
    private final String name;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    EnumConnectType(String type, String name) {
        this.type = type;
        this.name = name;
    }

    /**
     * Builds a type-to-display-name map of the types that can be chosen, removing the NULL entry
     * after the loop so that unknown is not offered.
     */
    public static Map<String,String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for (EnumConnectType value : EnumConnectType.values()) {
            map.put(value.getType(), value.getName());
        }
        map.remove(NULL.getType());
        return map;
    }


}
