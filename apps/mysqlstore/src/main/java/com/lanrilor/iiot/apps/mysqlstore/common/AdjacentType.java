/*
 * Names four operations that combine a value with its predecessor and maps each to a function-name
 * string. Both lookups scan the constants in declaration order with an exact, case-sensitive
 * match, so isAdjacentFunction is true exactly when of returns a constant.
 */
package com.lanrilor.iiot.apps.mysqlstore.common;

/**
 * @Description 相邻类型枚举
 **/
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

    public static AdjacentType of(String functionName) {
        for (AdjacentType adjacentType : AdjacentType.values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return adjacentType;
            }
        }
        // Unknown or null names end here, so callers of of must handle null.
        return null;
    }

    public String getFunctionName() {
        return functionName;
    }
}
