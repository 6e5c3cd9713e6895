/*
 * Maps each adjacent-value function name to its operation. Both lookups scan every constant and
 * compare functionName exactly, so matching is case-sensitive.
 */
package com.lanrilor.iiot.apps.oraclestore.common;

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

    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType adjacentType : AdjacentType.values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for any name that matches no constant, null included.
     */
    public static AdjacentType of(String functionName) {
        for (AdjacentType adjacentType : AdjacentType.values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return adjacentType;
            }
        }

        return null;
    }

    public String getFunctionName() {
        return functionName;
    }
}
