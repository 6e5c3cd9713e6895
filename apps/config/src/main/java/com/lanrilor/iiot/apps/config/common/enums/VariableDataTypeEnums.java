/*
 * Maps numeric type codes, kept as strings from "0" to "14" with "5" absent, to tag class names.
 * It also converts a raw string value into a Java object according to such a code. getClassType is
 * a plain code-to-name lookup that returns null when nothing matches. getFinalValueByType tests
 * the code against each constant in turn and parses the value with the matching JDK parser,
 * falling back to the original string on unknown codes or parse failures.
 */
package com.lanrilor.iiot.apps.config.common.enums;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum VariableDataTypeEnums {
    BoolTag("0","BoolTag"),
    LongTag("1","LongTag"),
    ULongTag("2","ULongTag"),
    DoubleTag("3","DoubleTag"),
    StringTag("4","StringTag"),
    SByteTag("6","SByteTag"),
    ByteTag("7","ByteTag"),
    Int16Tag("8","Int16Tag"),
    UInt16Tag("9","UInt16Tag"),
    Int32Tag("10","Int32Tag"),
    UInt32Tag("11","UInt32Tag"),
    FloatTag("12","FloatTag"),
    DateTimeTag("13","DateTimeTag"),
    DynamicTag("14","DynamicTag")
    ;
    private String dataType;
    private String classType;
    private static final Logger logger = LoggerFactory.getLogger(VariableDataTypeEnums.class);
    VariableDataTypeEnums(String dataType,String classType){
        this.dataType=dataType;
        this.classType=classType;
    }

    public static String getClassType(String dataType){
        for (VariableDataTypeEnums variableDataTypeEnum:values()){
            if(variableDataTypeEnum.dataType.equals(dataType)){
                return variableDataTypeEnum.classType;
            }
        }
        return null;
    }

    /**
     * Returns null for a blank value and the raw string for a blank code. The result is a Boolean,
     * Long, Double, Integer, Float or String depending on the code. Int32Tag and UInt32Tag yield
     * Long, while the byte and 16-bit codes yield Integer.
     */
    public static Object getFinalValueByType(String value, String addressDataType) {
        if(StringUtils.isBlank(value)){
            return null;
        }
        if(StringUtils.isBlank(addressDataType)){
            return  value;
        }
        try {
            if(BoolTag.dataType.equals(addressDataType)){
                // Boolean.parseBoolean never throws: only "true" in any letter case gives true, so
                // "1" becomes false.
                return Boolean.parseBoolean(value);
            }
            if(LongTag.dataType.equals(addressDataType)){
                return Long.parseLong(value);
            }
            if(ULongTag.dataType.equals(addressDataType)){
                // Parsed as a signed long, so an unsigned value above Long.MAX_VALUE throws, falls
                // to the catch and returns the raw string.
                return Long.parseLong(value);
            }
            if(DoubleTag.dataType.equals(addressDataType)){
                return Double.parseDouble(value);
            }
            if(StringTag.dataType.equals(addressDataType)){
                return value;
            }
            if(SByteTag.dataType.equals(addressDataType)){
                return Integer.parseInt(value);
            }
            if(ByteTag.dataType.equals(addressDataType)){
                return Integer.parseInt(value);
            }
            if(Int16Tag.dataType.equals(addressDataType)){
                return Integer.parseInt(value);
            }
            if(UInt16Tag.dataType.equals(addressDataType)){
                return Integer.parseInt(value);
            }
            if(Int32Tag.dataType.equals(addressDataType)){
                return Long.parseLong(value);
            }
            if(UInt32Tag.dataType.equals(addressDataType)){
                return Long.parseLong(value);
            }
            if(FloatTag.dataType.equals(addressDataType)){
                return Float.parseFloat(value);
            }
            if(DateTimeTag.dataType.equals(addressDataType)){
                return value;
            }
            if(DynamicTag.dataType.equals(addressDataType)){
                return value;
            }
            // 数据默认返回value
            return value;
        }catch (Exception e){
            logger.error("变量词典中数据类型：{}不存在，值类型转化异常",addressDataType);
            return value;
        }

    }
}
