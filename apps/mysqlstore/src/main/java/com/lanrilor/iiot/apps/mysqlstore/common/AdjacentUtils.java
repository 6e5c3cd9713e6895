/*
 * Applies an AdjacentType operation to a current value and its predecessor, with fixed results
 * when either value is missing.
 */
package com.lanrilor.iiot.apps.mysqlstore.common;

/**
 * @Description 相邻工具类
 **/
public class AdjacentUtils {

    /**
     * adjacentType must be non-null, because a switch on null throws NullPointerException.
     */
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        // 如果当前值为null，则返回0
        if (currValue == null) {
            return 0D;
        }

        // 如果前一个值为null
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
                // A zero predecessor yields 1 instead of dividing by zero.
                if (preValue == 0) {
                    return 1D;
                }
                // Example: predecessor 4 and current 5 give 5/4 - 1 = 0.25.
                return currValue / preValue - 1;
        }

        return null;
    }
}
