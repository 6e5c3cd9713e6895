/*
 * Combines the current value with the one before it as an AdjacentType says, with fixed results
 * when either value is missing.
 */
package com.lanrilor.iiot.apps.systemstore.common;

public class AdjacentUtils {
    /**
     * A null currValue gives 0 for every type, and a null preValue gives currValue, or 0 for the
     * rate. For the rate, pre 4 and curr 5 give 5 / 4 - 1 = 0.25, and pre 0 gives 1.
     */
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        if (currValue == null) {
            return 0d;
        } else {
            if (preValue == null) {
                switch (adjacentType) {
                    case ADJACENT_SUM:
                    case ADJACENT_DIFF:
                    case ADJACENT_MULTI:
                        return currValue;
                    case ADJACENT_DIFF_RATE:
                        return 0d;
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
                    return (preValue == 0d) ? 1d : (currValue / preValue - 1);
            }
            return null;
        }
    }
}
