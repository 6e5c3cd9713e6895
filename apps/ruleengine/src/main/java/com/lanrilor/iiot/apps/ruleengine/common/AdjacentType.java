/*
 * Names the four adjacent-value operations and maps each one to the function name string used to
 * look it up. AdjacentUtils switches on the constant to compute the result.
 */
package com.lanrilor.iiot.apps.ruleengine.common;

public enum AdjacentType {
    ADJACENT_SUM("adjacentSum"),
    ADJACENT_DIFF("adjacentDiff"),
    ADJACENT_MULTI("adjacentMulti"),
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    /**
     * Set by the one-argument constructor for every declared constant. Matching against it is
     * exact and case-sensitive.
     */
    private String functionName;

    AdjacentType() {}

    AdjacentType(String functionName) {
        this.functionName = functionName;
    }

    /**
     * 判断当前function是不是相邻操作
     * @param functionName function名字
     * @return 是/否
     */
    public static boolean isAdjacentFunction(String functionName) {
        AdjacentType[] adjacentTypes = AdjacentType.values();
        for (AdjacentType adjacentType : adjacentTypes) {
            // Because equals is called on the constant's name, a null argument matches nothing and
            // yields false.
            if (adjacentType.functionName.equals(functionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前function是不是相邻操作
     * @param functionName function名字
     * @return 是 => { adjacentSum/adjacentDiff/adjacentMulti/adjacentDiffRate } 否 => null
     */
    public static AdjacentType of(String functionName) {
        // The same linear scan as isAdjacentFunction, so isAdjacentFunction(x) equals of(x) !=
        // null. For example, of("adjacentDiff") is ADJACENT_DIFF, while of("AdjacentDiff") is
        // null.
        AdjacentType[] adjacentTypes = AdjacentType.values();
        for (AdjacentType adjacentType : adjacentTypes) {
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
