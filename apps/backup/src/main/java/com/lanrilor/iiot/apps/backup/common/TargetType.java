/*
 * Resolves backup target types by integer code through of or by the l2 string through ofL2.
 * Unknown or null input gives NULL, and NULL's own code 9999 and strings also resolve to it.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份目的数据类型枚举
 *
 */
public enum TargetType {

    TDENGINE(1000, "TDENGINE", "iiot_tdengine"),
    NULL(9999, "UNKNOWN", "UNKNOWN"),;


    private final Integer v;
    private final String l1;
    private final String l2;


    /**
     * Scans values() with Integer.equals, so of(1000) gives TDENGINE; every other code, null
     * included, ends at NULL.
     */
    public static TargetType of(Integer type) {
        if (Objects.isNull(type))
            return NULL;

        for (TargetType t : values())
            if (t.v.equals(type))
                return t;

        return NULL;
    }

    public static TargetType ofL2(String lable2) {
        if (Objects.isNull(lable2))
            return NULL;

        for (TargetType t : values())
            if (t.l2.equals(lable2))
                return t;

        return NULL;
    }


    public Integer getV() {
        return v;
    }

    public String getL1() {
        return l1;
    }

    public String getL2() {
        return l2;
    }


    TargetType(Integer value, String label1, String label2) {
        this.v = value;
        this.l1 = label1;
        this.l2 = label2;
    }

}
