/*
 * Names the four adjacent-pair functions and maps between a function-name string and its constant,
 * for use by AdjacentUtils.getAdjacent.
 */
package com.lanrilor.iiot.apps.tdstore.common;

import java.util.Arrays;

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
     * Ignores the receiver and checks all constants; a null or unknown name gives false.
     */
    public boolean isAdjacentFunction(String functionName) {
        return Arrays.stream(values()).anyMatch(type -> type.functionName.equals(functionName));
    }

    /**
     * Gives null when no constant carries the given name, so callers must check for it.
     */
    public static AdjacentType of(String functionName) {
        return Arrays.stream(values()).filter(type -> type.functionName.equals(functionName)).findFirst().orElse(null);
    }

    public String getFunctionName() {
        return functionName;
    }
}
