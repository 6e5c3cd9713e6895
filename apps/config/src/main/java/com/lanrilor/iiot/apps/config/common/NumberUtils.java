/*
 * Converts loosely typed values to numbers. Each method returns null for null input, and a failed
 * conversion gives null or the original value instead of throwing. parseConverterMode maps
 * converter mode names to numeric codes, and parseByDataType chooses the number type from a type
 * name.
 */
package com.lanrilor.iiot.apps.config.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberUtils {
    private static final Logger logger = LoggerFactory.getLogger(NumberUtils.class);
    private NumberUtils() {
    }

    public static Integer parseInteger(Object number){
        if(number == null) {
            return null;
        } else {
            try {
                // Parses the string form, so a Double 3.0 becomes "3.0" and fails, returning null.
                return Integer.valueOf(number.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * @param converterMode
     * @return java.lang.Integer
     * @throws
     * @title 转换valueMap的刻度转换模式ConverterMode的值，去掉Factoring
     * @description
     */
    public static Integer parseConverterMode(Object converterMode){
        if(converterMode == null) {
            return null;
        } else if("None".equals(converterMode)) {
            return 0;
        } else if("Linear".equals(converterMode)) {
            return 1;
        } else if("Sqrt".equals(converterMode)) {
            return 2;
        } else if("ValueTable".equals(converterMode)){
            return 3;
        } else if("BCD8421".equals(converterMode)){
            return 4;
        } else if("Expression".equals(converterMode)) {
            return 5;
        } else {
            try {
                // Any other input is taken as a numeric code already, e.g. "3" gives 3.
                return Integer.valueOf(converterMode.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


    /**
     * @param data
     * @param dataType
     * @return java.lang.Object
     * @throws
     * @title 根据数据类型转换值
     * @description
     */
    public static Object parseByDataType(Object data, String dataType){
        if(data == null) {
            return null;
        } else {
            try {
                if("Integer".equals(dataType)) {
                    return Integer.parseInt(data.toString());
                } else if("Long".equals(dataType)) {
                    return Long.parseLong(data.toString());
                } else if("Double".equals(dataType)) {
                    return Double.parseDouble(data.toString());
                } else {
                    // An unrecognized type name, including null, returns the data unchanged.
                    return data;
                }
            } catch (Exception e) {
                logger.error("类型数据转换失败，数据:{}, 类型:{}",data, dataType);
                // On a parse failure, e.g. "abc" as Integer, the original data is returned after
                // logging, so callers may get a non-numeric value.
                return data;
            }
        }
    }

}
