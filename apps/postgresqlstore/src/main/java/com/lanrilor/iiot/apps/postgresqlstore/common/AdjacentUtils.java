/*
 * Combines a previous and a current reading by the operation an AdjacentType selects, using
 * defaults when a reading is missing.
 */
package com.lanrilor.iiot.apps.postgresqlstore.common;

public class AdjacentUtils {

    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        if (currValue == null) {
            return 0D;
        }
        // With no previous reading, sum, difference and product pass the current value through,
        // while the rate starts at 0.
        if (preValue == null) {
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0D;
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
                // Rate is the relative change: previous 4 and current 5 give 5/4 - 1 = 0.25; a
                // zero previous value returns 1 instead of dividing.
                return preValue == 0D ? 1D : currValue / preValue - 1D;
            default:
                break;
        }
        return null;
    }
}
