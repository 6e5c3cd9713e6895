package com.lanrilor.iiot.apps.thing.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * 数值格式化工具
 */
public class DoubleFormatUtils {

    /**
     * A number gives its double value; anything else is parsed from its text, and text that is
     * not a number throws NumberFormatException.
     */
    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // A null value becomes the text "null" and so throws NumberFormatException.
        return Double.parseDouble(String.valueOf(value).trim());
    }

    /**
     * Rounds half up to the given count of decimal places, e.g. 9.876 with "2" gives 9.88. A
     * blank or non-numeric count, or a value that is not a number, leaves the value as it is.
     */
    public static Object formatDigits(Object value, String decimalDigits) {
        // isDigits rejects signs and decimal points, so a negative or fractional count leaves the
        // value unchanged.
        if (value == null || StringUtils.isBlank(decimalDigits) || !NumberUtils.isDigits(decimalDigits.trim())) {
            return value;
        }
        BigDecimal number;
        try {
            number = new BigDecimal(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return value;
        }
        // The result is a BigDecimal whatever the input type was. A digit-only count beyond int
        // range passes the check above but throws NumberFormatException here.
        return number.setScale(Integer.parseInt(decimalDigits.trim()), RoundingMode.HALF_UP);
    }
}
