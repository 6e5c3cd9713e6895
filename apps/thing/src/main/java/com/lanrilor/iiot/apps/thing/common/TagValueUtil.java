/*
 * Converts a tag value to the type named by a data type string: "Boolean", "Integer", "Long" or
 * "Double". The value is returned unchanged when it is blank, not numeric, or when the type is not
 * one of these.
 */
package com.lanrilor.iiot.apps.thing.common;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TagValueUtil {

    /**
     * 变更后值变为对应类型值，""、非数字返回原值
     *
     * @param originValue 原始值
     * @param dataType 数据类型
     */
    public static Object changeNumberValue(Object originValue, Object dataType) {
        if (originValue == null) {
            return null;
        }
        // Non-null values are converted to text with String.valueOf and sent through the String
        // overload. Null stays null.
        return changeNumberValue(String.valueOf(originValue) ,dataType);
    }

    /**
     * 变更后值变为对应类型值，""、非数字返回原值
     *
     * @param originValue 原始值
     * @param dataType 数据类型
     */
    public static Object changeNumberValue(String originValue, Object dataType) {
        if (StringUtils.isBlank(originValue)) {
            return originValue;
        }
        if ("Boolean".equals(dataType)) {
            // Only the exact text "true" gives true. "TRUE" and "1" both give false.
            return "true".equals(originValue);
        }
        if (!NumberUtils.isCreatable(originValue)) {
            return originValue;
        }
        try {
            if ("Integer".equals(dataType)) {
                // The value is parsed as a double and truncated, so "3.7" becomes 3.
                return Double.valueOf(originValue).intValue();
            }
            if ("Long".equals(dataType)) {
                try {
                    return Long.valueOf(originValue);
                } catch (NumberFormatException e) {
                    // Texts that Long rejects but that are numeric, such as "1e3" or "2.5", are
                    // parsed as a double and truncated, giving 1000 and 2.
                    return Double.valueOf(originValue).longValue();
                }
            }
            if ("Double".equals(dataType)) {
                return Double.valueOf(originValue);
            }
        } catch (NumberFormatException e) {
            return originValue;
        }
        return originValue;
    }
}
