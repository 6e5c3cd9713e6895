/*
 * Maps the four adjacent-value operations to the function names callers pass in; lookups compare
 * those names exactly and case-sensitively.
 */
package com.lanrilor.iiot.apps.postgresqlstore.common;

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
     * A null or unmatched name gives false here and null from of, because equals is always called
     * on each stored name, never on the argument.
     */
    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType adjacentType : values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    public static AdjacentType of(String functionName) {
        for (AdjacentType adjacentType : values()) {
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
