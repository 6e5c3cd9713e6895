/*
 * Computes one adjacent-record function from a previous and a current value.
 */
package com.lanrilor.iiot.apps.store.common;

public class AdjacentUtils {

    /**
     * A null current value gives 0.0. A null previous value gives the current value, or 0.0 for
     * the diff rate. The diff rate is curr/pre - 1, e.g. pre 4 and curr 5 give 0.25, and pre 0
     * gives 1.0 instead of dividing.
     */
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue){
        if(currValue == null){
            return 0.0;
        }
        if(preValue == null){
            switch (adjacentType){
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0.0;
                default:
                    break;
            }
        }
        switch (adjacentType){
            case ADJACENT_SUM:
                return preValue + currValue;
            case ADJACENT_DIFF:
                return currValue - preValue;
            case ADJACENT_MULTI:
                return currValue * preValue;
            case ADJACENT_DIFF_RATE:
                if(preValue == 0){
                    return 1.0;
                }
                return currValue / preValue -1;
            default:
                return null;
        }
    }
}
