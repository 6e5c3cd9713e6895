/*
 * Combines a previous and a current reading with one of the AdjacentType operations. The
 * arithmetic is done in BigDecimal and the result is returned as a Double.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.lanrilor.iiot.apps.ruleengine.common.AdjacentType;

import java.math.BigDecimal;

/**
 * @Description 相邻操作工具
 */
public class AdjacentUtils {

    /**
     * 计算相邻操作
     *
     * @param adjacentType 相邻操作类型
     * @param preValue     上一个值
     * @param currValue    当前值
     * @return 相邻操作结果
     */
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        // 当前值为空时不作计算，直接返回0
        if (currValue == null) {
            return 0D;
        }
        // Without a previous value, sum, difference and product fall back to the current value,
        // while the rate reports no change as 0.
        if (preValue == null) {
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                case ADJACENT_DIFF_RATE:
                    return 0D;
                default:
                    break;
            }
        }

        // Building from the string form keeps the digits as printed, so 0.1 plus 0.2 yields 0.3
        // instead of the binary sum 0.30000000000000004. NaN or infinite inputs make the
        // constructor throw NumberFormatException.
        BigDecimal preValueDecimal = new BigDecimal(preValue.toString());
        BigDecimal currValueDecimal = new BigDecimal(currValue.toString());

        switch (adjacentType) {
            case ADJACENT_SUM:
                return preValueDecimal.add(currValueDecimal).doubleValue();
            case ADJACENT_DIFF:
                return currValueDecimal.subtract(preValueDecimal).doubleValue();
            case ADJACENT_MULTI:
                return currValueDecimal.multiply(preValueDecimal).doubleValue();
            case ADJACENT_DIFF_RATE:
                // compareTo treats 0 and 0.0 as equal, unlike equals. A zero previous value
                // returns 1 instead of dividing.
                if (preValueDecimal.compareTo(BigDecimal.ZERO) == 0) {
                    return 1D;
                }
                // The ratio is taken to nine decimals, rounded half up, then reduced by one.
                // Previous 4 and current 5 give 1.25 - 1 = 0.25; previous 3 and current 1 give
                // 0.333333333 - 1.
                return (currValueDecimal.divide(preValueDecimal, 9, BigDecimal.ROUND_HALF_UP)).doubleValue() - 1;
            default:
                return null;
        }
    }
}
