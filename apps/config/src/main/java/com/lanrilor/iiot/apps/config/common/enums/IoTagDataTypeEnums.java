/*
 * Describes each IO tag data type by a numeric code string ("0" to "14", with no "5"), a
 * class-type label, a display name and, for bounded types, decimal or date range limits. Callers
 * look types up by code. getMinValue and getMaxValue first clamp a configured bound into the
 * type's range as a string through getMinValueStr or getMaxValueStr. They then convert that string
 * into a typed Java value through getValue. Unknown codes yield null from every lookup, and bad
 * input falls back to the type's default bound rather than throwing.
 */
package com.lanrilor.iiot.apps.config.common.enums;

import com.lanrilor.iiot.apps.config.model.utils.DateUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * io标签数据类型，转检测结构体数据类型
 */
public enum IoTagDataTypeEnums {

    /**
     * 编号，数据名称，name
     *    /// 编号    类型
     *    /// ------     ----------
     *    /// 0          Bool      //0 或 1
     *    /// 1          Long 　   //有符号64位整数,数值范围 -9223372036854775808 到 9223372036854775807
     *    /// 2          ULong　　 //无符号64位整数,数值范围 0 到 18446744073709551615
     *    /// 3          Double　　//双精度浮点数 （64位）,数值范围 1.79769313486230E+308 到 -1.79769313486230E+308
     *    /// 4          String    //字符串
     *    /// 6          SByte     //有符号的 8位整数,数值范围 -128 到 127
     *    /// 7          Byte      //无符号的 8位整数 （0 到 255）
     *    /// 8          Int16     //16位整数,数值范围 -32768 到 32767
     *    /// 9          UInt16    //无符号16位整数 （0 到 65535）
     *    /// 10         Int32     //32位整数,数值范围 -2147483648 到 2147483647
     *    /// 11         UInt32    //无符号32位整数 （0 到 4294967295）
     *    /// 12         Float     //单精度浮点数 （32位）
     *    /// 13         DateTime  //日期和时间类型
     *    /// 14         Dynamic   //动态数据类型;;可根据值数据动态识别类型
     *
     */
    BoolIOTag("0", "BoolIOTag", "Boolean"),
    LongIOTag("1", "LongIOTag", "Long", "-9223372036854775808", "9223372036854775807"),
    ULongIOTag("2", "ULongIOTag", "ULong", "0", "18446744073709551615"),
    DoubleIOTag("3", "DoubleIOTag", "Double", "-1.79769313486230E+308", "1.79769313486230E+308"),
    StringIOTag("4", "StringIOTag", "String"),
    SByteIOTag("6", "SByteIOTag", "SByte", "-128", "127"),
    ByteIOTag("7", "ByteIOTag", "Byte", "0", "255"),
    Int16IOTag("8", "Int16IOTag", "Int16", "-32768", "32767"),
    UInt16IOTag("9", "UInt16IOTag", "Uint16", "0", "65535"),
    Int32IOTag("10", "Int32IOTag", "Int32", "-2147483648", "2147483647"),
    UInt32IOTag("11", "UInt32IOTag", "Uint32", "0", "4294967295"),
    FloatIOTag("12", "FloatIOTag", "Float", "-3.402823E+38", "3.402823E+38"),
    /**
     * DateTime bounds are date strings, so the clamp methods compare them as dates through
     * DateUtil.toDate instead of BigDecimal.
     */
    DateTimeIOTag("13", "DateTimeIOTag", "Datetime", "0001/1/1 0:00:00", "9999/12/31 23:59:59"),
    DynamicIOTag("14", "DynamicIOTag", "Dynamic");

    /**
     * The numeric code every static lookup matches with equals, so callers must pass e.g. "10",
     * not the name "Int32".
     */
    private String dataType;
    private String classType;
    private String dataTypeName;

    /**
     * Range bounds as decimal or date strings; left null by the three-argument constructor used by
     * BoolIOTag, StringIOTag and DynamicIOTag, which the clamp methods exclude first.
     */
    private String minValue;

    private String maxValue;


    private static final Logger logger = LoggerFactory.getLogger(IoTagDataTypeEnums.class);

    IoTagDataTypeEnums(String dataType, String classType, String dataTypeName) {
        this.dataType = dataType;
        this.classType = classType;
        this.dataTypeName = dataTypeName;
    }

    IoTagDataTypeEnums(String dataType, String classType, String dataTypeName, String minValue, String maxValue) {
        this.dataType = dataType;
        this.classType = classType;
        this.dataTypeName = dataTypeName;

        this.minValue = minValue;
        this.maxValue = maxValue;
    }


    public String getDataType() {
        return dataType;
    }

    /**
     * Returns null for a code with no constant, such as "5" or a null argument.
     */
    public static String getClassType(String dataType) {
        for (IoTagDataTypeEnums ioTagDataTypeEnum: IoTagDataTypeEnums.values()) {
            if (ioTagDataTypeEnum.dataType.equals(dataType)) {
                return ioTagDataTypeEnum.classType;
            }
        }
        return null;
    }

    public static String getDataTypeName(String dataType) {
        for (IoTagDataTypeEnums ioTagDataTypeEnum: IoTagDataTypeEnums.values()) {
            if (ioTagDataTypeEnum.dataType.equals(dataType)) {
                return ioTagDataTypeEnum.dataTypeName;
            }
        }
        return null;
    }

    /**
     * Clamps then converts: for Int16 with "-40000", getMinValueStr gives "-32768" and getValue
     * turns it into Integer -32768. A null clamp result always gives null.
     */
    public static Object getMinValue(String dataType, String minValue) {
        String resultStr = getMinValueStr(dataType, minValue);
        return getValue(dataType, resultStr);
    }

    /**
     * The second argument is the candidate maximum; e.g. Byte with "300" is clamped to "255" and
     * returned as Integer 255.
     */
    public static Object getMaxValue(String dataType, String minValue) {
        String resultStr = getMaxValueStr(dataType, minValue);
        return getValue(dataType, resultStr);
    }

    public static Object getValue(String dataType, String value) {
        try {
            // DateTime is passed through here as the clamped string, although the clamp methods do
            // range-check it.
            List<String> noMaxValueTypeList = Arrays.asList(BoolIOTag.dataType, StringIOTag.dataType, DynamicIOTag.dataType, DateTimeIOTag.dataType);
            if (noMaxValueTypeList.contains(dataType)) {
                return  value;
            } else if (LongIOTag.dataType.equals(dataType)) {
                return Long.parseLong(value);
            } else if (ULongIOTag.dataType.equals(dataType)) {
                // BigInteger because ULong's upper bound 18446744073709551615 is beyond
                // Long.MAX_VALUE.
                return new BigInteger(value);
            } else if (DoubleIOTag.dataType.equals(dataType)) {
                return  Double.parseDouble(value);
            } else if (SByteIOTag.dataType.equals(dataType)) {
                // The 8- and 16-bit types and Int32 all become Integer, whose range covers each of
                // their bounds.
                return Integer.parseInt(value);
            } else if (ByteIOTag.dataType.equals(dataType)) {
                return Integer.parseInt(value);
            } else if (Int16IOTag.dataType.equals(dataType)) {
                return Integer.parseInt(value);
            } else if (UInt16IOTag.dataType.equals(dataType)) {
                return Integer.parseInt(value);
            } else if (Int32IOTag.dataType.equals(dataType)) {
                return Integer.parseInt(value);
            } else if (UInt32IOTag.dataType.equals(dataType)) {
                // UInt32 goes to Long because its maximum 4294967295 exceeds Integer.MAX_VALUE
                // 2147483647.
                return Long.parseLong(value);
            } else if (FloatIOTag.dataType.equals(dataType)) {
                return  Float.parseFloat(value);
            } else {
                return value;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static String getMinValueStr(String dataType, String minValue) {
        // Bool, String and Dynamic have no range, so no minimum applies and null is returned.
        List<String> noMaxValueTypeList = Arrays.asList(BoolIOTag.dataType, StringIOTag.dataType, DynamicIOTag.dataType);
        if (noMaxValueTypeList.contains(dataType)) {
            return null;
        }
        for (IoTagDataTypeEnums ioTagDataTypeEnum: IoTagDataTypeEnums.values()) {
            if (ioTagDataTypeEnum.dataType.equals(dataType)) {
                try {
                    // 日期类型处理
                    if (DateTimeIOTag.dataType.equals(dataType)) {
                        Date minValueDate = DateUtil.toDate(minValue);
                        Date minValueConfigDate = DateUtil.toDate(DateTimeIOTag.minValue);
                        if (minValueDate.getTime() < minValueConfigDate.getTime()) {
                            return ioTagDataTypeEnum.minValue;
                        }
                        return minValue;
                    }
                    // 数字类型处理
                    BigDecimal currMinValue = new BigDecimal(minValue);
                    BigDecimal minValueConfig = new BigDecimal(ioTagDataTypeEnum.minValue);
                    if (currMinValue.compareTo(minValueConfig) >= 0) {
                        return  minValue;
                    }
                    return ioTagDataTypeEnum.minValue;
                } catch (Exception e) {
                    logger.debug("获取最小值异常,使用默认的{}, 配置的错误最小值：{}", ioTagDataTypeEnum.minValue, minValue);
                    return ioTagDataTypeEnum.minValue;
                }
            }
        }
        // Reached only for an unknown code, so getMinValue then returns null.
        return null;
    }


    /**
     * Mirrors getMinValueStr for the upper bound, but with an explicit blank check; e.g. Double
     * "1e309" compares above 1.79769313486230E+308 and comes back as that limit string.
     */
    public static String getMaxValueStr(String dataType, String maxValue) {
        List<String> noMaxValueTypeList = Arrays.asList(BoolIOTag.dataType, StringIOTag.dataType, DynamicIOTag.dataType);
        if (noMaxValueTypeList.contains(dataType)) {
            return null;
        }
        for (IoTagDataTypeEnums ioTagDataTypeEnum: IoTagDataTypeEnums.values()) {
            if (ioTagDataTypeEnum.dataType.equals(dataType)) {

                try {
                    if (DateTimeIOTag.dataType.equals(dataType)) {
                        Date minValueDate = DateUtil.toDate(maxValue);
                        Date minValueConfigDate = DateUtil.toDate(DateTimeIOTag.maxValue);
                        if (minValueDate.getTime() > minValueConfigDate.getTime()) {
                            return ioTagDataTypeEnum.maxValue;
                        }
                        return maxValue;
                    }
                    // Blank or null input returns the default limit directly, the same result the
                    // catch gives, but without a debug log.
                    if (StringUtils.isBlank(maxValue)) {
                        return ioTagDataTypeEnum.maxValue;
                    }
                    BigDecimal currMaxValue = new BigDecimal(maxValue);
                    BigDecimal maxValueConfig = new BigDecimal(ioTagDataTypeEnum.maxValue);
                    if (currMaxValue.compareTo(maxValueConfig) <= 0) {
                        return  maxValue;
                    }
                    return ioTagDataTypeEnum.maxValue;
                } catch (Exception e) {
                    logger.debug("获取最大值异常,使用默认的{}, 配置的错误最大值：{}", ioTagDataTypeEnum.maxValue, maxValue);
                    return ioTagDataTypeEnum.maxValue;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new mutable list of the 14 codes in declaration order on each call.
     */
    public static List<String> getAllDataType() {
        List<String> result = new ArrayList<>();
        for (IoTagDataTypeEnums ioTagDataTypeEnum: IoTagDataTypeEnums.values()) {
            result.add(ioTagDataTypeEnum.dataType);
        }
        return result;
    }

}
