/*
 * Converts loosely typed values to numbers by parsing their toString form, never letting a parse
 * error escape to the caller.
 */
package com.lanrilor.iiot.apps.config.model.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberUtils {
    private static final Logger logger = LoggerFactory.getLogger(NumberUtils.class);

    private NumberUtils() {
    }

    /**
     * 解析数字。如果转换失败，不抛出异常
     */
    public static Integer parseInteger(Object number) {
        if (number == null) {
            return null;
        }
        try {
            // Example: 12 or "12" gives 12, while "12.0" or " 12" throws inside and yields null.
            return Integer.valueOf(number.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * 按类型进行数据转换
     *
     * @param dataType Integer/Long/Double
     */
    public static Object parseByDataType(Object data, String dataType) {
        if (data == null) {
            return null;
        }
        try {
            // Only the exact names Integer, Long and Double convert. Any other or null type, and
            // any failed parse such as "abc" as Long, returns data unchanged.
            if ("Integer".equals(dataType)) {
                return Integer.parseInt(data.toString());
            }
            if ("Long".equals(dataType)) {
                return Long.parseLong(data.toString());
            }
            if ("Double".equals(dataType)) {
                return Double.parseDouble(data.toString());
            }
            return data;
        } catch (Exception e) {
            logger.error("类型数据转换失败，数据:{}, 类型:{}", data, dataType);
            return data;
        }
    }
}
