/*
 * Reads and writes rule-engine values by source kind: message fields, flow, global, env and
 * instance shared variables in the RuntimeContext, literals and JSONPath results. It also maps any
 * result to a Message data type code. Plain objects are read and written through reflection, and
 * the per-class field, getter and setter lookups are kept in static concurrent caches. Strings are
 * classified by a fixed chain of checks (JSON, boolean, date, number, timestamp, Base64) that
 * reuses the date formatters built once in the static initializer. Smaller helpers parse JSON
 * text, name a value's JSON kind and compile literal or raw regular expressions.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONPath;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.snest.engine.exception.AppException;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUtils.class);

    // 缓存字段和getter方法以减少反射开销
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    /**
     * Like the field and setter caches, this is keyed by runtime class and filled lazily through
     * computeIfAbsent. Nothing in this class removes entries, so one map stays for each distinct
     * class seen.
     */
    private static final Map<Class<?>, Map<String, Method>> GETTER_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<String, Method>> SETTER_CACHE = new ConcurrentHashMap<>();
    // 时间戳范围：1970-01-01 到 2100-01-01 (覆盖秒和毫秒)
    private static final long MIN_TIMESTAMP_SECONDS = 0L;
    private static final long MAX_TIMESTAMP_SECONDS = 4102444800L;
    private static final long MIN_TIMESTAMP_MILLIS = 0L;
    /**
     * Millisecond bounds are the second bounds times 1000; isTimestamp uses them for 13-digit
     * strings and for 11 or 12 digit strings after scaling.
     */
    private static final long MAX_TIMESTAMP_MILLIS = 4102444800000L;

    // 预定义的日期格式集合（按优先级排序）
    private static final List<DateTimeFormatter> DATE_FORMATTERS = new ArrayList<>();
    // ISO 8601 格式支持
    private static final List<DateTimeFormatter> ISO_DATE_FORMATTERS = new ArrayList<>();
    // Base64编码正则表达式
    private static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

    /**
     * Used by isJsonString only for readTree; a Jackson ObjectMapper can be shared across threads
     * for reading.
     */
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    // 初始化日期格式集合
    static {
        // 常见的日期时间格式
        String[] datePatterns = {
                "yyyy-MM-dd",
                "yyyy/MM/dd",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy/MM/dd HH:mm:ss.SSS",
                "yyyyMMdd",
                "yyyyMMddHHmmss",
                "yyyyMMddHHmmssSSS",
                "MM-dd-yyyy",
                "MM/dd/yyyy",
                "dd-MM-yyyy",
                "dd/MM/yyyy",
                "EEE MMM dd HH:mm:ss zzz yyyy"
        };

        // ofPattern is given no locale, so the day and month names in the "EEE MMM" pattern follow
        // the JVM default locale. isDateString only asks whether any formatter parses, so list
        // order changes the number of attempts, not the result.
        for (String pattern : datePatterns) {
            DATE_FORMATTERS.add(DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()));
        }

        // ISO 8601 相关格式
        String[] isoPatterns = {
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        };

        for (String pattern : isoPatterns) {
            ISO_DATE_FORMATTERS.add(DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()));
        }
    }

    /**
     * An empty kind returns null before context or message are touched. "prev" is the only case
     * that calls the supplier, "jsonata" runs evaluateExpression against the message, and any
     * unlisted kind returns the property text itself.
     */
    public static Object getPropertyValue(String propertyType, String property, RuntimeContext context, Message message, Supplier<Object> previousValueSupplier) {
        if (ObjectUtil.isEmpty(propertyType)) {
            return null;
        }
        switch (propertyType) {
            case "msg":
                return PropertyUtils.getValueByProperty(message, property);
            case "flow":
                return context.getFlowSharedVar(property);
            case "global":
                return context.getGlobalSharedVar(property);
            case "env":
                return context.getEnvSharedVar(property);
            case "inst":
                return context.getInstSharedVar(property);
            case "prev":
                return previousValueSupplier.get();
            // The boxed type depends on a dot: "3.14" gives Double 3.14 and "42" gives Long 42.
            // "1e3" has no dot, so Long.parseLong fails, and the method logs and returns Integer
            // 0.
            case "num":
                try {
                    if (property.contains(".")) {
                        return Double.parseDouble(property);
                    } else {
                        return Long.parseLong(property);
                    }
                } catch (NumberFormatException e) {
                    LOGGER.error("获取源属性值转换数字类型错误, 原始值: {}, 错误信息:", property, e);
                    return 0;
                }
            case "bool":
                return Boolean.parseBoolean(property);
            case "jsonata":
                return evaluateExpression(message, property);
            // Blank text gives the epoch milliseconds as a Long and "iso" gives the formatted
            // current time; any other text falls through into default and is returned unchanged.
            case "date":
                if (StringUtils.isBlank(property)) {
                    // 获取当前时间戳毫秒
                    return System.currentTimeMillis();
                } else if ("iso".equals(property)) {
                    // 获取当前时间：ISO格式
                    return DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                }
            default:
                return property;
        }
    }

    /**
     * Text starting with "$" is passed to fastjson's JSONPath as written; other text gets "$."
     * prepended, so "payload.temp" becomes "$.payload.temp". Empty data under Hutool rules (null,
     * empty string, map or collection) returns null. So does any evaluation error, after a
     * warning, which means a failure looks the same as a path with no value.
     */
    public static Object evaluateExpression(Object data, String expression) {
        if (ObjectUtil.isEmpty(expression) || ObjectUtil.isEmpty(data)) {
            return null;
        }

        try {
            if (expression.startsWith("$")) {
                // 使用 JSONPath 表达式处理
                return JSONPath.eval(data, expression);
            }
            // 使用兼容 JSONPath 表达式处理
            return JSONPath.eval(data, "$." + expression);
        } catch (Exception e) {
            LOGGER.warn("JSONPath解析失败 Failed to evaluate expression: {}", expression, e);
            return null;
        }
    }

    /**
     * @param propertyType  目标属性类型
     * @param property      目标属性
     * @param toValue       目标值
     * @param toType        目标值类型
     * @param context       运行时上下文
     * @param message       原始消息
     */
    public static void setToValue(String propertyType, String property, Object toValue, String toType, RuntimeContext context, Message message) {
        // Only global, flow, msg and inst can be written; "env", which getPropertyValue can read,
        // reaches default and is only logged. toType is used only for "msg". A null propertyType
        // makes the String switch throw NullPointerException.
        switch (propertyType) {
            case "global":
                context.setGlobalSharedVar(property, toValue);
                break;
            case "flow":
                context.setFlowSharedVar(property, toValue);
                break;
            case "msg":
                setValueByProperty(message, property, toValue, toType);
                break;
            case "inst":
                context.setInstSharedVar(property, toValue);
                break;
            default:
                LOGGER.error("change节点 目标属性类型配置有误");
                break;
        }
    }

    /**
     * 根据结果的数据类型设置消息的类型
     *
     * @param result 目标值
     * @return 消息数据类型
     */
    public static String determineDataType(Object result) {
        // Never returns null. An empty value under Hutool rules, including an empty map or list,
        // is TEXT. Strings are tested in the order below and the first check that passes decides;
        // other values are classified by Java type.
        if (ObjectUtil.isEmpty(result)) {
            return Message.EnumDataType.TEXT.getCode();
        }
        if (result instanceof String) {
            String str = ((String) result).trim();
            if (str.isEmpty()) {
                return Message.EnumDataType.TEXT.getCode();
            }
            // 依次判断是否为 JSON、Boolean、日期、数字、Base64 或默认为文本
            if (isJsonString(str)) {
                return Message.EnumDataType.JSON.getCode();
            }
            if (isBooleanString(str)) {
                return Message.EnumDataType.BOOLEAN.getCode();
            }
            // Dates are checked before numbers, so an 8-digit string such as "20240101" that fits
            // yyyyMMdd is DATE, not NUMBER.
            if (isDateString(str)) {
                return Message.EnumDataType.DATE.getCode();
            }
            // Trace: "17000000000" (11 digits) is above 9999999999 and isTimestamp accepts it, so
            // isNumberString refuses it and the next check gives DATE. "99999999999" scales to
            // 9999999999900, above the millisecond limit, so it stays NUMBER.
            if (isNumberString(str)) {
                return Message.EnumDataType.NUMBER.getCode();
            }
            // Digit strings over 10 digits in the timestamp range are reported as DATE.
            if (isTimestamp(str)) {
                return Message.EnumDataType.DATE.getCode();
            }
            // Base64 comes last among the string checks; plain letters-and-digits words such as
            // "abcd" are not taken as Base64, so they stay TEXT.
            if (isBase64String(str)) {
                return Message.EnumDataType.BINARY.getCode();
            }
            // Twenty nines end here: no date pattern fits, Long.parseLong overflows in both the
            // number and timestamp checks, and the Base64 check rejects text that is letters and
            // digits only.
            return Message.EnumDataType.TEXT.getCode();
        } else if (result instanceof Number) {
            // 数值
            return Message.EnumDataType.NUMBER.getCode();
        } else if (result instanceof Boolean) {
            // 布尔值
            return Message.EnumDataType.BOOLEAN.getCode();
        } else if (result instanceof Map || result instanceof List) {
            // JSON对象
            return Message.EnumDataType.JSON.getCode();
        } else if (result instanceof byte[] || result instanceof ByteBuffer || result instanceof InputStream) {
            // 二进制数据（含字节数组、ByteBuffer、流）
            return Message.EnumDataType.BINARY.getCode();
        } else if (result instanceof Date || result instanceof Calendar || result instanceof TemporalAccessor) {
            return Message.EnumDataType.DATE.getCode();
        } else {
            // 其他类型默认为文本
            return Message.EnumDataType.TEXT.getCode();
        }
    }

    /**
     * 检查字符串是否为合法的Base64编码
     *
     * @param str 待检查的字符串
     * @return 是否为Base64编码
     */
    private static boolean isBase64String(String str) {
        // 快速检查：空字符串或长度不是4的倍数
        if (StringUtils.isBlank(str) || str.length() % 4 != 0) {
            return false;
        }

        // 正则表达式检查
        if (!BASE64_PATTERN.matcher(str).matches()) {
            return false;
        }
        // 只含字母和数字的普通单词（如 "test"、"abcd"）按文本处理，不视为Base64
        if (StringUtils.isAlphanumeric(str)) {
            return false;
        }

        // Base64字符串应该能被解码
        try {
            // To get here the text has a length that is a multiple of 4, uses only Base64
            // characters, ends in at most two '=', and contains at least one '+', '/' or '='. Any
            // decoder exception becomes false.
            byte[] decoded = Base64.getDecoder().decode(str);
            return decoded != null && decoded.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    // 检查字符串是否为日期格式
    private static boolean isDateString(String str) {
        // Returns true as soon as any formatter parses the string. A parse fails on leftover text
        // or an out-of-range field, so "2024-13-01" is false.
        if (StringUtils.isBlank(str)) {
            return false;
        }

        // 检查各种日期格式
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                formatter.parse(str);
                return true;
            } catch (DateTimeParseException ignored) {
                // 继续尝试其他格式
            }
        }

        // 检查ISO 8601格式
        for (DateTimeFormatter formatter : ISO_DATE_FORMATTERS) {
            try {
                formatter.parse(str);
                return true;
            } catch (DateTimeParseException ignored) {
                // 继续尝试其他格式
            }
        }

        return false;
    }

    /**
     * 检查字符串是否为时间戳格式
     *
     * @param str 待检查的字符串
     * @return 是否为有效的时间戳
     */
    private static boolean isTimestamp(String str) {
        // Only digit-only strings of 10 to 13 characters can pass: 10 digits are read as seconds,
        // 13 as milliseconds, and 11 or 12 digits are scaled to 13. Digit runs too long for a long
        // end in NumberFormatException and return false.
        if (StringUtils.isBlank(str)) {
            return false;
        }

        // 时间戳应该只包含数字
        if (!str.matches("\\d+")) {
            return false;
        }

        try {
            long timestamp = Long.parseLong(str);
            int length = str.length();

            // 根据时间戳位数判断单位并验证范围
            if (length == 10) {
                // 秒级时间戳：1970-2100年范围
                return timestamp >= MIN_TIMESTAMP_SECONDS && timestamp <= MAX_TIMESTAMP_SECONDS;
            } else if (length == 13) {
                // 毫秒级时间戳：1970-2100年范围
                return timestamp >= MIN_TIMESTAMP_MILLIS && timestamp <= MAX_TIMESTAMP_MILLIS;
            } else if (length >= 11 && length <= 12) {
                // 11-12位时间戳补齐为13位毫秒级后进行验证
                long convertedTimestamp = timestamp * (long) Math.pow(10, 13 - length);
                // "17000000000" has 11 digits, so it is multiplied by 10^2 to give 1700000000000,
                // which is in range. Math.pow is exact for exponents 1 and 2, so the cast to long
                // loses nothing.
                return convertedTimestamp >= MIN_TIMESTAMP_MILLIS && convertedTimestamp <= MAX_TIMESTAMP_MILLIS;
            }

            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 检查字符串是否为数字格式
     *
     * @param str 待检查的字符串
     * @return 是否为数字格式
     */
    private static boolean isNumberString(String str) {
        // The regex allows an optional minus, digits, an optional fraction with digits on both
        // sides of the dot, and an optional exponent, so "+5", ".5" and "5." are rejected. An
        // integer whose absolute value is above 9999999999 counts as a number only if isTimestamp
        // rejects it. This leaves 11 to 13 digit timestamps for the later DATE check.
        if (str == null || str.isEmpty()) {
            return false;
        }

        // 快速检查：数字应该只包含数字、小数点、负号和指数符号
        if (!str.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
            return false;
        }

        // 尝试解析以确保有效性
        try {
            // 检查是否包含小数点或指数符号
            if (str.contains(".") || str.contains("e") || str.contains("E")) {
                Double.parseDouble(str);
                return true;
            } else {
                // 整数检查 - 添加长度限制以避免将时间戳误判为数字
                long value = Long.parseLong(str);
                // 如果这个数字过大（超过10位数），很可能是时间戳而不是普通数字
                return Math.abs(value) <= 9999999999L || !isTimestamp(str);
            }
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // 检查字符串是否为布尔值
    private static boolean isBooleanString(String str) {
        // The four words are compared without case, so "Yes" and "NO" count, while "1", "0", "on"
        // and "off" do not.
        if (str == null) {
            return false;
        }
        str = str.toLowerCase();
        return "true".equals(str) || "false".equals(str) || "yes".equals(str) || "no".equals(str);
    }

    /**
     * Message targets go to Message.getValue, maps use get with the property as key, and anything
     * else goes through getCorePropertyByReflection. If reflection gives null, whether the member
     * is missing or simply holds null, the info log below runs and null is returned. Exceptions
     * are logged and also give null.
     */
    public static Object getValueByProperty(Object target, String property) {
        if (StringUtils.isEmpty(property) || ObjectUtil.isEmpty(target)) {
            return null;
        }

        try {
            // 处理Message特殊情况
            if (target instanceof Message) {
                Message message = (Message) target;
                return message.getValue(property);
            }

            // 处理Map类型
            if (target instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) target;
                return map.get(property);
            }

            // 处理POJO对象的属性 - 只查找核心字段和getter方法
            Object pojoValue = getCorePropertyByReflection(target, target.getClass(), property);
            if (pojoValue != null) {
                return pojoValue;
            }

            LOGGER.info("对象类型[{}]不支持属性获取，属性名: {}", target.getClass().getSimpleName(), property);
            return null;
        } catch (Exception e) {
            LOGGER.error("获取属性值失败, 原始字段: {}", property, e);
            return null;
        }
    }

    /**
     * 通过反射获取对象核心属性值（仅限于声明的字段和getter方法）
     *
     * @param target      目标对象
     * @param targetClass 目标类
     * @param property    属性名称
     * @return 属性值，如果未找到则返回null
     * @throws Exception 反射操作异常
     */
    private static Object getCorePropertyByReflection(Object target, Class<?> targetClass, String property) throws Exception {
        // 先尝试直接字段访问
        Map<String, Field> fieldMap = FIELD_CACHE.computeIfAbsent(targetClass, cls -> {
            // getField may have built this entry first, as a ConcurrentHashMap; either way it
            // holds every declared field by name.
            Map<String, Field> map = new HashMap<>();
            for (Field field : cls.getDeclaredFields()) {
                map.put(field.getName(), field);
            }
            return map;
        });

        // A declared field wins over a getter of the same name, and its raw value is returned
        // without calling the getter. Because getDeclaredFields is used, inherited fields are not
        // seen.
        if (fieldMap.containsKey(property)) {
            Field field = fieldMap.get(property);
            field.setAccessible(true);
            return field.get(target);
        }

        // 尝试通过getter方法访问
        Map<String, Method> getterMap = GETTER_CACHE.computeIfAbsent(targetClass, cls -> {
            Map<String, Method> map = new HashMap<>();
            for (Method method : cls.getDeclaredMethods()) {
                // The part after "get" becomes the key with its first letter lowercased: getName
                // gives name and getURL gives uRL. A method named just "get" leaves nothing after
                // the prefix and is skipped. Inherited getters are not included.
                if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
                    // 将getter方法名转换为属性名 (例如: getName -> name)
                    String propName = method.getName().substring(3);
                    if (!propName.isEmpty()) {
                        propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
                        map.put(propName, method);
                    }
                }
            }
            return map;
        });

        // setAccessible runs on every read, so non-public members can be read. A getter that
        // throws surfaces as InvocationTargetException, which getValueByProperty catches.
        if (getterMap.containsKey(property)) {
            Method getter = getterMap.get(property);
            getter.setAccessible(true);
            return getter.invoke(target);
        }

        return null;
    }

    /**
     * Returns true once a value is written. Message targets use setMessageProperty with toType,
     * maps get a plain put, and other objects go to setPojoProperty, where toType is ignored. Any
     * exception, such as a failed conversion or a field type mismatch, is logged and gives false.
     */
    public static boolean setValueByProperty(Object target, String property, Object toValue, String toType) {
        if (StringUtils.isEmpty(property) || ObjectUtil.isEmpty(target)) {
            LOGGER.info("属性名或目标对象为空，无法设置属性: {}", property);
            return false;
        }

        try {
            // 处理Message对象
            if (target instanceof Message) {
                return setMessageProperty((Message) target, property, toValue, toType);
            }

            // 处理Map对象
            if (target instanceof Map) {
                ((Map<String, Object>) target).put(property, toValue);
                return true;
            }

            // 处理普通对象
            return setPojoProperty(target, property, toValue);
        } catch (Exception e) {
            LOGGER.error("PropertyUtils.setPropertyByPath操作错误: 设置属性值失败", e);
            return false;
        }
    }

    /**
     * 设置Message对象的属性
     *
     * @param message  Message对象
     * @param property 属性名
     * @param toValue  属性值
     * @param toType   属性值类型
     */
    private static boolean setMessageProperty(Message message, String property, Object toValue, String toType) throws Exception {
        // Any exception from EnumDataType.of or setValue is logged with the property, value and
        // type, and returned as false rather than thrown.
        try {
            // 尝试根据toType转换为对应的DataType
            Message.EnumDataType dataType = Message.EnumDataType.of(toType);
            message.setValue(property, dataType, toValue);
            return true;
        } catch (Exception e) {
            LOGGER.error("PropertyUtils.setMessageProperty错误，属性名: {}，属性值: {}，属性值类型: {}", property, toValue, toType, e);
            return false;
        }
    }

    /**
     * 设置普通对象的属性
     *
     * @param target   目标对象
     * @param property 属性名
     * @param toValue  属性值
     */
    private static boolean setPojoProperty(Object target, String property, Object toValue) throws Exception {
        // The setter is tried first, which is the reverse of reading, where a field beats a
        // getter. Only the setter path converts the value. The field fallback assigns toValue as
        // is, so a String written to an int field raises IllegalArgumentException.
        Class<?> targetClass = target.getClass();

        // 尝试使用setter方法设置值
        Method setter = getSetterMethod(targetClass, property);
        if (setter != null) {
            // 获取setter方法参数类型并尝试转换值
            Object convertedValue = convertValueToSetterType(toValue, setter.getParameterTypes()[0]);
            setter.invoke(target, convertedValue);
            return true;
        }

        // 如果没有setter方法，尝试直接设置字段
        Field field = getField(targetClass, property);
        if (field != null) {
            field.setAccessible(true);
            field.set(target, toValue);
            return true;
        }

        LOGGER.info("对象[{}]无属性[{}]的setter或字段，无法赋值", targetClass.getSimpleName(), property);
        return false;
    }

    /**
     * 获取类的字段
     *
     * @param clazz    类
     * @param property 属性名
     * @return 字段对象或null
     */
    private static Field getField(Class<?> clazz, String property) {
        // 尝试使用缓存获取字段
        Map<String, Field> fieldMap = FIELD_CACHE.computeIfAbsent(clazz, cls -> {
            Map<String, Field> map = new ConcurrentHashMap<>();
            for (Field field : cls.getDeclaredFields()) {
                map.put(field.getName(), field);
            }
            return map;
        });

        return fieldMap.get(property);
    }

    /**
     * 转换值到setter方法参数类型
     *
     * @param value      原始值
     * @param targetType 目标类型
     * @return 转换后的值
     */
    private static Object convertValueToSetterType(Object value, Class<?> targetType) {
        // isInstance is false for primitive types, so even an Integer bound for an int setter is
        // parsed again from its text. "42" becomes 42 for an int setter, while "4.2" makes
        // parseInt throw NumberFormatException. A null passed to a primitive setter fails later in
        // Method.invoke. Boolean conversion never throws: any text but "true" gives false.
        if (value == null || targetType.isInstance(value)) {
            return value;
        }

        // 简单类型转换
        if (targetType == Integer.class || targetType == int.class) {
            return Integer.parseInt(value.toString());
        } else if (targetType == Long.class || targetType == long.class) {
            return Long.parseLong(value.toString());
        } else if (targetType == Boolean.class || targetType == boolean.class) {
            return Boolean.parseBoolean(value.toString());
        } else if (targetType == String.class) {
            return value.toString();
        }

        // 其他类型不做转换，原样返回
        LOGGER.warn("不支持的类型转换: 从[{}]到[{}]", value.getClass(), targetType);
        return value;
    }

    /**
     * 获取字段的setter方法
     *
     * @param clazz    类
     * @param property 属性名
     * @return setter方法对象或null
     */
    private static Method getSetterMethod(Class<?> clazz, String property) {
        // 尝试使用缓存获取setter方法
        Map<String, Method> setterMap = SETTER_CACHE.computeIfAbsent(clazz, cls -> {
            // Overloaded setters with the same name collapse to one key; which one is kept depends
            // on the order of getDeclaredMethods, which the JDK does not specify. A method named
            // just "set" is excluded, because charAt(0) would fail on the empty remainder.
            Map<String, Method> map = new ConcurrentHashMap<>();
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1
                        && !"set".equals(method.getName())) {
                    // 将setter方法名转换为属性名 (例如: setName -> name)
                    String propName = method.getName().substring(3);
                    propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
                    map.put(propName, method);
                }
            }
            return map;
        });

        return setterMap.get(property);
    }

    /**
     * With isRawRegex the pattern is compiled as given. Otherwise each listed metacharacter, and
     * each whitespace character, gets a backslash so the text matches literally: "a.b" becomes
     * a\.b and no longer matches "axb". Empty input and compile failures both raise AppException.
     */
    public static Pattern compileRegex(String pattern, boolean isRawRegex) {
        if (ObjectUtil.isEmpty(pattern)) {
            throw new AppException("正则表达式不能为空");
        }
        try {
            if (isRawRegex) {
                return Pattern.compile(pattern);
            } else {
                String replaced = pattern
                        .replaceAll("([\\-\\[\\]{}()*+?.,\\\\^$|#\\s])", "\\\\$1");
                return Pattern.compile(replaced);
            }
        } catch (Exception e) {
            throw new AppException("解析正则表达[%s]失败,异常信息:%s", pattern, e);
        }
    }

    /**
     * Text is parsed into a Map or List only when its trimmed form starts and ends with braces or
     * with brackets. Anything else, including malformed JSON, comes back as the original string. A
     * null argument throws at trim, and the catch returns null.
     */
    public static Object parseJson(String jsonStr) {
        try {
            String trimmed = jsonStr.trim();
            ObjectMapper objectMapper = new ObjectMapper();
            // 判断是否符合 JSON 对象或数组的基本特征
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                // 解析 JSON 对象
                return objectMapper.readValue(jsonStr, Map.class);
            } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                // 解析 JSON 数组
                return objectMapper.readValue(jsonStr, List.class);
            }
        } catch (Exception e) {
            // 捕获解析异常，说明不是 JSON
            return jsonStr;
        }
        return jsonStr;
    }

    /**
     * A type is known only for "msg" with property "payload", taken from the message's payload
     * data type; every other combination gives null.
     */
    public static Message.EnumDataType getPropertyValueType(String propertyType, String property, Message newMessage) {
        if (ObjectUtil.isEmpty(propertyType)) {
            return null;
        }
        if (ObjectUtil.equals("msg", propertyType) && ObjectUtil.equals(property, "payload")) {
            return newMessage.getPayloadDataType();
        }
        return null;
    }

    /**
     * Any object is turned into text with String.valueOf and trimmed, then one pair of matching
     * outer quotes is removed, so '{"a":1}' wrapped in single quotes still counts. Only objects
     * and arrays qualify: the bracket shape must match and OBJECT_MAPPER must then parse the text,
     * so "42" and "true" give false.
     */
    public static boolean isJsonString(Object str) {
        // 处理 null 和空字符串
        if (ObjectUtil.isEmpty(str)) {
            return false;
        }

        // 去除首尾空格
        String trimmedStr = String.valueOf(str).trim();
        if (trimmedStr.isEmpty()) {
            return false;
        }

        // 去除字符串两侧可能存在的引号
        String jsonStr = trimOuterQuotes(trimmedStr);
        if (jsonStr.isEmpty()) {
            return false;
        }

        // 检查是否以 { 或 [ 开头，以 } 或 ] 结尾
        char firstChar = jsonStr.charAt(0);
        char lastChar = jsonStr.charAt(jsonStr.length() - 1);
        if ((firstChar == '{' && lastChar == '}') || (firstChar == '[' && lastChar == ']')) {
            // 尝试解析
            try {
                OBJECT_MAPPER.readTree(jsonStr);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Removes exactly one layer, and only when both ends have the same kind of quote; a single
     * character or a mismatched pair is returned unchanged.
     */
    private static String trimOuterQuotes(String str) {
        if (str.length() < 2) {
            return str;
        }
        char first = str.charAt(0);
        char last = str.charAt(str.length() - 1);
        if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Strings are judged by shape only. Matching brackets or braces give array or object without
     * any parsing, and true or false in any case give boolean. Only plain decimals are numbers, so
     * "1e5", "+1", blank text and "null" all give "string". For other values any Java array counts
     * as array. A JsonNode of none of the listed kinds, or any other object, gives "unknown"; null
     * gives null.
     */
    public static String getJsonType(Object value) {
        if (value == null) {
            return null;
        }

        // 如果是String类型
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.isEmpty()) {
                return "string";
            }
            char firstChar = str.charAt(0);
            char lastChar = str.charAt(str.length() - 1);
            if (firstChar == '[' && lastChar == ']') {
                return "array";
            } else if (firstChar == '{' && lastChar == '}') {
                return "object";
            } else if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
                return "boolean";
            } else if (str.matches("-?\\d+(\\.\\d+)?")) {
                return "number";
            } else if (ObjectUtil.isEmpty(str)) {
                return "null";
            } else {
                return "string";
            }
        }

        // 如果是Boolean类型
        if (value instanceof Boolean) {
            return "boolean";
        }

        // 如果是Number类型
        if (value instanceof Number) {
            return "number";
        }

        // 如果是集合或数组类型
        if (value instanceof List || value.getClass().isArray()) {
            return "array";
        }

        // 如果是Map类型
        if (value instanceof Map) {
            return "object";
        }

        // 如果是JsonNode类型（Jackson的JSON节点）
        if (value instanceof JsonNode) {
            // Jackson's ArrayNode and ObjectNode are not a List or a Map, so JSON trees need their
            // own branch.
            JsonNode jsonNode = (JsonNode) value;
            if (jsonNode.isArray()) {
                return "array";
            } else if (jsonNode.isObject()) {
                return "object";
            } else if (jsonNode.isBoolean()) {
                return "boolean";
            } else if (jsonNode.isNumber()) {
                return "number";
            } else if (jsonNode.isTextual()) {
                return "string";
            } else if (jsonNode.isNull()) {
                return "null";
            }
        }

        // 其他类型
        return "unknown";
    }
}
