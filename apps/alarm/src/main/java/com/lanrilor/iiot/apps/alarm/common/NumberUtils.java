package com.lanrilor.iiot.apps.alarm.common;

/**
 * Number conversions of values read from the stores.
 */
public class NumberUtils {

    /**
     * A number's long value, a numeric text parsed (decimals cut), null for null or other text.
     */
    public static Long getLongValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return new java.math.BigDecimal(value.toString().trim()).longValue();
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
