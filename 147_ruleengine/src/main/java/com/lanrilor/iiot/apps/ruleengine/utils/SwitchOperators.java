/*
 * Decides whether one Switch-node rule matches a value. match takes the rule type string, sends
 * the property value and the rule operands v1 and v2 to one private checker, and turns any
 * exception into a false result. eq and the ordering and range rules share convertToNumber, which
 * turns numbers and numeric strings into BigDecimal, so they compare by value and not as text. The
 * head, tail and index rules read the message's parts map and report their own failures through
 * PrinterUtils, using the flow and node from the runtime context. The class keeps no state apart
 * from its logger, so calls can come in any order.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Flow;
import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.SwitchRule;
import com.lanrilor.iiot.apps.ruleengine.common.enums.EnumDataType;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.nodes.AbsNode;
import com.lanrilor.snest.engine.exception.AppException;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.Buffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 规则引擎Switch节点条件匹配器
 */
public class SwitchOperators {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchOperators.class);



   // 条件检测匹配：按规则类型判断属性值与v1/v2是否匹配，异常时返回false
    public static boolean match(SwitchRule rule, Object propertyValue,EnumDataType propertyValueType, Object v1, Object v2, boolean elseFlag, RuntimeContext context, Message message) {
        boolean result = false;

        try{
            // The type is matched case-sensitively against fixed lowercase names, and any other
            // name falls to default and never matches. A null type makes the switch throw
            // NullPointerException, which the catch below turns into false.
            switch (rule.getType()) {
                case "eq": // 等于（兼容字符串/数值比较）
                    result = matchEq(propertyValue, v1);
                    break;
                case "neq": // 不等于（eq取反）
                    result = matchNeq(propertyValue, v1);
                    break;
                case "lt": // 小于（数字比较）
                    result = matchLt(propertyValue, v1);
                    break;
                case "lte": // 小于等于（数字比较）
                    result = matchLte(propertyValue, v1);
                    break;
                case "gt": // 大于（数字比较）
                    result = matchGt(propertyValue, v1);
                    break;
                case "gte": // 大于等于（数字比较）
                    result = matchGte(propertyValue, v1);
                    break;
                case "btwn": // 区间范围（v1与v2之间，含边界）
                    result = matchBtwn(propertyValue, v1, v2);
                    break;
                case "cont": // 包含判断（按字符串包含）
                    result = matchCont(propertyValue, v1);
                    break;
                case "regex": // 正则匹配
                    result = matchRegex(propertyValue, v1, rule.getIsCase());
                    break;
                case "true": // 为真（支持布尔值、整数1、字符串true/1判断）
                    result = matchTrue(propertyValue);
                    break;
                case "false": // 为假（非空且不为真）
                    result = matchFalse(propertyValue);
                    break;
                case "null": // 为空（null或空值）
                    result = matchNull(propertyValue);
                    break;
                case "nnull": // 非空
                    result = matchNnull(propertyValue);
                    break;
                case "empty": // 为筛选空（兼容字符串/数组/集合/空对象）
                    result = matchEmpty(propertyValue);
                    break;
                case "nempty": // 不为筛选空（empty取反）
                    result = matchNempty(propertyValue);
                    break;
                case "istype": // 类型判断
                    result = matchItype(propertyValue, propertyValueType, v1);
                    break;
                case "head": // 首部（parts.index < v1）
                    result = matchHead(propertyValue, v1, context, message);
                    break;
                case "tail": // 尾部（(parts.count - v1) <= parts.index）
                    result = matchTail(propertyValue, v1, context, message);
                    break;
                case "index": // 中部（v1 <= parts.index <= v2）
                    result = matchIndexBetween(propertyValue, v1, v2, context, message);
                    break;
                case "hask": // 是否包含key
                    result = matchHask(propertyValue, v1);
                    break;
                case "jsonata_exp": // JSONata表达式结果是否为true
                    result = matchJsonataExp(v1);
                    break;
                case "else":  // else规则（使用elseFlag标记）
                    result = matchElse(elseFlag);
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        } catch (Exception e) {
            // Only a warning is logged here, with the exception as the last argument so SLF4J
            // records its stack trace. The head, tail and index rules catch their own errors and
            // send an error message instead, so they rarely reach this point.
            LOGGER.warn("规则匹配异常：ruleType={}, target={}, v1={}",
                    rule.getType(), propertyValue, v1, e);
            return false;
        }
    }

    /**
     * eq规则：等于（兼容字符串/数值比较，避免空值比较异常）
     */
    private static boolean matchEq(Object left, Object right) {
        // 1. 优先直接比较（避免空指针）
        if (ObjectUtil.equals(left, right)) {
            // Two nulls, or two equal objects, match here before any conversion. This is the only
            // way a null can equal anything.
            return true;
        }
        // 2. 空值校验
        if (ObjectUtil.isEmpty(left) || ObjectUtil.isEmpty(right)) {
            // A null, empty string or empty collection on either side ends the check. So eq(null,
            // "") is false, although both count as empty.
            return false;
        }
        // 3. 字符串与数字比较（如"3"==3）
        if ((left instanceof String || left instanceof Number) && (right instanceof String || right instanceof Number)) {
            // Mixed string and number pairs are compared as BigDecimal: "3" against 3 becomes 3
            // against 3 and matches, while "abc" against 3 fails conversion with AppException and
            // gives false. A Double NaN or Infinity makes new BigDecimal throw
            // NumberFormatException, which is not caught here; it reaches match, which returns
            // false.
            try {
                // compareTo ignores scale, so "3", "3.0" and 3.0d all equal 3 here.
                return convertToNumber(left).compareTo(convertToNumber(right)) == 0;
            } catch (AppException e) {
                // 无法转为数字的字符串视为不相等
                return false;
            }
        }
        // 4. 兜底使用equals
        return left.equals(right);
    }

    /**
     * neq规则：不等于（eq取反）
     */
    private static boolean matchNeq(Object left, Object right) {
        // This negates eq exactly, so a null or empty value against a non-empty operand counts as
        // not equal, while two nulls do not.
        return !matchEq(left, right);
    }

    /**
     * lt规则：小于（仅处理数字比较，空值/类型异常返回false）
     */
    private static boolean matchLt(Object left, Object right) {
        // An empty side makes convertToNumber return null and the rule false, and text that is not
        // a number throws and is caught. Because the comparison is numeric, lt("9", "10") is true,
        // where a string comparison would give the opposite.
        try {
            BigDecimal numA = convertToNumber(left);
            BigDecimal numB = convertToNumber(right);
            if (numA == null || numB == null) {
                return false;
            }
            return numA.compareTo(numB) < 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * lte规则：小于等于（仅处理数字比较，空值/类型异常返回false）
     */
    private static boolean matchLte(Object left, Object right) {
        // Conversion and failure handling are the same as for lt, so 3 against "3.00" compares as
        // equal and lte passes.
        try {
            BigDecimal numA = convertToNumber(left);
            BigDecimal numB = convertToNumber(right);
            if (numA == null || numB == null) {
                return false;
            }
            return numA.compareTo(numB) <= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * gt规则：大于（仅处理数字比较，空值/类型异常返回false）
     */
    private static boolean matchGt(Object left, Object right) {
        // This is lt with the comparison reversed. A Boolean operand is not a supported type, so
        // it throws AppException and yields false.
        try {
            BigDecimal numA = convertToNumber(left);
            BigDecimal numB = convertToNumber(right);
            if (numA == null || numB == null) {
                return false;
            }
            return numA.compareTo(numB) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * gte规则：大于等于（仅处理数字比较，空值/类型异常返回false）
     */
    private static boolean matchGte(Object left, Object right) {
        // gte(5, 5) holds because compareTo returns 0 for equal values, and gte(4, "4.5") fails
        // because 4 is below 4.5.
        try {
            BigDecimal numA = convertToNumber(left);
            BigDecimal numB = convertToNumber(right);
            if (numA == null || numB == null) {
                return false;
            }
            return numA.compareTo(numB) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * btwn规则：区间范围（lower <= value <= upper，空值/类型异常返回false）
     */
    private static boolean matchBtwn(Object value, Object lower, Object upper) {
        // Only the bounds are checked for emptiness here. An empty value makes convertToNumber
        // return null, so the compareTo below throws NullPointerException, which the catch turns
        // into false.
        if (ObjectUtil.isEmpty(lower) || ObjectUtil.isEmpty(upper)) {
            return false;
        }
        // Worked case with value 3, lower 5 and upper 2: the first clause fails on 3 >= 5, and the
        // second holds with 3 <= 5 and 3 >= 2, so the rule matches.
        try {
            BigDecimal numA = convertToNumber(value);
            BigDecimal numB = convertToNumber(lower);
            BigDecimal numC = convertToNumber(upper);
            // 支持反向区间（如[5,2]与[2,5]等价）
            return (numA.compareTo(numB) >= 0 && numA.compareTo(numC) <= 0) ||
                    (numA.compareTo(numB) <= 0 && numA.compareTo(numC) >= 0);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * cont规则：包含判断（转为字符串后判断包含）
     */
    private static boolean matchCont(Object container, Object item) {
        // 任一值为空直接返回false
        if (ObjectUtil.isEmpty(container) || ObjectUtil.isEmpty(item)) {
            return false;
        }
        // 强制字符串转换
        String strA = String.valueOf(container);
        String strB = String.valueOf(item);
        // The test is on text, not on elements. A number 123 contains item 2 because "123"
        // contains "2", and a list whose text is [12, 3] also contains "2".
        return strA.contains(strB);
    }

    /**
     * regex规则：正则匹配（isCase为true时忽略大小写）
     * 无效正则返回false并打印警告
     */
    private static boolean matchRegex(Object value, Object pattern, boolean isCase) {
        if (ObjectUtil.isEmpty(value) || ObjectUtil.isEmpty(pattern)) {
            return false;
        }
        String strA = String.valueOf(value);
        String patternStr = String.valueOf(pattern);

        try {
            int flags = isCase ? Pattern.CASE_INSENSITIVE : 0;
            Pattern compiled = Pattern.compile(patternStr, flags);
            // find looks for the pattern anywhere in the text, so pattern "ab" matches "xaby", and
            // ^ and $ are needed to require the whole value. The pattern is compiled again on
            // every call.
            return compiled.matcher(strA).find();
        } catch (PatternSyntaxException e) {
            LOGGER.warn("正则表达式语法错误：pattern={}", patternStr);
            return false;
        }
    }

    /**
     * true规则：为真（支持布尔值true、整数1、字符串true/1）
     */
    private static boolean matchTrue(Object value) {
        // An empty string fails here before the strict parse is reached.
        if (ObjectUtil.isEmpty(value)) {
            return false;
        }
        boolean anyMatch = matchTrueStrict(value);
        return Boolean.TRUE.equals(anyMatch);
    }

    /**
     * 严格解析为true：仅识别布尔true、数字1、字符串true/1
     */
    private static boolean matchTrueStrict(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Trimming and lowercasing accept forms such as " TRUE " and "False". Other text, such
            // as "yes", falls through to the final false.
            String str = ((String) value).trim().toLowerCase();
            if ("true".equals(str) || "1".equals(str)) {
                return true;
            }
            if ("false".equals(str) || "0".equals(str)) {
                return false;
            }
        }
        // Only Integer and Long are checked, so a Double 1.0, a Short 1 or a BigDecimal 1 all
        // count as not true.
        if (value instanceof Number) {
            if (value instanceof Integer) {
                int number = (Integer)value;
                return number == 1 ? true : false;
            }
            if (value instanceof Long) {
                long number = (Long)value;
                return number == 1L ? true : false;
            }
        }
        return false;
    }

    /**
     * false规则：为假（非空且不满足严格为真）
     */
    private static boolean matchFalse(Object value) {
        // This is the complement of strict truth over non-empty values, not a separate parse. "0",
        // "no", 2 and 1.0 all match, while null and "" match neither true nor false.
        if (ObjectUtil.isEmpty(value)) {
            return false;
        }
        boolean anyMatch = matchTrueStrict(value);
        return Boolean.FALSE.equals(anyMatch);
    }

    /**
     * null规则：为空（null或空值）
     */
    private static boolean matchNull(Object value) {
        // The test is emptiness, so "", an empty list, map or array also count as null, while a
        // string of spaces does not.
        return ObjectUtil.isEmpty(value);
    }

    /**
     * nnull规则：非空
     */
    private static boolean matchNnull(Object value) {
        return ObjectUtil.isNotEmpty(value);
    }

    /**
     * 空规则：为筛选空（兼容字符串/数组/集合/Map/二进制/对象）
     */
    private static boolean matchEmpty(Object value) {
        // Unlike "null", "empty" treats null as not empty; nempty is false for null too.
        if (value == null) {
            return false;
        }
        // 1. 字符串空校验
        if (value instanceof String) {
            return ((String) value).isEmpty();
        }
        // 2. 数组空校验（含基本类型数组）
        if (value.getClass().isArray()) {
            // Array.getLength works for primitive arrays such as int[] as well as for object
            // arrays.
            return Array.getLength(value) == 0;
        }
        // 3. 集合空校验（List/Set等）
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // 4. Map空校验
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        // 5. 二进制数组空校验
        if (value instanceof byte[]) {
            return ((byte[]) value).length == 0;
        }
        // 6. 普通对象：通过反射判断所有声明字段均为null
        return Arrays.stream(value.getClass().getDeclaredFields())
                .noneMatch(field -> {
                    // Only fields declared by the value's own class are read, static ones included
                    // and inherited ones left out. Primitive fields read back boxed and never
                    // null, so a class with one is never empty, and a class with no declared
                    // fields is always empty. Only IllegalAccessException is caught, so any other
                    // exception from setAccessible reaches match and yields false.
                    try {
                        field.setAccessible(true);
                        return field.get(value) != null;
                    } catch (IllegalAccessException e) {
                        return false; // 无法访问的字段视为null
                    }
                });

    }

    /**
     * nempty规则：不为筛选空（empty取反，null 除外）
     */
    private static boolean matchNempty(Object value) {
        return value != null && !matchEmpty(value);
    }

    /**
     * istype规则：类型判断
     * 指定了属性数据类型时按数据类型判断，否则按值的Java类型判断
     */
    private static boolean matchItype(Object propertyValue, EnumDataType propertyValueType, Object typeName) {
        boolean result = false;
        // 1. 空值前置校验：目标类型为空直接返回false
        if (ObjectUtil.isEmpty(typeName)) {
            LOGGER.info("istype：属性类型为null，返回false");
            return false;
        }
        // Trimming and lowercasing let "Array" or " NUMBER " select the same case as their
        // lowercase form.
        String targetType = String.valueOf(typeName).trim().toLowerCase(); // 统一小写（如Array→array）
        // An empty value reaches the JSON checks as an empty string rather than the text "null"
        // that String.valueOf would give for null.
        String jsonStr = ObjectUtil.isEmpty(propertyValue) ? "" : String.valueOf(propertyValue);

        // 2. 按目标类型分场景校验
        switch (targetType) {
            case "array":
                // With a declared JSON type, the value is judged by its text, which must parse as
                // JSON with an array at the top. Any other declared type, or none, takes the Java
                // route, where an array or any List counts.
                if (ObjectUtil.isNotEmpty(propertyValueType) && propertyValueType.equals(EnumDataType.JSON)) {
                    result = PropertyUtils.isJsonString(jsonStr);
                    if (result) {
                        String jsonType = PropertyUtils.getJsonType(jsonStr);
                        result = ObjectUtil.equals(jsonType, "array");
                    }

                } else {
                    result = (propertyValue != null) && (propertyValue.getClass().isArray() || propertyValue instanceof List);
                }

                break;
            case "buffer":
                // Any declared type decides on its own here: only BINARY passes, and the Java
                // class of the value is then ignored.
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    if (propertyValueType.equals(EnumDataType.BINARY)) {
                        result = true;
                    }
                } else {
                    result = propertyValue instanceof byte[] ||        // 1. 基础二进制数组
                            propertyValue instanceof Byte[] ||         // 2. 包装类二进制数组
                            propertyValue instanceof Buffer ||   // 3. NIO缓冲区
                            propertyValue instanceof InputStream;  // 4. 输入流
                }
                break;
            case "json":
                // For json, number, string and boolean a declared type wins. The rule passes when
                // the target name contains the lowercased type code, for example when the two are
                // equal, and the value itself is not examined.
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    result = PropertyUtils.isJsonString(jsonStr);
                }


                break;
            case "null":
                // This case ignores the declared type and tests emptiness, so "" and an empty list
                // both count as type null.
                result = ObjectUtil.isEmpty(propertyValue);
                break;

            case "number":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    // Without a declared type only boxed numbers count. NaN is rejected but
                    // infinities pass, and a numeric string such as "3" is not a number here.
                    result = propertyValue instanceof Number &&
                            !Double.isNaN(((Number) propertyValue).doubleValue()); // 排除NaN
                }

                break;
            case "string":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    result = propertyValue instanceof String;
                }
                break;

            case "boolean":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    result = propertyValue instanceof Boolean;
                }
                break;

            case "object":
                // This mirrors array: a declared JSON type requires JSON text with an object at
                // the top. Otherwise any non-null value that is not a string, boolean, number,
                // array or List counts, so Maps and plain beans pass.
                if (ObjectUtil.isNotEmpty(propertyValueType) && propertyValueType.equals(EnumDataType.JSON)) {
                    result = PropertyUtils.isJsonString(jsonStr);
                    if (result) {
                        String jsonType = PropertyUtils.getJsonType(jsonStr);
                        result = ObjectUtil.equals(jsonType, "object");
                    }
                } else {
                    // 排除null、基础类型、数组和List
                    result = (propertyValue != null) &&
                            !(propertyValue instanceof String || propertyValue instanceof Boolean ||
                                    propertyValue instanceof Number || propertyValue.getClass().isArray() ||
                                    propertyValue instanceof List || propertyValue instanceof byte[]);
                }
                break;

            default:
                // 未知类型返回false避免误判
                LOGGER.debug("istype：未知目标类型{}，返回false", targetType);
                result = false;
                break;
        }
        return result;
    }

    /**
     * head规则：首部匹配
     * 逻辑：消息parts.index < v1
     */
    private static boolean matchHead(Object propertyValue, Object v1, RuntimeContext context, Message message) {
        // Flow and node are read before the try, so the catch can name them in the error report.
        Flow flow = context.getFlow();
        AbsNode node = context.getCurrentNode();
        try {
            Map<String, Object> parts = (Map<String, Object>) message.getProp("parts");
            // MapUtils.getIntValue returns the MIN_VALUE default when parts is null, has no index,
            // or holds one that cannot be read as a number. That sentinel is treated as no match.
            int index = MapUtils.getIntValue(parts, "index", Integer.MIN_VALUE);
            if (index == Integer.MIN_VALUE) {
                return false;
            }

            // v1 is an exclusive upper bound on the index: v1 3 passes indices below 3, such as 0,
            // 1 and 2. A v1 that is not an integer, such as "3.0", throws NumberFormatException,
            // and a parts value that is not a Map throws ClassCastException; both go to the catch.
            return index < Integer.parseInt(String.valueOf(v1));

        } catch (Exception e) {
            String errInfo = String.format("规则引擎【%s(%s)】节点【%s(%s)】执行【matchHead】匹配规则获取parts信息失败",
                    flow.getName(), flow.getId(), node.getName(), node.getId());
            // The failure is logged and also sent through PrinterUtils under the name
            // VariableCastError, then treated as no match.
            LOGGER.error(errInfo, e);
            String errName = "VariableCastError";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(flow.getId(), node.getId(), node.getName(), node.getType().getName(), msgMap);
            return false;
        }
    }

    /**
     * tail规则：尾部匹配
     * 逻辑：(parts.count - v1) <= parts.index
     */
    private static boolean matchTail(Object propertyValue, Object v1, RuntimeContext context, Message message) {
        Flow flow = context.getFlow();
        AbsNode node = context.getCurrentNode();
        try {
            Map<String, Object> parts = (Map<String, Object>) message.getProp("parts");
            int count = MapUtils.getIntValue(parts, "count", Integer.MIN_VALUE);
            if (count == Integer.MIN_VALUE) {
                return false;
            }

            int index = MapUtils.getIntValue(parts, "index", Integer.MIN_VALUE);
            if (index == Integer.MIN_VALUE) {
                return false;
            }

            // Worked case: count 10 and v1 3 give 7 <= index, so indices 7, 8 and 9 pass, which
            // are the last three parts. Both count and index must be present, or the rule is
            // false.
            return (count - Integer.parseInt(String.valueOf(v1))) <= index;
        } catch (Exception e) {
            String errInfo = String.format("规则引擎【%s(%s)】节点【%s(%s)】执行【matchTail】匹配规则获取parts信息失败",
                    flow.getName(), flow.getId(), node.getName(), node.getId());
            LOGGER.error(errInfo, e);
            String errName = "VariableCastError";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(flow.getId(), node.getId(), node.getName(), node.getType().getName(), msgMap);
            return false;
        }
    }

    /**
     * indexBetween规则：中部匹配
     * 逻辑：v1 <= parts.index <= v2
     */
    private static boolean matchIndexBetween(Object propertyValue, Object v1, Object v2, RuntimeContext context, Message message) {
        Flow flow = context.getFlow();
        AbsNode node = context.getCurrentNode();
        try {
            Map<String, Object> parts = (Map<String, Object>) message.getProp("parts");
            int index = MapUtils.getIntValue(parts, "index", Integer.MIN_VALUE);
            if (index == Integer.MIN_VALUE) {
                return false;
            }

            // Both bounds are inclusive and are not reordered. v1 2 with v2 4 passes indices 2, 3
            // and 4, while v1 4 with v2 2 passes none, unlike btwn.
            return (Integer.parseInt(String.valueOf(v1)) <= index) && (index <= Integer.parseInt(String.valueOf(v2)));
        } catch (Exception e) {
            String errInfo = String.format("规则引擎【%s(%s)】节点【%s(%s)】执行【matchHead】匹配规则获取parts信息失败，详情：%s",
                    flow.getName(), flow.getId(), node.getName(), node.getId(), e.getMessage());
            LOGGER.error(errInfo, e);
            String errName = "VariableCastError";
            Map<String, Object> msgMap = PrinterUtils.makeMsgMap(errName, errInfo, errInfo);
            PrinterUtils.sendErrorMessage(flow.getId(), node.getId(), node.getName(), node.getType().getName(), msgMap);
            return false;
        }
    }

    /**
     * hask规则：是否包含key（Map、JSON字符串或对象声明字段）
     */
    private static boolean matchHask(Object container, Object keyObj) {
        // An empty map or empty string fails here, so it never has a key.
        if (ObjectUtil.isEmpty(container) || ObjectUtil.isEmpty(keyObj)) {
            return false;
        }
        // The key is always turned into a String, so a map keyed by Integer 1 does not contain
        // keyObj 1.
        String key = String.valueOf(keyObj);
        // 1. Map类型：直接判断key是否存在
        if (container instanceof Map) {
            return ((Map<?, ?>) container).containsKey(key);
        }
        // 2. JSON字符串类型：先解析再判断
        if (PropertyUtils.isJsonString(container)) {
            Object parsed = PropertyUtils.parseJson((String) container);
            // The parsed result goes through this method again, so a parsed Map is checked by key.
            return matchHask(parsed, key);
        }
        // 3. 其他类型：判断是否声明了同名字段
        try {
            // getDeclaredField finds fields of any visibility declared by the class itself, but
            // not inherited ones. A field counts as present even when its value is null.
            container.getClass().getDeclaredField(key);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /**
     * jsonata_exp规则：JSONata表达式结果是否为true
     */
    private static boolean matchJsonataExp(Object value) {

        // No expression is evaluated here. Only Boolean.TRUE passes, so the string "true" or the
        // number 1 does not match.
        return Boolean.TRUE.equals(value);
    }

    /**
     * else规则：返回elseFlag标记值
     */
    private static boolean matchElse(boolean elseFlag) {
        return elseFlag;
    }

    /**
     * 辅助方法：将对象转为BigDecimal，空值返回null
     * 无法转换的字符串或不支持的类型抛出AppException
     */
    private static BigDecimal convertToNumber(Object obj) {
        // Both null and an empty string give null, which the comparison rules read as no match
        // rather than as an error.
        if (ObjectUtil.isEmpty(obj)) {
            return null;
        }
        // Numbers go through toString, so a Double 0.1 becomes exactly 0.1 instead of its binary
        // expansion. NaN and Infinity have no BigDecimal form and throw NumberFormatException,
        // which is not wrapped.
        if (obj instanceof Number) {
            // 兼容整型/浮点型
            return new BigDecimal(obj.toString());
        }
        if (obj instanceof String) {
            // 兼容字符串数字（如"3"、"3.14"）
            try {
                // The string must be plain numeric text. Surrounding spaces make it fail, so " 3"
                // is rejected with AppException.
                return new BigDecimal((String) obj);
            } catch (NumberFormatException e) {
                throw new AppException("无法转为数字");
            }
        }
        // 不支持的类型
        throw new AppException("不支持的类型：" + obj.getClass().getName());
    }

}
