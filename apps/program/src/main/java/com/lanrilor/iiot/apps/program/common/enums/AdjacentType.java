package com.lanrilor.iiot.apps.program.common.enums;

/**
 * 邻值类型: the functions that aggregate a value with its neighbours.
 */
public enum AdjacentType {
    ADJACENT_SUM("adjacentSum"),
    ADJACENT_DIFF("adjacentDiff"),
    ADJACENT_MULTI("adjacentMulti"),
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    private final String functionName;

    AdjacentType(String functionName) {
        this.functionName = functionName;
    }

    /**
     * The match is exact and case-sensitive. A null or unknown name gives false.
     */
    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType each : values()) {
            if (each.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }
}
