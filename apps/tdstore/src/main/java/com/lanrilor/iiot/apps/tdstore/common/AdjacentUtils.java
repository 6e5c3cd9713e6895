/*
 * Combines a previous and a current reading according to an AdjacentType, with fixed results for
 * missing values and a zero divisor.
 */
package com.lanrilor.iiot.apps.tdstore.common;

public class AdjacentUtils {

    /**
     * 计算相邻两条数据的运算结果
     *
     * @param adjacentType 计算类型
     * @param preValue     前一条
     * @param currValue    当前条
     * @return 运算结果
     */
    public static Double getAdjacent(AdjacentType adjacentType, Double preValue, Double currValue) {
        // A missing current value gives 0.0 for every type.
        if (currValue == null) {

            // 如果当前值为空，那么返回0
            return 0.0;

        } else if (preValue == null) {
            // 如果前一个值为空，相加，相减，相乘 的逻辑，均返回当前值
            switch (adjacentType) {
                case ADJACENT_SUM:
                case ADJACENT_DIFF:
                case ADJACENT_MULTI:
                    return currValue;
                // With no previous value there is no base for a rate, so the result is 0.0.
                case ADJACENT_DIFF_RATE:
                    return 0.0;
            }
        }

        // Both values are non-null from here on. Example for ADJACENT_DIFF_RATE: pre 4, cur 5
        // gives 5/4 - 1 = 0.25.
        switch (adjacentType) {
            case ADJACENT_SUM:
                return preValue + currValue;
            case ADJACENT_MULTI:
                return preValue * currValue;
            case ADJACENT_DIFF:
                return currValue - preValue;
            case ADJACENT_DIFF_RATE:
                // 除数为0时返回1
                return preValue == 0 ? 1.0 : (currValue / preValue) - 1;
            default:
                return null;
        }
    }
}
