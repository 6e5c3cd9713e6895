/*
 * Converts between Java objects and a pair made of a hash-field type code and string text. Some
 * methods classify an object and render it as text, and parseObjValueFromValueTypeAndStrValue
 * rebuilds an object from the code and the text. Numbers, booleans, BinaryStream values, Maps and
 * Lists each get their own type, and everything else falls back to TEXT. JSON is written and read
 * with fastjson, and no state is kept.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.lanrilor.iiot.apps.ruleengine.common.BinaryStream;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumHashFieldDataType;
import com.lanrilor.snest.engine.utils.Tuple;

import java.util.List;
import java.util.Map;

public class ValueParseUtils {

    // 要保证 valueType 准确。
    public static EnumHashFieldDataType parseValueTypeFromObjValue(Object objValue) {
        // Only Integer, Long, Float and Double are NUMBER, so a BigDecimal or Short is classed as
        // TEXT. null is TEXT too.
        if (objValue == null) {
            return EnumHashFieldDataType.TEXT;
        } else if (objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float || objValue instanceof Double) {
            return EnumHashFieldDataType.NUMBER;
        } else if (objValue instanceof Boolean) {
            return EnumHashFieldDataType.BOOLEAN;
        } else if (objValue instanceof BinaryStream) {
            return EnumHashFieldDataType.BINARY;
        } else if ((objValue instanceof Map) || (objValue instanceof List)) {
            return EnumHashFieldDataType.JSON;
        } else {
            return EnumHashFieldDataType.TEXT; // 默认就是TEXT 文本类型
        }

    }

    public static String parseStrValueFromObjValue(Object objValue) {
        if (objValue == null) {
            return null;
        } else if (objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float || objValue instanceof Double) {
            return String.valueOf(objValue);
        } else if (objValue instanceof Boolean) {
            return String.valueOf(objValue);
        } else if (objValue instanceof BinaryStream) {
            return objValue.toString();
        } else if ((objValue instanceof Map) || (objValue instanceof List)) {
            // Maps and Lists are written as JSON text, so a map with key a and value 1 becomes
            // {"a":1}.
            return JSON.toJSONString(objValue);
        } else {
            return String.valueOf(objValue);
        }
    }

    public static Tuple<String, String> parseValueTypeAndStrValueFromObjValue(Object objValue) {
        // Unlike the two methods above, null reaches the TEXT branch here and becomes the text
        // "null" through String.valueOf.
        if (objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float || objValue instanceof Double) {
            return new Tuple<>(EnumHashFieldDataType.NUMBER.getCode(), String.valueOf(objValue));
        } else if (objValue instanceof Boolean) {
            return new Tuple<>(EnumHashFieldDataType.BOOLEAN.getCode(), String.valueOf(objValue));
        } else if (objValue instanceof BinaryStream) {
            return new Tuple<>(EnumHashFieldDataType.BINARY.getCode(), objValue.toString());
        } else if ((objValue instanceof Map) || (objValue instanceof List)) {
            return new Tuple<>(EnumHashFieldDataType.JSON.getCode(), JSON.toJSONString(objValue));
        } else {
            return new Tuple<>(EnumHashFieldDataType.TEXT.getCode(), String.valueOf(objValue)); // 默认就是TEXT 文本类型
        }

    }

    public static Object parseObjValueFromValueTypeAndStrValue(String valueType, String strValue) {
        if (valueType == null || strValue == null) {
            return null;
        }
        EnumHashFieldDataType enumValueType = EnumHashFieldDataType.of(valueType);
        switch (enumValueType) {
            case NUMBER:
                // Text with a dot, NaN or an Infinity suffix becomes a Double, and anything else
                // becomes a Long: "3" gives 3L and "3.5" gives 3.5. "1e3" has no dot, so
                // Long.parseLong throws NumberFormatException.
                if (strValue.contains(".") || strValue.equals("NaN") || strValue.endsWith("Infinity")) {
                    return Double.parseDouble(strValue);
                } else {
                    return Long.parseLong(strValue);
                }
            case BOOLEAN:
                return Boolean.parseBoolean(strValue);
            case BINARY:
                return BinaryStream.fromJson(strValue, null);
            // The text is parsed once to learn its shape and then again into a Map or List. Text
            // wrapped in braces or brackets is also routed by its first and last characters. Other
            // JSON, such as a number or a quoted string, returns the first parse result.
            case JSON:
                // 先解析JSON获取对象
                Object objValue = JSON.parse(strValue);
                // 对象类型用Map.class接收
                if (objValue instanceof Map || strValue.startsWith("{") && strValue.endsWith("}")) {
                    return JSON.parseObject(strValue, Map.class); // 接收为Map.class
                } else if (objValue instanceof List || strValue.startsWith("[") && strValue.endsWith("]")) {
                    // 数组类型：用List接收
                    return JSON.parseArray(strValue, Object.class);
                } else {
                    // 其他JSON类型（基本类型/null）：直接返回解析结果
                    return objValue;
                }
            // ENV has no branch of its own and falls through to TEXT, returning the text
            // unchanged.
            case ENV:
                // 环境变量类型：按字符串处理
            case TEXT:
            default:
                // 字符串类型：直接返回原始值
                return strValue;
        }
    }

    public static Object formatValue(Object objValue) {
        // Scalars come back as the same object, while BinaryStream values, Maps and Lists become
        // JSON text and anything else its String.valueOf text. A BinaryStream is serialized with
        // fastjson here, but with toString in the methods above.
        if (objValue == null) {
            return null;
        } else if (objValue instanceof Integer || objValue instanceof Long || objValue instanceof Float) {
            return objValue;
        } else if (objValue instanceof Double) {
            return objValue;
        } else if (objValue instanceof Boolean) {
            return objValue;
        } else if (objValue instanceof BinaryStream) {
            return JSON.toJSONString(objValue);
        } else if ((objValue instanceof Map) || (objValue instanceof List)) {
            return JSON.toJSONString(objValue);
        } else {
            return String.valueOf(objValue);
        }
    }
}
