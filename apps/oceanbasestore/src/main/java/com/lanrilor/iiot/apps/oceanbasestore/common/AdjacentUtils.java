/*
 * Combines a previous and a current reading using the chosen AdjacentType, treating a missing
 * current value as 0.0 and a missing previous value as the start of a series.
 */
package com.lanrilor.iiot.apps.oceanbasestore.common;

public class AdjacentUtils {

    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        if (currValue == null){
            return 0.0;
        }
        // With no previous value, sum, diff and multi pass the current value through, while diff
        // rate starts at 0.0.
        if (preValue == null) {
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0.0;
            }
        }
        switch (adjacentType) {
            case ADJACENT_SUM:
                return preValue + currValue;
            case ADJACENT_DIFF:
                return currValue - preValue;
            case ADJACENT_MULTI:
                return currValue * preValue;
            case ADJACENT_DIFF_RATE:
                // A zero base would divide by zero, so the rate is fixed at 1.0; otherwise pre 4
                // and curr 5 give 5/4 - 1 = 0.25.
                if (preValue == 0) {
                    return 1.0D;
                } else {
                    return currValue / preValue - 1;
                }
            default:
                return null;
        }
    }

}
