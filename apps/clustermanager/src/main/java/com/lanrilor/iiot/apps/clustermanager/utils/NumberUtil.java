package com.lanrilor.iiot.apps.clustermanager.utils;

import java.util.regex.Pattern;

public class NumberUtil {

    private static final Pattern DOUBLE_PATTERN = Pattern.compile("^[-+]?\\d+(\\.\\d+)?$");

    private static final Pattern INT_PATTERN = Pattern.compile("^[-+]?\\d+$");

    /**
     * A decimal number as text ("12", "-3.5"); "null", "N/A" and "" are not.
     */
    public static boolean isDoubleRegex(String value) {
        return value != null && DOUBLE_PATTERN.matcher(value).matches();
    }

    /**
     * A whole number as text ("12", "-3").
     */
    public static boolean isIntRegex(String value) {
        return value != null && INT_PATTERN.matcher(value).matches();
    }
}
