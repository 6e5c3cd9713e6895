/*
 * Resolves, assigns and classifies values for rule-engine nodes, driven by a property-type
 * selector such as "msg", "flow", "global", "env", "inst", "prev" or a literal type, against a
 * RuntimeContext and a Message. Reads enter through getPropertyValue, which hands message paths to
 * getValueByProperty (Message.getValue, a Map key, or reflection) or to evaluateExpression
 * (fastjson JSONPath). Writes enter through setToValue and setValueByProperty: payload is set
 * specially, other names try a setter and then a field, and a Message falls back to setProp.
 * Reflection lookups share three per-class caches that computeIfAbsent fills the first time a
 * class is seen. determineDataType runs its string checks in a fixed order, so on overlapping
 * inputs the earlier check decides the type.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONPath;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.exception.RuleEngineException;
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

/**
 * @description 系统内置属性获取工具类
 */
public class PropertyUtils {

    private static final Logger log = LoggerFactory.getLogger(PropertyUtils.class);

    // 字段缓存映射表：键为Class对象，值为该类的字段映射（字段名->Field对象）
    private static final Map<Class<?>, Map<String, Field>> FIELD_CACHE = new ConcurrentHashMap<>();
    // Getter方法缓存映射表：键为Class对象，值为该类的getter方法映射（属性名->Method对象）
    private static final Map<Class<?>, Map<String, Method>> GETTER_CACHE = new ConcurrentHashMap<>();
    // Setter方法缓存映射表：键为Class对象，值为该类的setter方法映射（属性名->Method对象）
    private static final Map<Class<?>, Map<String, Method>> SETTER_CACHE = new ConcurrentHashMap<>();

    // 时间戳有效范围常量定义
    // 秒级时间戳最小值（通常从1970-01-01开始）
    private static final long MIN_TIMESTAMP_SECONDS = 0L;
    
    // 秒级时间戳最大值（通常到2099-12-31）
    private static final long MAX_TIMESTAMP_SECONDS = 4102444800L;
    
    // 毫秒级时间戳最小值（通常从1970-01-01开始，毫秒精度）
    private static final long MIN_TIMESTAMP_MILLIS = 0L;
    
    // 毫秒级时间戳最大值（通常到2099-12-31，毫秒精度）
    private static final long MAX_TIMESTAMP_MILLIS = 4102444800000L;

    // 预定义的常用日期格式解析器列表（使用线程安全的DateTimeFormatter）
    private static final List<DateTimeFormatter> DATE_FORMATTERS = new ArrayList<>();
    
    // ISO 8601格式相关解析器（包含时区信息）
    private static final List<DateTimeFormatter> ISO_DATE_FORMATTERS = new ArrayList<>();

    // 静态初始化块：初始化日期格式解析器
    static {
        // 常用格式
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

        // Each formatter is built with ofPattern and so uses the default locale, which matters for
        // the text fields in the last pattern (the same layout that java.util.Date.toString
        // produces); every one is bound to the system zone.
        for (String pattern : datePatterns) {
            // 默认使用系统时区
            DATE_FORMATTERS.add(DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()));
        }

        // ISO 8601格式（带时区）
        String[] isoPatterns = {
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss.SSS",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        };

        for (String pattern : isoPatterns) {
            // The quoted 'Z' in the third pattern is matched as a literal character, while XXX in
            // the last two parses an offset such as +08:00.
            ISO_DATE_FORMATTERS.add(DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault()));
        }
    }

    // Base64字符串正则表达式模式：匹配标准Base64字符（A-Z, a-z, 0-9, +, /）
    // 允许0-2个等号结尾（符合Base64填充规则）
    // 不检查字符串长度是否为4的倍数
    private static final Pattern BASE64_PATTERN = Pattern.compile("^[A-Za-z0-9+/]*={0,2}$");

    /**
     * 获取无系统属性时的Payload类型值
     *
     * @param propertyType 参数类型
     * @param property     参数值（字段路径）
     * @return 解析后的属性值
     */
    public static Object getPropertyValue(String propertyType, String property, RuntimeContext context, Message message, Supplier<Object> lazyPrevious) {
        // Checked first because switching on a null String throws NullPointerException; an empty
        // selector also yields null rather than the raw property.
        if (ObjectUtil.isEmpty(propertyType)) {
            return null;
        }

        switch (propertyType) {
            case "msg":
                // 获取领域模型属性值
                return getValueByProperty(message, property);

            case "flow":
                // 获取当前流程域共享变量值
                Flow flow = context.getFlow();
                if (flow == null) {
                    throw new RuleEngineException("获取Flow信息失败");
                }
                String flowId = flow.getId();
                // Flow-scoped variables are keyed by the flow id, so every message running in the
                // same flow sees the same values.
                return context.getFlowSharedVar(flowId, property);

            case "global":
                return context.getGlobalSharedVar(property);

            case "env":
                Flow flowInfo = context.getFlow();
                if (flowInfo == null) {
                    throw new RuleEngineException("获取Flow信息失败");
                }
                String tenantId = flowInfo.getTenantId();
                // Environment variables are keyed by the flow's tenant id, so they are shared
                // across all flows of that tenant.
                return context.getEnvSharedVar(tenantId, property);

            case "inst":
                Flow instFlowInfo = context.getFlow();
                if (instFlowInfo == null) {
                    throw new RuleEngineException("获取Flow信息失败");
                }
                String flowInfoId = instFlowInfo.getId();
                //取__instance里的instId
                Map props = (Map) message.getProp("__instance");
                // Precondition: the message must carry an "__instance" prop that is a Map, or this
                // line throws; a missing "id" key still passes through String.valueOf and becomes
                // the text "null".
                Object instId = props.get("id");
                return context.getInstSharedVar(flowInfoId, String.valueOf(instId), property);

            case "prev":
                // The previous value is only computed when this branch is taken, which is why it
                // arrives as a Supplier.
                return lazyPrevious.get();

            case "num":
                try {
                    // A dot selects Double, otherwise Long: "1.5" gives 1.5 and "42" gives 42L,
                    // while "1e3" has no dot, fails Long.parseLong and yields the Integer 0. A
                    // null property throws here, because it is outside the catch.
                    if (property.contains(".")) {
                        return Double.parseDouble(property);
                    } else {
                        return Long.parseLong(property);
                    }
                } catch (NumberFormatException e) {
                    log.error("获取源属性值转换数字类型错误,原始值{},错误信息{}", property, e);
                    return 0;
                }

            case "bool":
                // Only "true" in any letter case gives true; "yes", "1" and null all give false.
                return Boolean.parseBoolean(property);

            case "jsonata":
                //jsonata表达式按JSONPath解析
                return evaluateExpression(message, property);

            case "date":
                //判断property是否为空
                if (StringUtils.isBlank(property)) {
                    // A blank value means the current epoch milliseconds as a Long; "iso" means
                    // the current time as formatted text; any other value breaks out and is
                    // returned unchanged.
                    return System.currentTimeMillis();
                }
                //判断property的值
                if ("iso".equals(property)) {
                    //当前时间ISO8601格式
                    return DateUtil.formatCurrentDateTime("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                }
                break;
            default:
                break;
        }
        // Unknown selectors, and "date" with some other text, return the property string itself as
        // a literal value.
        return property;
    }

    public static Object evaluateExpression(Object data, String expression) {
        // ObjectUtil.isEmpty also treats an empty Map or collection as empty, so an empty data
        // object yields null without evaluating.
        if (ObjectUtil.isEmpty(expression) || ObjectUtil.isEmpty(data)) {
            return null;
        }

        try {
            // 1. 尝试标准 JSONPath 格式（以 $ 开头）
            if (expression.startsWith("$")) {
                // Example: "input.name" is run as "$.input.name", while "$[0]" is passed through
                // unchanged.
                return JSONPath.eval(data, expression);
            }

            // 2. 处理不带 $ 前缀的简化表达式
            // 例如： input 或 input.name 或 input[0]
            return JSONPath.eval(data, "$." + expression);

        } catch (Exception e) {
            // 日志记录异常
            log.warn("JSONPath解析失败 Failed to evaluate expression: {}, error: {}", expression, e.getMessage());
            // Any parse or evaluation error is logged and turned into null, so callers cannot tell
            // a failed expression from a missing value.
            return null;
        }
    }

    /**
     * 设置目标路径字段属性值
     *
     * @param propertyType 参数类型
     * @param property     参数值（字段路径）
     * @param toValue      需要设置的值
     * @param toType       参数值解析后需要转换的数据类型
     */
    public static void setToValue(String propertyType, String property, Object toValue, String toType,
                                  RuntimeContext context, Message message) {
        // Unlike the read side, there is no guard for a null selector here, and "env", "prev" and
        // literal selectors land in default, which only logs and writes nothing.
        switch (propertyType) {
            case "msg":
                // 设置领域模型属性值
                setValueByProperty(message, property, toValue, toType);
                break;

            case "flow":
                // 赋值当前流程域共享变量值
                Flow flow = context.getFlow();
                if (flow == null) {
                    throw new RuleEngineException("获取Flow信息失败");
                }
                String flowId = flow.getId();
                context.setFlowSharedVar(flowId, property, toValue);
                break;

            case "global":
                context.setGlobalSharedVar(property, toValue);
                break;

            case "inst":
                Flow instFlow = context.getFlow();
                if (instFlow == null) {
                    throw new RuleEngineException("获取Flow信息失败");
                }
                String instFlowId = instFlow.getId();
                //取__instance里的instId
                Map props = (Map) message.getProp("__instance");
                Object instId = props.get("id");
                // Instance variables are keyed by flow id plus the "__instance" id, with the same
                // Map precondition as the read path.
                context.setInstSharedVar(instFlowId, String.valueOf(instId), property, toValue);
                break;

            default:
                log.error("change节点 目标属性类型配置有误");
                break;
        }
    }

    /**
     * 比较结果值数据类型返回
     *
     * @param result 待检测对象
     * @return 检测出的数据类型
     * @see Message.EnumDataType
     */
    public static String determineDataType(Object result) {
        // 首先检查null或空对象
        if (ObjectUtil.isEmpty(result)) {
            // ObjectUtil.isEmpty covers null, "", and empty collections, maps and arrays, so an
            // empty Map is TEXT, not JSON.
            return Message.EnumDataType.TEXT.getCode();
        }

        if (result instanceof String) {
            String str = ((String) result).trim();

            if (str.isEmpty()) {
                return Message.EnumDataType.TEXT.getCode();
            }

            // JSON is tested first, so a string that isJsonString accepts, including one wrapped
            // in a single pair of quotes, is never classified by the later checks.
            if (isJsonString(str)) {
                return Message.EnumDataType.JSON.getCode();
            }

            if (isBooleanString(str)) {
                return Message.EnumDataType.BOOLEAN.getCode();
            }

            // Date patterns are tried before the number check, so a digit string that one of the
            // compact patterns such as yyyyMMdd accepts becomes DATE instead of NUMBER.
            if (isDateString(str)) {
                return Message.EnumDataType.DATE.getCode();
            }

            // Number is tested before Base64, so a four-digit string like "1234" (valid Base64 by
            // length and alphabet) is NUMBER; longer digit strings over the 10-digit limit are
            // NUMBER unless they fall in the timestamp range, in which case they are DATE.
            if (isNumberString(str)) {
                return Message.EnumDataType.NUMBER.getCode();
            }

            // Only digit strings that isNumberString rejected get here, and every 10-digit string
            // is at most 9999999999 and so is already NUMBER. This branch can therefore only
            // accept 11- to 13-digit strings, e.g. 1609459200000.
            if (isTimestamp(str)) {
                return Message.EnumDataType.DATE.getCode();
            }

            // A string whose length is a multiple of 4 and uses only Base64 letters counts as
            // BINARY, except plain letters-and-digits words such as "test" or "abcd", which are text.
            if (isBase64String(str)) {
                // Example: "SGVsbG8=" has length 8, contains '=' so it is not purely alphanumeric,
                // and decodes to bytes, so it is BINARY.
                return Message.EnumDataType.BINARY.getCode();
            }

            return Message.EnumDataType.TEXT.getCode();
        }
        // 对于非字符串类型，返回对应的EnumDataType
        else if (result instanceof Number) {
            return Message.EnumDataType.NUMBER.getCode();
        } else if (result instanceof Boolean) {
            return Message.EnumDataType.BOOLEAN.getCode();
        } else if (result instanceof Map || result instanceof List) {
            // Only non-empty maps and lists reach this branch; a Set or an array other than byte[]
            // falls through to TEXT.
            return Message.EnumDataType.JSON.getCode();
        } else if (result instanceof byte[] || result instanceof ByteBuffer || result instanceof InputStream) {
            // An InputStream is classified by its type alone and is never read.
            return Message.EnumDataType.BINARY.getCode();
        } else if (result instanceof Date ||
                result instanceof Calendar ||
                result instanceof TemporalAccessor) {
            // TemporalAccessor covers java.time values such as LocalDate, LocalDateTime and
            // Instant.
            return Message.EnumDataType.DATE.getCode();
        } else {
            // 其他类型默认为文本
            return Message.EnumDataType.TEXT.getCode();
        }
    }

    /**
     * 判断目标字符串是否为符合要求的Base64，长度需为4的倍数
     *
     * @see #BASE64_PATTERN
     */
    private static boolean isBase64String(String str) {
        // 去除空字符串
        if (StringUtils.isBlank(str)) {
            return false;
        }
        // 长度需要是4的倍数
        if (str.length() % 4 != 0) {
            // Example: "abc" has length 3 and fails here, while "ab==" has length 4 and continues.
            return false;
        }
        // 通过正则表达式初筛
        if (!BASE64_PATTERN.matcher(str).matches()) {
            return false;
        }
        // 只含字母和数字的普通单词（如 "test"、"abcd"）按文本处理，不视为Base64
        if (StringUtils.isAlphanumeric(str)) {
            // A purely alphanumeric string is always rejected here, so only strings with '+', '/'
            // or '=' padding can count as Base64.
            return false;
        }

        // 进一步验证是否能被Base64解码
        try {
            byte[] decoded = Base64.getDecoder().decode(str);
            // Any decoding exception yields false; a string that passes the earlier checks, such
            // as "ab==", decodes to at least one byte.
            return decoded != null && decoded.length > 0;
        } catch (Exception e) {
            // 解码失败，不是有效的Base64字符串
            return false;
        }
    }

    /**
     * 检查字符串是否为有效的日期时间格式
     * 支持各种日期字符串格式
     */
    private static boolean isDateString(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }

        // 1. 尝试解析各种日期格式
        for (DateTimeFormatter formatter : DATE_FORMATTERS) {
            try {
                // The whole text must match the pattern, or parse throws DateTimeParseException;
                // the first formatter that accepts it ends the search.
                formatter.parse(str);
                return true;
            } catch (DateTimeParseException e) {
                // 尝试下一个格式
            }
        }

        // 2. 尝试ISO 8601格式解析
        for (DateTimeFormatter formatter : ISO_DATE_FORMATTERS) {
            try {
                formatter.parse(str);
                return true;
            } catch (DateTimeParseException e) {
                // 尝试下一个格式
            }
        }

        return false;
    }

    /**
     * 检查字符串是否为有效的时间戳
     * 支持秒级和毫秒级时间戳
     */
    private static boolean isTimestamp(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }

        // 检查是否完全由数字组成
        if (!str.matches("\\d+")) {
            return false;
        }

        try {
            // Strings longer than 19 digits overflow long, throw here, and end up in the catch as
            // false.
            long timestamp = Long.parseLong(str);
            int length = str.length();

            // 10位长度的通常是秒级时间戳（如：1609459200）
            if (length == 10) {
                // Example: "1609459200" has 10 digits and lies between 0 and 4102444800, so it is
                // a seconds timestamp.
                return timestamp >= MIN_TIMESTAMP_SECONDS && timestamp <= MAX_TIMESTAMP_SECONDS;
            }

            // 13位长度的通常是毫秒级时间戳（如：1609459200000）
            if (length == 13) {
                return timestamp >= MIN_TIMESTAMP_MILLIS && timestamp <= MAX_TIMESTAMP_MILLIS;
            }

            // 其他位数：尝试将其标准化为13位毫秒级时间戳进行判断
            if (length >= 11 && length <= 12) {
                // 11-12位长度的时间戳，补齐到13位检查
                long paddedTimestamp = timestamp * (long) Math.pow(10, 13 - length);
                return paddedTimestamp >= MIN_TIMESTAMP_MILLIS && paddedTimestamp <= MAX_TIMESTAMP_MILLIS;
            }

            // Fewer than 10 digits or more than 13, such as "12345", is never a timestamp.
            return false;
        } catch (NumberFormatException e) {
            // 数字解析失败，不是有效时间戳
            return false;
        }
    }

    /**
     * 检查字符串是否为有效的数字
     * 支持整数、小数、负数、科学计数法等
     */
    private static boolean isNumberString(String str) {
        if (str == null || str.isEmpty()) {
            return false;
        }

        // 1. 检查基本数字格式（支持科学计数法）
        // 正则表达式：允许可选的负号、数字、可选的小数部分、可选的指数部分
        if (!str.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
            return false;
        }

        // 2. 尝试解析为数字，确保没有溢出
        try {
            if (str.contains(".") || str.contains("e") || str.contains("E")) {
                // 包含小数点或科学计数法，按Double解析
                Double.parseDouble(str);
                return true;
            } else {
                // 纯整数，按Long解析（避免Integer溢出）
                long value = Long.parseLong(str);
                // 检查是否在常规范围内（例如长度超过10位的数字可能是时间戳）
                if (Math.abs(value) > 9999999999L) {
                    // 可能是时间戳，不视为普通数字
                    return !isTimestamp(str);
                }
                return true;
            }
        } catch (NumberFormatException e) {
            // 解析失败，不是有效数字
            return false;
        }
    }

    /**
     * 检查字符串是否为有效的布尔值表示
     * 支持：true/false、yes/no
     */
    private static boolean isBooleanString(String str) {
        if (str == null) {
            return false;
        }

        // 转换为小写进行比较
        String lower = str.toLowerCase();

        // Case is ignored, so "Yes" and "FALSE" both match.
        return "true".equals(lower) ||
                "false".equals(lower) ||
                "yes".equals(lower) ||
                "no".equals(lower);
    }

    /**
     * 从对象中获取指定路径的值
     * Message通过getValue获取，Map直接按键获取，其他对象通过反射获取字段或getter的值
     *
     * @param target   目标对象
     * @param property 属性路径
     * @return 属性值，未找到时返回null
     */
    public static Object getValueByProperty(Object target, String property) {
        // 参数校验
        if (StringUtils.isEmpty(property) || ObjectUtil.isEmpty(target)) {
            // An empty Map or collection target counts as empty here and yields null.
            return null;
        }

        try {
            // 优先级1：Message类型特殊处理（通过getValue方法处理payload等特殊属性）
            if (target instanceof Message) {
                Message message = (Message) target;
                return message.getValue(property);
            }

            // 优先级2：Map类型特殊处理
            if (target instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) target;
                // The whole property is used as one key, so "a.b" looks up the key "a.b", not a
                // nested value.
                return map.get(property);
            }

            // 优先级3：POJO核心属性反射获取（无则返回null）
            Object pojoValue = getCorePropertyByReflection(target, target.getClass(), property);
            // A field or getter that holds null looks the same as an absent property and leads to
            // the log line below.
            if (pojoValue != null) {
                return pojoValue;
            }

            log.info("对象类型[{}]不支持属性获取，属性名: {}", target.getClass().getSimpleName(), property);
            return null;

        } catch (Exception e) {
            // Reflection failures, including exceptions thrown inside a getter, are logged and
            // reported as null.
            log.error("获取属性值失败,原始字段{},错误信息{}", property, e.getMessage());
            return null;
        }
    }

    /**
     * 通过反射获取对象核心属性值
     * 核心属性定义为：对象的字段或getter方法所对应的属性
     *
     * @param target      目标对象
     * @param targetClass 目标对象类
     * @param property    属性名
     * @return 属性值，未找到时返回null
     */
    private static Object getCorePropertyByReflection(Object target, Class<?> targetClass, String property)
            throws Exception {
        // 优先查找字段
        Map<String, Field> fieldMap = FIELD_CACHE.computeIfAbsent(targetClass, cls -> {
            // The map holds only getDeclaredFields of this exact class. getField fills the same
            // cache with the same entries, so whichever method runs first for a class decides
            // which map is stored.
            Map<String, Field> map = new HashMap<>();
            for (Field field : cls.getDeclaredFields()) {
                map.put(field.getName(), field);
            }
            return map;
        });

        // A field wins over a getter of the same name, so for such a property the getter's own
        // logic is never run.
        if (fieldMap.containsKey(property)) {
            Field field = fieldMap.get(property);
            field.setAccessible(true);
            return field.get(target);
        }

        // 查找getter方法
        Map<String, Method> getterMap = GETTER_CACHE.computeIfAbsent(targetClass, cls -> {
            Map<String, Method> map = new HashMap<>();
            for (Method method : cls.getDeclaredMethods()) {
                // Only no-argument methods starting with "get" count, with the next letter
                // lowered: "getName" becomes "name" and "getURL" becomes "uRL". "is" accessors are
                // not collected.
                if (method.getName().startsWith("get") && method.getParameterCount() == 0) {
                    String propName = method.getName().substring(3);
                    if (!propName.isEmpty()) {
                        // 首字母小写处理
                        propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
                        map.put(propName, method);
                    }
                }
            }
            return map;
        });

        if (getterMap.containsKey(property)) {
            Method getter = getterMap.get(property);
            getter.setAccessible(true);
            // An exception thrown by the getter propagates to getValueByProperty's catch.
            return getter.invoke(target);
        }

        // 核心属性不存在
        return null;
    }

    /**
     * 根据路径设置对象属性值
     * 优先使用POJO核心属性反射设置，Message失败时降级到setProp动态属性设置
     *
     * @param target   目标对象
     * @param property 属性路径
     * @param toValue  需要设置的值
     * @param toType   数据类型
     * @return 是否设置成功
     */
    public static boolean setValueByProperty(Object target, String property, Object toValue, String toType) {
        if (StringUtils.isEmpty(property) || ObjectUtil.isEmpty(target)) {
            log.info("属性名或目标对象为空，无法设置属性: {}", property);
            return false;
        }

        try {
            // 优先级1：Message类型特殊处理（通过set方法处理payload等核心属性）
            if (target instanceof Message) {
                // A Message is always reported as set unless an exception occurs, because
                // setMessageProperty falls back to a dynamic prop.
                return setMessageProperty((Message) target, property, toValue, toType);
            }

            // 优先级2：Map类型特殊处理
            if (target instanceof Map) {
                ((Map<String, Object>) target).put(property, toValue);
                // The unchecked cast lets any key be stored regardless of the Map's declared key
                // type.
                return true;
            }

            return setPojoProperty(target, property, toValue);
        } catch (Exception e) {
            // Conversion or reflection errors from any branch end up here, and the result is
            // false.
            log.error("PropertyUtils.setPropertyByPath操作错误: 设置属性值失败,错误信息{}", e.getMessage());
            return false;
        }
    }

    /**
     * 设置Message对象的属性值
     * 特殊处理payload核心属性，调用Message的set方法进行赋值
     */
    private static boolean setMessageProperty(Message message, String property, Object toValue, String toType)
            throws Exception {
        // The type code is resolved once and used both for payload and for the setProp fallback.
        Message.EnumDataType dataType = Message.EnumDataType.of(toType);
        boolean coreSetSuccess = false;
        if (ObjectUtil.equals(property, "payload")) {
            message.setPayload(dataType, toValue);
            coreSetSuccess = true;
        } else {
            // 其他核心字段尝试反射设置
            coreSetSuccess = setPojoProperty(message, property, toValue);
        }

        if (coreSetSuccess) {
            return true;
        }
        //核心属性赋值失败，走系统动态属性赋值
        message.setProp(property, dataType, toValue);
        return true;
    }

    /**
     * 通过反射设置对象核心属性值
     */
    private static boolean setPojoProperty(Object target, String property, Object toValue)
            throws Exception {
        Class<?> targetClass = target.getClass();

        // 优先查找setter方法
        Method setter = getSetterMethod(targetClass, property);
        if (setter != null) {
            // The value is converted to the setter's single parameter type before invoke, so "12"
            // can reach an int setter.
            Object convertedValue = convertValueToSetterType(toValue, setter.getParameterTypes()[0]);
            setter.invoke(target, convertedValue);
            return true;
        }

        // 查找字段
        Field field = getField(targetClass, property);
        if (field != null) {
            field.setAccessible(true);
            // No conversion is done for direct field writes, so a value of the wrong type makes
            // field.set throw IllegalArgumentException, which the caller catches.
            field.set(target, toValue);
            return true;
        }

        // 核心属性不存在
        log.info("对象[{}]无属性[{}]的setter或字段，无法赋值", targetClass.getSimpleName(), property);
        return false;
    }

    /**
     * 获取字段（带缓存）
     */
    private static Field getField(Class<?> clazz, String property) {
        // Shares FIELD_CACHE with getCorePropertyByReflection; both build the same name-to-field
        // map of declared fields.
        return FIELD_CACHE.computeIfAbsent(clazz, cls -> {
            Map<String, Field> fieldMap = new ConcurrentHashMap<>();
            for (Field field : cls.getDeclaredFields()) {
                fieldMap.put(field.getName(), field);
            }
            return fieldMap;
        }).get(property);
    }

    /**
     * 辅助方法：将值转换为setter方法参数类型
     */
    private static Object convertValueToSetterType(Object value, Class<?> targetType) {
        // Null and values that already match the target type are passed through untouched.
        if (value == null || targetType.isInstance(value)) {
            return value;
        }

        // 常见类型转换
        if (targetType == Integer.class || targetType == int.class) {
            // Example: "12" becomes 12, but the Double 3.0 becomes "3.0" and parseInt throws
            // NumberFormatException, which propagates to the caller.
            return Integer.parseInt(value.toString());
        } else if (targetType == Long.class || targetType == long.class) {
            return Long.parseLong(value.toString());
        } else if (targetType == Boolean.class || targetType == boolean.class) {
            // Any text other than "true" in some letter case, such as "yes", becomes false.
            return Boolean.parseBoolean(value.toString());
        } else if (targetType == String.class) {
            return value.toString();
        }
        // 其他类型保持原值，由反射自动处理
        log.warn("不支持的类型转换: 从[{}]到[{}]", value.getClass(), targetType);
        // Other target types get the original value, and invoke then throws
        // IllegalArgumentException if the types do not fit.
        return value;
    }

    /**
     * 获取setter方法
     */
    private static Method getSetterMethod(Class<?> clazz, String property) {
        // Built once per class from declared one-argument methods. When a setter is overloaded,
        // the map keeps whichever one getDeclaredMethods lists last, and that order is not
        // specified.
        return SETTER_CACHE.computeIfAbsent(clazz, cls -> {
            Map<String, Method> setterMap = new ConcurrentHashMap<>();
            for (Method method : cls.getDeclaredMethods()) {
                if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                    // 排除名称仅为 set 的方法
                    if (!"set".equals(method.getName())) {
                        String propName = method.getName().substring(3);
                        propName = Character.toLowerCase(propName.charAt(0)) + propName.substring(1);
                        setterMap.put(propName, method);
                    }
                }
            }
            return setterMap;
        }).get(property);
    }

    /**
     * 编译正则表达式
     *
     * @param pattern    正则表达式或普通字符串
     * @param isRawRegex true:原始正则表达式 false:普通字符串（转换为转义正则）
     * @return 编译后的Pattern对象
     */
    public static Pattern compileRegex(String pattern, boolean isRawRegex) {
        //不能为空
        if (ObjectUtil.isEmpty(pattern)) {
            // Empty input is rejected up front, so an empty Pattern, which matches everywhere, is
            // never returned.
            throw new AppException("正则表达式不能为空");
        }
        try {
            if (isRawRegex) {
                return Pattern.compile(pattern);
            } else {
                // 转义所有正则特殊字符
                String escaped = pattern.replaceAll("([\\-\\[\\]{}()*+?.,\\\\^$|#\\s])", "\\\\$1");
                return Pattern.compile(escaped);
            }
        } catch (Exception e) {
            // Both syntax errors in raw patterns and any other failure are rethrown as
            // AppException carrying the original pattern.
            throw new AppException("解析正则表达式[%s]失败,异常信息:%s", pattern, e);
        }
    }

    public static Object parseJson(String jsonStr) {
        try {
            String trimmed = jsonStr.trim();
            // A new ObjectMapper is built on every call, unlike isJsonString, which uses the
            // shared OBJECT_MAPPER.
            ObjectMapper objectMapper = new ObjectMapper();

            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                // The brackets are checked on the trimmed text, but the original string is parsed;
                // Jackson skips the surrounding whitespace.
                return objectMapper.readValue(jsonStr, Map.class);
            } else if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                return objectMapper.readValue(jsonStr, List.class);
            }
        } catch (Exception e) {
        }
        // Every failure lands here and returns the input unchanged: non-bracketed text, malformed
        // JSON such as "{bad}", and null, whose trim throws inside the try.
        return jsonStr;
    }

    public static Message.EnumDataType getPropertyValueType(String propertyType, String property, Message newMessage) {
        if (ObjectUtil.isEmpty(propertyType)) {
            return null;
        }
        // Only the message payload carries a known data type; every other selector yields null,
        // leaving the type to be inferred elsewhere.
        if (ObjectUtil.equals("msg", propertyType) && ObjectUtil.equals(property, "payload")) {
            return newMessage.getPayloadDataType();
        }
        return null;
    }

    // 共享的静态ObjectMapper实例
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static boolean isJsonString(Object str) {
        // 快速空值检查
        if (ObjectUtil.isEmpty(str)) return false;

        // 去除首尾空白
        String trimmed = String.valueOf(str).trim();
        if (trimmed.isEmpty()) return false;

        // 处理可能被引号包围的字符串 (仅处理最外层)
        // 如："{\"key\":\"value\"}" 会被处理为 {"key":"value"}
        String jsonStr = trimOuterQuotes(trimmed);
        // Example: the input "\"\"" is empty once its quotes are stripped and is rejected here.
        if (jsonStr.isEmpty()) return false;

        // 快速检查首尾字符
        char first = jsonStr.charAt(0);
        char last = jsonStr.charAt(jsonStr.length() - 1);

        // 检查JSON对象或数组的首尾字符
        boolean isJsonStructure = (first == '{' && last == '}') || (first == '[' && last == ']');

        // The cheap bracket check avoids a parser call for ordinary text; "'[1,2]'" passes it
        // after its quotes are stripped and is then parsed as "[1,2]".
        if (!isJsonStructure) return false;

        // 尝试解析验证
        try {
            // Any parse failure means false; the parsed tree itself is discarded.
            OBJECT_MAPPER.readTree(jsonStr);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 仅去除最外层的引号对
     *
     * @param str 原始字符串
     * @return 去除外层引号后的字符串，如果不符合条件则返回原始字符串
     */
    private static String trimOuterQuotes(String str) {
        // 检查长度和首尾字符
        if (str.length() < 2) return str;

        char first = str.charAt(0);
        char last = str.charAt(str.length() - 1);

        // 检查首尾是否为配对的引号
        if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            // 去除引号后继续检查内部内容
            return str.substring(1, str.length() - 1);
        }

        return str;
    }

    /**
     * 获取JSON值的类型
     *
     * @param value JSON字符串或解析后的值
     * @return JSON类型的字符串描述
     */
    public static String getJsonType(Object value) {

        if (value == null) {
            // Null gives Java null, not the string "null".
            return null;
        }

        if (value instanceof String) {
            String str = ((String) value).trim();
            if(str.isEmpty()) {
                return "string";
            }
            
            // 检查是否为JSON数组格式（首尾都是方括号）
            char firstChar = str.charAt(0);
            char lastChar = str.charAt(str.length() - 1);
            // Strings are classified by their first and last characters only, without parsing, so
            // "[abc]" is reported as "array".
            if (firstChar == '[' && lastChar == ']') {
                return "array";
            }

            // 检查是否为JSON对象格式（首尾都是花括号）
            if (firstChar == '{' && lastChar == '}') {
                return "object";
            }
            
            // 检查是否为布尔字符串
            if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str)) {
                return "boolean";
            }
            
            // 检查是否为数字字符串
            if (str.matches("-?\\d+(\\.\\d+)?")) {
                return "number";
            }

            // 检查是否为空
            if (ObjectUtil.isEmpty(str)) {
                return "null";
            }
            
            return "string";
        }

        if (value instanceof Boolean) {
            return "boolean";
        }

        if (value instanceof Number) {
            return "number";
        }

        // Covers every Java array, including byte[] and primitive arrays, as well as any List.
        if (value instanceof java.util.List || value.getClass().isArray()) {
            return "array";
        }

        if (value instanceof java.util.Map) {
            return "object";
        }

        // 处理JsonNode类型
        if (value instanceof JsonNode) {
            JsonNode node = (JsonNode) value;
            // Node kinds that are not array, object, boolean, number, text or null fall through to
            // "unknown".
            if (node.isArray()) {
                return "array";
            } else if (node.isObject()) {
                return "object";
            } else if (node.isBoolean()) {
                return "boolean";
            } else if (node.isNumber()) {
                return "number";
            } else if (node.isTextual()) {
                return "string";
            } else if (node.isNull()) {
                return "null";
            }
        }

        // Any other type, such as a Set or a java.time value, is reported as "unknown".
        return "unknown";
    }

}
