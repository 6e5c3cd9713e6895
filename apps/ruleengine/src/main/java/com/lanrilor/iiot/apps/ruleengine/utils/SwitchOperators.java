/*
 * Decides whether one property value satisfies one switch rule. `match` picks a private predicate
 * from the rule's type string and passes it the target value, up to two configured operands, the
 * declared data type or the else flag. The numeric predicates share `convertToNumber`, which turns
 * numbers and numeric strings into `BigDecimal` and reports empty input as null and non-numeric
 * input as `AppException`. The predicates use no state beyond the logger, so calls need no set-up
 * and no fixed order. Any exception that escapes a predicate is logged once in `match` and becomes
 * false.
 */
package com.lanrilor.iiot.apps.ruleengine.utils;

import cn.hutool.core.util.ObjectUtil;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.common.dto.SwitchRule;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static methods and one immutable logger, so there is nothing to construct or reset
 * between calls.
 */
public class SwitchOperators {

    private static final Logger log = LoggerFactory.getLogger(SwitchOperators.class);

    /**
     * Switch 规则匹配入口：分发不同类型规则的处理
     *
     * @param rule               Switch 规则配置（包含类型、是否大小写等）
     * @param targetProperty     目标属性值（待匹配的原始值）
     * @param propertyValueType  目标属性值类型（如 STRING、NUMBER 等，用于类型校验）
     * @param operand            规则的第一个配置值（如 eq 的对比值、regex 的正则表达式）
     * @param secondOperand      规则的第二个配置值（如 btwn 的另一端点）
     * @param elseFlag           else 规则的标记
     * @return 匹配结果（true=满足规则条件，false=不满足或匹配异常）
     */
    public static boolean match(SwitchRule rule, Object targetProperty, Message.EnumDataType propertyValueType,
                                Object operand, Object secondOperand, boolean elseFlag) {
        // Starts as false so that an unknown rule type (the default branch) and a caught exception
        // both yield "no match".
        boolean result = false;
        // A null type string makes the string switch throw `NullPointerException`, which the catch
        // below logs and turns into false.
        try {
            // 按规则类型分发处理
            switch (rule.getType()) {
                case "eq":
                    result = matchEq(targetProperty, operand);
                    break;
                case "neq":
                    result = matchNeq(targetProperty, operand);
                    break;
                case "lt":
                    result = matchLt(targetProperty, operand);
                    break;
                case "lte":
                    result = matchLte(targetProperty, operand);
                    break;
                case "gt":
                    result = matchGt(targetProperty, operand);
                    break;
                case "gte":
                    result = matchGte(targetProperty, operand);
                    break;
                case "btwn":
                    result = matchBtwn(targetProperty, operand, secondOperand);
                    break;
                case "cont":
                    result = matchCont(targetProperty, operand);
                    break;
                case "regex":
                    // `getIsCase` is passed straight through, and `matchRegex` treats true as
                    // case-insensitive, not case-sensitive.
                    result = matchRegex(targetProperty, operand, rule.getIsCase());
                    break;
                case "true":
                    result = matchTrue(targetProperty);
                    break;
                case "false":
                    result = matchFalse(targetProperty);
                    break;
                case "null":
                    result = matchNull(targetProperty);
                    break;
                case "nnull":
                    result = matchNnull(targetProperty);
                    break;
                case "empty":
                    result = matchEmpty(targetProperty);
                    break;
                case "nempty":
                    result = matchNempty(targetProperty);
                    break;
                case "istype":
                    // Only `istype` receives the declared value type, which lets it answer from
                    // the declaration instead of the runtime class.
                    result = matchItype(targetProperty, propertyValueType, operand);
                    break;
                case "head":
                    result = matchHead(targetProperty, operand);
                    break;
                case "tail":
                    result = matchTail(targetProperty, operand);
                    break;
                case "index":
                    result = matchIndex(targetProperty, operand, secondOperand);
                    break;
                case "hask":
                    result = matchHask(targetProperty, operand);
                    break;
                case "jsonata_exp":
                    // The target property is not used here: the operand is tested as a value that
                    // has already been computed.
                    result = matchJsonataExp(operand);
                    break;
                case "else":
                    // The else rule does no comparison of its own and only reports the flag the
                    // caller supplied.
                    result = matchElse(elseFlag);
                    break;
                default:
                    result = false;
                    break;
            }
        } catch (Exception e) {
            // The exception is the extra last argument after the three placeholders, so SLF4J logs
            // its stack trace as well as the message.
            log.warn("规则匹配异常：ruleType={}, target={}, v1={}", rule.getType(), targetProperty, operand, e);
            result = false;
        }
        return result;
    }

    // ------------------------------ 基础比较规则：eq（相等）、neq（不等） ------------------------------

    /**
     * 相等规则：判断两个值是否相等（支持基本类型、字符串、对象）
     *
     * @param left  左操作数（目标属性值）
     * @param right 右操作数（规则配置值）
     * @return true=相等，false=不相等
     */
    private static boolean matchEq(Object left, Object right) {
        // 1. 先判断是否直接相等
        if (ObjectUtil.equals(left, right)) {
            // `ObjectUtil.equals` is true when both are null or `left.equals(right)` holds, so
            // `eq(null, null)` is true.
            return true;
        }

        // 2. 处理空值情况（任一方为空则不等）
        if (ObjectUtil.isEmpty(left) || ObjectUtil.isEmpty(right)) {
            // After the direct check, one empty side means no match: `eq(null, "")` is false even
            // though both count as empty.
            return false;
        }

        // 3. 数字与字符串数字的兼容（非数字字符串按普通equals比较）
        if ((left instanceof String || left instanceof Number) && (right instanceof String || right instanceof Number)) {
            try {
                // Mixed numbers and numeric strings are compared by value here, so `eq("5", 5)`
                // and `eq(2.50, "2.5")` are both true.
                BigDecimal numLeft = convertToNumber(left);
                BigDecimal numRight = convertToNumber(right);
                // compareTo ignores scale, so "1.0" and 1 are equal here, as are "5" and 5.
                return numLeft.compareTo(numRight) == 0;
            } catch (AppException e) {
                // A non-numeric string makes `convertToNumber` throw, and the code falls back to
                // plain equality: for `"abc"` against 5, `"abc".equals(5)` is false.
                return left.equals(right);
            }
        }

        // 4. 调用对象自身的equals方法（处理自定义对象）
        return left.equals(right);
    }

    /**
     * 不等规则：判断两个值是否不相等（逻辑与 eq 相反）
     *
     * @param left  左操作数（目标属性值）
     * @param right 右操作数（规则配置值）
     * @return true=不相等，false=相等
     */
    private static boolean matchNeq(Object left, Object right) {
        // Plain negation of `eq`, so `neq(null, "x")` is true and `neq("5", 5)` is false.
        return !matchEq(left, right);
    }

    // 数字比较规则：lt（小于）、lte（小于等于）、gt（大于）、gte（大于等于）
    private static boolean matchLt(Object left, Object right) {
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

    private static boolean matchLte(Object left, Object right) {
        try {
            BigDecimal numA = convertToNumber(left);
            BigDecimal numB = convertToNumber(right);

            if (numA == null || numB == null) {
                return false;
            }
            // Scale is ignored here as well, so `lte("2.0", 2)` is true because compareTo returns
            // 0.
            return numA.compareTo(numB) <= 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean matchGt(Object left, Object right) {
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

    private static boolean matchGte(Object left, Object right) {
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

    // ------------------------------ 范围规则：btwn（between） ------------------------------

    /**
     * 范围规则：判断目标值是否在第一个和第二个操作数之间（闭区间）
     *
     * @param value    目标值
     * @param min      区间端点（v1）
     * @param max      区间端点（v2）
     * @return true=在范围内，false=不在范围内/参数无效
     */
    private static boolean matchBtwn(Object value, Object min, Object max) {
        // 校验参数非空
        if (ObjectUtil.isEmpty(min) || ObjectUtil.isEmpty(max)) {
            // Both endpoints must be non-empty. An empty target is not checked here: it gives a
            // null `numA`, the `compareTo` call throws, and the catch returns false.
            return false;
        }

        try {
            // 转换为数字类型（支持数字、数字字符串）
            BigDecimal numA = convertToNumber(value);
            BigDecimal numB = convertToNumber(min);
            // The two clauses accept either endpoint order. For `btwn(5, 10, 1)` the first clause
            // fails on 5 ≥ 10, and the second holds because 5 ≤ 10 and 5 ≥ 1. Both ends are
            // inclusive.
            BigDecimal numC = convertToNumber(max);

            // 不管 min 和 max 的大小顺序如何，只要目标值在两者之间即可
            return (numA.compareTo(numB) >= 0 && numA.compareTo(numC) <= 0) ||
                    (numA.compareTo(numB) <= 0 && numA.compareTo(numC) >= 0);
        } catch (Exception e) {
            // This is reached for non-numeric strings, for unsupported types such as Boolean, and
            // for an empty target whose null conversion throws on compareTo.
            return false;
        }
    }

    // ------------------------------ 字符串规则：cont（contain）、regex（正则匹配） ------------------------------

    /**
     * 包含规则：判断目标字符串是否包含指定子串（大小写敏感）
     *
     * @param target    目标值
     * @param substring 子串（v1）
     * @return true=包含，false=不包含/参数无效
     */
    private static boolean matchCont(Object target, Object substring) {
        // 校验参数非空
        if (ObjectUtil.isEmpty(target) || ObjectUtil.isEmpty(substring)) {
            // Because empty values are rejected first, an empty substring never matches, although
            // `String.contains("")` would be true.
            return false;
        }

        // 转换为字符串（支持数字、字符等基本类型转字符串）
        String strA = String.valueOf(target);
        // Non-strings are compared through their text, so `cont(12345, 23)` checks `"12345"` for
        // `"23"` and is true.
        String strB = String.valueOf(substring);

        return strA.contains(strB);
    }

    /**
     * 正则规则：判断目标字符串是否匹配正则表达式
     *
     * @param target    目标值
     * @param pattern   正则表达式（v1）
     * @param isCase    为true时表示大小写不敏感
     * @return true=匹配，false=不匹配/正则语法错误
     */
    private static boolean matchRegex(Object target, Object pattern, boolean isCase) {
        // 校验参数非空
        if (ObjectUtil.isEmpty(target) || ObjectUtil.isEmpty(pattern)) {
            return false;
        }

        // 转换为字符串
        String strA = String.valueOf(target);
        String patternStr = String.valueOf(pattern);

        try {
            // 大小写敏感/不敏感设置 (CASE_INSENSITIVE表示不区分)
            int flags = isCase ? Pattern.CASE_INSENSITIVE : 0;
            // The pattern is compiled on every call, and no compiled patterns are kept between
            // rules.
            Pattern compiled = Pattern.compile(patternStr, flags);
            return compiled.matcher(strA).find(); // 使用find()匹配子串，而非matches()全字符串
        } catch (PatternSyntaxException e) {
            log.warn("正则表达式语法错误：pattern={}", patternStr);
            return false; // 正则语法错误时返回false
        }
    }

    // ------------------------------ 布尔/空值规则：true、false、null、nnull、empty、nempty ------------------------------

    /**
     * 真值规则：判断目标值是否为true（包括布尔值true、字符串"true"/"1"、Integer/Long类型的1）
     *
     * @param target 目标值
     * @return true=真值，false=非真值/参数无效
     */
    private static boolean matchTrue(Object target) {
        // An empty string is rejected here, before the strict check.
        if (ObjectUtil.isEmpty(target)) {
            return false;
        }

        // 严格判断：布尔值true / 字符串"true"/"1" / 数字1
        boolean anyMatch = matchTrueStrict(target);
        // `anyMatch` is a primitive that is boxed for the comparison, so the result is simply
        // `matchTrueStrict`'s answer.
        return Boolean.TRUE.equals(anyMatch);
    }

    /**
     * Only a few forms count as true: Boolean true, the text "true" or "1" after trimming and
     * ignoring case (so " TRUE " passes), Integer 1 and Long 1. A Double 1.0, a Short 1 and the
     * text "yes" are all false.
     */
    private static boolean matchTrueStrict(Object value) {
        if (value == null) {
            return false; // 空值不是true
        }
        // 布尔值true
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // 字符串"true"/"1"
        if (value instanceof String) {
            String str = ((String) value).trim().toLowerCase();
            return "true".equals(str) || "1".equals(str);
        }
        // 数字1（Integer/Long）
        if (value instanceof Number) {
            if (value instanceof Integer) {
                int number = ((Integer) value).intValue();
                return number == 1;
            } else if (value instanceof Long) {
                long number = ((Long) value).longValue();
                return number == 1L;
            }
        }
        return false; // 其他类型一律不是true
    }

    /**
     * 假值规则：判断非空目标值是否不满足真值判断
     *
     * @param target 目标值
     * @return true=非空且不是真值，false=真值/参数无效
     */
    private static boolean matchFalse(Object target) {
        // The false rule is the complement of the strict true check over non-empty values only.
        // `"0"`, `"false"`, `"abc"` and the Integer 2 all match, while null and `""` do not.
        if (ObjectUtil.isEmpty(target)) {
            return false;
        }
        // 非空且不满足严格真值判断即视为假值
        boolean anyMatch = matchTrueStrict(target);
        return Boolean.FALSE.equals(anyMatch);
    }

    /**
     * 空值规则：判断目标值是否为null或空
     *
     * @param target 目标值
     * @return true=null或空，false=非空
     */
    private static boolean matchNull(Object target) {
        // This uses hutool's emptiness test, so an empty string, an empty collection, an empty map
        // and an empty array also satisfy the null rule.
        return ObjectUtil.isEmpty(target);
    }

    /**
     * 非空规则：判断目标值是否不为null且不为空
     *
     * @param target 目标值
     * @return true=非空，false=null或空
     */
    private static boolean matchNnull(Object target) {
        // The exact complement of `matchNull`, so an empty list is neither null nor nnull.
        return ObjectUtil.isNotEmpty(target);
    }

    /**
     * 空规则：判断目标值是否为空（字符串空串、空数组、空集合、字段全为null的对象等）
     *
     * @param target 目标值
     * @return true=空，false=非空
     */
    private static boolean matchEmpty(Object target) {
        // 为null直接返回false（避免空指针）
        if (target == null) {
            // For null, empty returns false, and nempty returns false too.
            return false;
        }

        // 1. 字符串空：长度为0
        if (target instanceof String) {
            // Only a zero-length string is empty: `" "` is not.
            return ((String) target).isEmpty();
        }
        // 2. 数组空：长度为0（含基本类型数组）
        if (target.getClass().isArray()) {
            // `Array.getLength` works for arrays of primitives as well as arrays of objects, so
            // `int[0]` counts as empty.
            return Array.getLength(target) == 0;
        }
        // 3. 集合空：isEmpty()为true
        if (target instanceof Collection) {
            return ((Collection)target).isEmpty();
        }
        // 4. Map空：isEmpty()为true
        if (target instanceof Map) {
            return ((Map)target).isEmpty();
        }
        // 5. 二进制Buffer空：长度为0
        if (target instanceof byte[]) {
            return ((byte[])target).length == 0;
        }
        // 6. 普通对象空：所有字段均为null（通过反射判断）
        return Arrays.stream(target.getClass().getDeclaredFields())
                .noneMatch(field -> {
                    // The fallback reflects over the fields declared by the runtime class itself,
                    // static fields included, and not over inherited ones. A class that declares
                    // no fields is therefore treated as empty.
                    try {
                        field.setAccessible(true);
                        // One non-null field is enough to make the object non-empty, because
                        // `noneMatch` then fails.
                        return field.get(target) != null;
                    } catch (IllegalAccessException e) {
                        // A field that cannot be read counts as null and does not make the object
                        // non-empty.
                        return false;
                    }
                });
    }

    /**
     * 非空规则：判断目标值是否不为空（逻辑与 empty 相反，null 除外）
     *
     * @param target 目标值
     * @return true=非空，false=空或null
     */
    private static boolean matchNempty(Object target) {
        // Null fails both empty and nempty. Any other value gets the negation of `matchEmpty`.
        return target != null && !matchEmpty(target);
    }

    // ------------------------------ istype：判断属性值是否为指点类型 ------------------------------
    /**
     * 类型规则：判断目标值是否为指定类型（需结合propertyValueType或运行时类型）
     *
     * @param target             目标值
     * @param propertyValueType  属性值类型（如STRING、NUMBER）
     * @param typeName           目标类型（v1，如"string"、"number"、"array"）
     * @return true=类型匹配，false=类型不匹配/参数无效
     */
    private static boolean matchItype(Object target, Message.EnumDataType propertyValueType, Object typeName) {
        // `result` stays false for every requested type name that no branch sets to true.
        boolean result = false;
        // 1. 基础参数校验：typeName不能为空
        if (ObjectUtil.isEmpty(typeName)) {
            log.info("istype：属性类型b为null，返回false");
            return false;
        }

        // 2. 标准化目标类型（小写，避免大小写不敏感问题）
        String targetType = String.valueOf(typeName).trim().toLowerCase();
        // An empty target becomes `""` so that the JSON checks below always receive a string.
        String jsonStr = ObjectUtil.isEmpty(target) ? "" : String.valueOf(target);

        // 3. 按类型匹配（优先用propertyValueType，其次用运行时类型判断）
        switch (targetType) {
            case "number":
                // When a data type is declared, the runtime class is ignored. The match succeeds
                // when the lower-cased code is a substring of the requested name, for example a
                // code equal to `"number"`.
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    // 基于运行时类型：仅处理非NaN的Number
                    if (target instanceof Number) {
                        // Runtime check: Integer 3 is a number, `Double.NaN` is not, and the
                        // string `"3"` is not.
                        result = !Double.isNaN(((Number) target).doubleValue());
                    } else {
                        result = false;
                    }
                }
                break;
            case "string":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    result = target instanceof String;
                }
                break;
            case "boolean":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    result = target instanceof Boolean;
                }
                break;
            case "json":
                if (ObjectUtil.isNotEmpty(propertyValueType)) {
                    String lowerCase = propertyValueType.getCode().toLowerCase();
                    result = targetType.contains(lowerCase);
                } else {
                    // Without a declared type, only a string that `PropertyUtils` accepts as JSON
                    // passes; the text of other objects is tried too.
                    result = PropertyUtils.isJsonString(jsonStr);
                }
                break;
            case "array":
                // Only a declared JSON type switches to inspecting the JSON text. Any other
                // declared type, or none, falls through to the runtime check of Java arrays and
                // Lists.
                if (ObjectUtil.isNotEmpty(propertyValueType) && propertyValueType.equals(Message.EnumDataType.JSON)) {
                    result = PropertyUtils.isJsonString(jsonStr);
                    if (result) {
                        String jsonType = PropertyUtils.getJsonType(jsonStr);
                        result = ObjectUtil.equals(jsonType, "array");
                    }
                } else {
                    result = target != null && (target.getClass().isArray() || target instanceof List);
                }
                break;
            case "object":
                if (ObjectUtil.isNotEmpty(propertyValueType) && propertyValueType.equals(Message.EnumDataType.JSON)) {
                    result = PropertyUtils.isJsonString(jsonStr);
                    if (result) {
                        String jsonType = PropertyUtils.getJsonType(jsonStr);
                        result = ObjectUtil.equals(jsonType, "object");
                    }
                } else {
                    // Without a declared JSON type, "object" means any non-null value that is not
                    // a scalar, array or List. A Map, a Set or an arbitrary bean all qualify.
                    result = target != null && !(target instanceof String)
                            && !(target instanceof Boolean)
                            && !(target instanceof Number)
                            && !(target.getClass().isArray())
                            && !(target instanceof List)
                            && !(target instanceof byte[])
                    ;
                }
                break;
            case "buffer":
                if (ObjectUtil.isNotEmpty(propertyValueType)){
                    // With a declared type, only BINARY gives true, and any other declared type
                    // leaves `result` false.
                    if (propertyValueType.equals(Message.EnumDataType.BINARY)){
                        result = true;
                    }
                } else {
                    // The runtime check accepts raw byte arrays, boxed byte arrays, NIO buffers
                    // and input streams.
                    result = (target instanceof byte[]) || (target instanceof Byte[]) || (target instanceof Buffer) || (target instanceof InputStream);
                }
                break;
            case "null":
                // The null type name uses the same emptiness rule as the null rule, so `""` also
                // counts as type null.
                result = ObjectUtil.isEmpty(target);
                break;
            default:
                // Unknown type names are logged at debug level only, so they go unnoticed at
                // normal log levels.
                log.debug("istype：未知目标类型{}，返回false", targetType);
                result = false;
                break;
        }

        return result;
    }

    /**
     * 头规则：尚未实现，始终返回false
     *
     * @param target 目标值
     * @param arg    参数（v1）
     * @return 始终为false
     */
    private static boolean matchHead(Object target, Object arg) {
        // 待实现
        return false;
    }

    /**
     * 尾规则：尚未实现，始终返回false
     *
     * @param target 目标值
     * @param arg    参数（v1）
     * @return 始终为false
     */
    private static boolean matchTail(Object target, Object arg) {
        // 待实现
        return false;
    }

    /**
     * 索引规则：尚未实现，始终返回false
     *
     * @param target 目标值
     * @param arg    参数（v1）
     * @param index  指定索引（v2）
     * @return 始终为false
     */
    private static boolean matchIndex(Object target, Object arg, Object index) {
        // 待实现
        return false;
    }

    // ------------------------------ 键存在规则：hask（hasKey） ------------------------------

    /**
     * 键存在规则：判断目标对象（JSON/Map/普通对象）是否存在指定键
     *
     * @param target 目标值（JSON字符串/Map/普通对象）
     * @param keyName 键名（v1）
     * @return true=键存在，false=键不存在/参数无效
     */
    private static boolean matchHask(Object target, Object keyName) {
        // 校验参数非空
        if (ObjectUtil.isEmpty(target) || ObjectUtil.isEmpty(keyName)) {
            // An empty key name or an empty target, such as `{}` given as an empty Map, gives
            // false before any lookup.
            return false;
        }

        // 转换键名为字符串
        String key = String.valueOf(keyName);
        // The lookup uses the String form of the key, so a Map with Integer keys does not report
        // `hask(map, 1)`.
        if (target instanceof Map) {
            return ((Map)target).containsKey(key);
        }

        // JSON字符串：解析后递归判断
        if (PropertyUtils.isJsonString(target)) {
            // A JSON string is parsed and checked again with the same key, so a parsed Map uses
            // `containsKey` and any other result falls to the reflection branch.
            Object parsed = PropertyUtils.parseJson((String)target);
            return matchHask(parsed, key);
        }

        // 普通Java对象：通过反射判断是否存在指定字段
        try {
            // `getDeclaredField` matches an exact, case-sensitive field name on the runtime class
            // only, so inherited fields report false.
            target.getClass().getDeclaredField(key);
            return true;
        } catch (NoSuchFieldException e) {
            // 请注意字段名大小写
            return false;
        }
    }

    // ------------------------------ 表达式规则：jsonata_exp（jsonata表达式计算结果） ------------------------------

    /**
     * 表达式规则：判断jsonata表达式计算结果是否为true
     *
     * @param result 表达式计算结果（Object类型，可能为非布尔类型）
     * @return true=表达式计算结果为true，false=其他/参数无效
     */
    private static boolean matchJsonataExp( Object result) {
        // 严格判断：仅当最终计算结果为true（Boolean类型）时返回true
        return Boolean.TRUE.equals(result);
    }

    /**
     * else规则：直接返回else标记
     *
     * @param elseFlag else规则标记
     * @return else标记的值
     */
    private static boolean matchElse(boolean elseFlag) {
        // The rule's own type, operands and the target have no influence on the else result.
        return elseFlag;
    }

    // ------------------------------ 辅助方法 ------------------------------

    /**
     * 转换为BigDecimal（支持数字类型、数字字符串）
     *
     * @param obj 待转换对象（Number/String）
     * @return 转换后的BigDecimal，空值时返回null
     * @throws AppException 非数字类型/字符串时抛出
     */
    private static BigDecimal convertToNumber(Object obj) {
        // Empty input returns null instead of throwing. The comparison rules treat null as no
        // match, and `matchBtwn` sees it as an exception.
        if (ObjectUtil.isEmpty(obj)) {
            return null;
        }
        if (obj instanceof Number) {
            // Going through `toString` keeps the decimal form as printed, so Double 0.1 becomes
            // exactly 0.1. NaN or an infinite value has no `BigDecimal` form, and its
            // `NumberFormatException` leaves this method without being wrapped.
            return new BigDecimal(obj.toString());
        }
        if (obj instanceof String) {
            try {
                // The `BigDecimal` parser accepts forms such as `"1e3"` and `"-0.5"`, but rejects
                // surrounding spaces: `" 5"` fails and becomes an `AppException`.
                return new BigDecimal((String) obj);
            } catch (NumberFormatException e) {
                throw new AppException("无法转为数字");
            }
        }
        // Any other type, such as Boolean or a Map, is reported by its class name through
        // `AppException`, which callers treat as no match.
        throw new AppException("不支持的类型：" + obj.getClass().getName());
    }
}
