/*
 * Computes one step of an adjacent calculation, combining the previous and current values with the
 * operation chosen by AdjacentType.
 */
package com.lanrilor.iiot.apps.oraclestore.common;

public class AdjacentUtils {
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        // A missing current value yields 0.0 for every type.
        if (currValue == null) {
            return 0.0D;
        }

        // With no previous value, sum, diff and multi return the current value and diff-rate
        // returns 0.0. For example, (null, 5.0) under sum gives 5.0.
        if (preValue == null) {
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0.0D;
                default:
                    break;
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
                // differenceRate = currValue/preValue - 1
                if (preValue == 0.0D) {
                    return 1.0D;
                } else {
                    return currValue / preValue - 1;
                }
            default:
                return null;
        }
    }
}
