/*
 * Evaluates one condition of an and/or node against a message. A rule item map names the left
 * operand (propertyType, property), the operator t and a right operand (vt, v), plus a second one
 * (vt2, v2) for ranges. Operands are resolved through PropertyUtils.getPropertyValue against the
 * RuntimeContext and Message. Equality and containment compare text, ordering uses BigDecimal, and
 * patterns use java.util.regex. An operator not listed in the switch yields false.
 */
package com.lanrilor.iiot.apps.ruleengine.common.node;

import com.lanrilor.iiot.apps.ruleengine.common.Message;
import com.lanrilor.iiot.apps.ruleengine.context.RuntimeContext;
import com.lanrilor.iiot.apps.ruleengine.utils.PropertyUtils;

import java.math.BigDecimal;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;

/**
 * 与或节点规则处理工具类
 */
public class AndOrNodeRuleUtils {


    private final static String EQ = "eq";
    private final static String NEQ = "neq";
    private final static String LT = "lt";
    private final static String LTE = "lte";
    private final static String GT = "gt";
    private final static String GTE = "gte";
    private final static String BTWN = "btwn";
    private final static String CONT = "cont";
    private final static String REGEX = "regex";
    private final static String TRUE = "true";
    private final static String FALSE = "false";
    private final static String NULL = "null";
    private final static String NNULL = "nnull";


    /**
     * Returns true only when the operator is recognised and its test passes. A null right operand
     * makes eq, neq, the four ordering operators, btwn and cont return false rather than throwing.
     */
    public static Boolean getRuleItemResult(final Map<String, Object> ruleItem,
                                            final RuntimeContext context, Message message){
        String propertyType = MapUtils.getString(ruleItem, "propertyType");
        String property = MapUtils.getString(ruleItem, "property");
        String type = MapUtils.getString(ruleItem, "t");
        Object valueByProperty = PropertyUtils.getPropertyValue(propertyType, property, context, message, null);
        // A left operand that resolves to null satisfies only the null operator; every other
        // operator, nnull included, is false here, before the right operand is even resolved.
        if (valueByProperty == null){
            if(type.equals(NULL)){
                return true;
            }
            return false;
        }
        String vByRule = MapUtils.getString(ruleItem, "v");
        String vtByRule = MapUtils.getString(ruleItem, "vt");
        Object valueByRule = PropertyUtils.getPropertyValue(
                vtByRule, vByRule, context, message, null);
        switch (type){
            case EQ:
                if (valueByRule == null){
                    return false;
                }
                // Compares toString forms, so Integer 5 and String "5" are equal while 5 and 5.0
                // are not.
                return valueByProperty.toString().equals(valueByRule.toString());
            case NEQ:
                if (valueByRule == null){
                    return false;
                }
                return !(valueByProperty.toString().equals(valueByRule.toString()));
            case LT:
            case LTE:
            case GT:
            case GTE:
            case BTWN:
                if (valueByRule == null){
                    return false;
                }
                // Both sides are parsed from their text, so "10" and 10.0 are equal by compareTo.
                // Non-numeric text makes the BigDecimal constructor throw NumberFormatException,
                // which this method does not catch.
                BigDecimal valueByPropertyBigDecimal = new BigDecimal(valueByProperty.toString());
                BigDecimal valueByRuleBigDecimal = new BigDecimal(valueByRule.toString());
                if(type.equals(LT)){
                    return valueByPropertyBigDecimal.compareTo(valueByRuleBigDecimal) < 0;
                }else if (type.equals(LTE)){
                    return valueByPropertyBigDecimal.compareTo(valueByRuleBigDecimal) <= 0;
                }else if (type.equals(GT)){
                    return valueByPropertyBigDecimal.compareTo(valueByRuleBigDecimal) > 0;
                }else if (type.equals(GTE)){
                    return valueByPropertyBigDecimal.compareTo(valueByRuleBigDecimal) >= 0;
                }else if (type.equals(BTWN)){
                    String v2ByRule = MapUtils.getString(ruleItem, "v2");
                    String vt2ByRule = MapUtils.getString(ruleItem, "vt2");
                    Object valueByRule2 = PropertyUtils.getPropertyValue(
                            vt2ByRule, v2ByRule, context, message, null);
                    if (valueByRule2 == null){
                        return false;
                    }
                    BigDecimal valueBigDecimal2 = new BigDecimal(valueByRule2.toString());
                    // Both bounds are inclusive: with v 1 and v2 5, a property of 5 gives true and
                    // 5.01 gives false. The lower bound is always v and the upper is v2, and
                    // nothing is swapped if they are given in reverse.
                    return valueByPropertyBigDecimal.compareTo(valueByRuleBigDecimal) >= 0 &&
                            valueByPropertyBigDecimal.compareTo(valueBigDecimal2) <= 0;
                }
                return false;
            case CONT:
                if (valueByRule == null){
                    return false;
                }
                return valueByProperty.toString().contains(valueByRule.toString());
            case REGEX:
                // Uses the raw v text as the pattern rather than the resolved right operand, and
                // reads the optional case flag (default false) to switch on case-insensitive
                // matching.
                String valueByRegex = MapUtils.getString(ruleItem, "v");
                Boolean ignoreCase = MapUtils.getBoolean(ruleItem, "case", false);
                return regexMatch(valueByProperty.toString(), valueByRegex, ignoreCase);
            case TRUE:
                // Boolean.valueOf is true only for "true" in any letter case, so 1 or "yes" count
                // as false here and as true under the false operator.
                return Boolean.valueOf(valueByProperty.toString());
            case FALSE:
                Boolean sourceValueBool2 = Boolean.valueOf(valueByProperty.toString());
                return !sourceValueBool2;
            case NULL:
                return valueByProperty == null;
            case NNULL:
                return valueByProperty != null;
            default:
                return false;
        }
    }

    /**
     * Uses find, so the pattern may match anywhere in the input: "temp=42" with the regex \d+
     * gives true. Null arguments and patterns that fail to compile give false instead of an
     * exception.
     */
    public static boolean regexMatch(String input, String regex, boolean ignoreCase) {
        if (input == null || regex == null) {
            return false;
        }
        try {
            if (ignoreCase) {
                return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).find();
            } else {
                return Pattern.compile(regex).matcher(input).find();
            }
        }catch (Exception e){
            return false;
        }
    }
}
