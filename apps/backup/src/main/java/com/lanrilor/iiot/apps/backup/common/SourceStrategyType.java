/*
 * Maps integer codes to source sync strategies, either full plus incremental or incremental only,
 * with NULL for unknown codes.
 */
package com.lanrilor.iiot.apps.backup.common;

import java.util.Objects;

/**
 * 数据备份源数据同步策略类型枚举
 *
 */
public enum SourceStrategyType {

    EXCESS_AND_INCR_SYNC(1, "存量+增量同步"),
    INCR_SYNC(2, "增量同步"),
    NULL(999, "未知"),;


    private final Integer v;
    private final String l;


    /**
     * Null short-circuits to NULL; otherwise scans values() for an equal code, so of(1) gives
     * EXCESS_AND_INCR_SYNC and of(3) gives NULL.
     */
    public static SourceStrategyType of(Integer type) {
        if (Objects.isNull(type))
            return NULL;

        for (SourceStrategyType t : values())
            if (t.v.equals(type))
                return t;

        return NULL;
    }


    public Integer getV() {
        return v;
    }

    public String getL() {
        return l;
    }


    SourceStrategyType(Integer value, String label) {
        this.v = value;
        this.l = label;
    }

}
