/*
 * Maps each adjacent-value operation to the function name used to select it; isAdjacentFunction
 * and of both scan values() comparing names exactly, and of returns null when no constant matches.
 */
package com.lanrilor.iiot.apps.oceanbasestore.common;

public enum AdjacentType {
    ADJACENT_SUM("adjacentSum"),
    ADJACENT_DIFF("adjacentDiff"),
    ADJACENT_MULTI("adjacentMulti"),
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    private String functionName;

    AdjacentType() {
    }

    AdjacentType(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Matching is case-sensitive, and a null argument gives false because equals is called on the
     * constant's name.
     */
    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType type : values()) {
            if (type.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    public static AdjacentType of(String functionName) {
        for (AdjacentType type : values()) {
            if (type.functionName.equals(functionName)) {
                return type;
            }
        }
        return null;
    }

    public String getFunctionName() {
        return functionName;
    }
}
