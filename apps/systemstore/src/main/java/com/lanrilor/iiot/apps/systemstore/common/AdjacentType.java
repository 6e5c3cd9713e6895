/*
 * Maps the function names adjacentSum, adjacentDiff, adjacentMulti and adjacentDiffRate to
 * constants, which AdjacentUtils.getAdjacent switches on.
 */
package com.lanrilor.iiot.apps.systemstore.common;

public enum AdjacentType {
    ADJACENT_SUM("adjacentSum"),
    ADJACENT_DIFF("adjacentDiff"),
    ADJACENT_MULTI("adjacentMulti"),
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    AdjacentType() {
    }

    private String functionName;

    AdjacentType(String functionName) {
        this.functionName = functionName;
    }

    /**
     * Matches the name case-sensitively against each constant, so a null or unknown name gives
     * false.
     */
    public static boolean isAdjacentFunction(String functionName) {
        for (AdjacentType adjacentType : AdjacentType.values()) {
            if (adjacentType.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null rather than a fallback constant when no name matches, so check the result
     * before switching on it.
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
