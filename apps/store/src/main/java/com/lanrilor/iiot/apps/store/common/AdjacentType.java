/*
 * Names the four adjacent-record functions and maps each to the string name that selects it;
 * lookups match names exactly and case-sensitively.
 */
package com.lanrilor.iiot.apps.store.common;

public enum AdjacentType {

    /**
     * 前一条数与当前数之和
     */
    ADJACENT_SUM("adjacentSum"),

    /**
     * 当前数与前一条数之差
     */
    ADJACENT_DIFF("adjacentDiff"),

    /**
     * 当前数与前一条数之积
     */
    ADJACENT_MULTI("adjacentMulti"),

    /**
     * 前一条数与当前数的差比
     */
    ADJACENT_DIFF_RATE("adjacentDiffRate");

    private String functionName;

    AdjacentType(){}

    AdjacentType(String functionName){
        this.functionName = functionName;
    }

    public static boolean isAdjacentFunction(String functionName){
        for(AdjacentType adjacentType : AdjacentType.values()){
            if(adjacentType.functionName.equals(functionName)){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the constant whose name equals functionName, e.g. "adjacentDiff" gives
     * ADJACENT_DIFF, or null for an unknown name, so callers must handle null or check
     * isAdjacentFunction first.
     */
    public static AdjacentType of(String functionName){
        for(AdjacentType adjacentType : AdjacentType.values()){
            if(adjacentType.functionName.equals(functionName)){
                return adjacentType;
            }
        }
        return null;
    }

    public String getFunctionName() {
        return functionName;
    }

}
