/*
 * Resolves backup source types either by integer code through of or by the l2 string through ofL2,
 * and both return NULL when nothing matches. Each constant carries the code v and two strings, l1
 * and l2.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份源数据类型枚举
 *
 */
public enum SourceType {

    TDENGINE(1000, "TDENGINE", "iiot_tdengine"),
    NULL(9999, "UNKNOWN", "UNKNOWN"),;


    private final Integer v;
    private final String l1;
    private final String l2;


    public static SourceType of(Integer type) {
        if (Objects.isNull(type))
            return NULL;

        for (SourceType t : values())
            if (t.v.equals(type))
                return t;

        return NULL;
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive: ofL2("iiot_tdengine") gives
     * TDENGINE, while a differently cased string gives NULL.
     */
    public static SourceType ofL2(String lable2) {
        if (Objects.isNull(lable2))
            return NULL;

        for (SourceType t : values())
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


    SourceType(Integer value, String label1, String label2) {
        this.v = value;
        this.l1 = label1;
        this.l2 = label2;
    }

}
