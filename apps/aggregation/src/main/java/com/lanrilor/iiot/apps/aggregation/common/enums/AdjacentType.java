/*
 * Maps each adjacent-value function to its name string and looks constants up by that name.
 */
package com.lanrilor.iiot.apps.aggregation.common.enums;

/**
 * 邻值类型
 */
public enum AdjacentType {

    ADJACENT_SUM("adjacentSum"),
    ADJACENT_DIFF("adjacentDiff"),
    ADJACENT_MULTI("adjacentMulti"),
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    private AdjacentType() {
    }

    private AdjacentType(final String functionName) {
        this.functionName = functionName;
    }

    private String functionName;


    /**
     * Scans all constants and compares names exactly and case-sensitively, e.g. adjacentDiff
     * matches, while AdjacentDiff does not.
     */
    public static boolean isAdjacentFunction(final String functionName) {
        for (final AdjacentType each : AdjacentType.values()) {
            if (each.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the matching constant itself, e.g. adjacentSum gives ADJACENT_SUM, or null when no
     * name matches.
     */
    public static AdjacentType of(final String functionName) {
        for (final AdjacentType each : AdjacentType.values()) {
            if (each.functionName.equals(functionName)) {
                return each;
            }
        }
        return null;
    }


    public String getFunctionName() {
        return this.functionName;
    }

}
