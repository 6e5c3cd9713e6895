/*
 * Maps connection-type codes ("ip", "jdbc", "http") to display labels, with NULL standing for any
 * null or unrecognized code. Both of() and toMap() walk values(), so a new constant is picked up
 * by lookup and by the map without further changes.
 */
package com.lanrilor.iiot.apps.dbmanagement.common.enums;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * DB连接类型枚举
 *
 */
public enum ConnectTypeEnum {

    /**
     * 使用主机地址连接
     */
    IP("ip", "使用主机地址"),
    /**
     * 使用JDBC连接
     */
    JDBC("jdbc", "使用JDBC"),
    /**
     * 使用HTTP连接
     */
    HTTP("http", "使用HTTP"),
    /**
     * 未知状态
     */
    NULL("unknown", "未知");

    private final String type;
    private final String name;

    /**
     * Matching is exact and case-sensitive, so "JDBC" or " ip" falls through to NULL rather than
     * throwing.
     */
    public static ConnectTypeEnum of(String type) {
        if (Objects.isNull(type)) {
            return NULL;
        }
        ConnectTypeEnum[] values = ConnectTypeEnum.values();
        for (ConnectTypeEnum st : values) {
            if (st.type.equals(type)) {
                return st;
            }
        }
        return NULL;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    ConnectTypeEnum(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public static Map<String, String> toMap() {
        HashMap<String, String> map = new HashMap<>();
        for (ConnectTypeEnum value : ConnectTypeEnum.values()) {
            map.put(value.getType(), value.getName());
        }
        // Dropping the "unknown" entry leaves only the three real connection types, and a fresh
        // mutable HashMap is built on each call.
        map.remove(NULL.getType());
        return map;
    }
}
