/*
 * Pulls the property IDs and alarm IDs referenced by an alarm rule's stored strings. Easy rules
 * and conditions are parsed with Filter.parse. Each FilterOp value is re-serialized with fastjson
 * and read back as an AlarmCustom, whose fields name the properties involved. Complex rules are
 * split on '$' into dotted references, and each reference is resolved through the
 * iiot_thing_property meta of the given RecordSet. getLinkPropertyIdsByRule runs these extractors
 * over the four rule fields of one rule record and merges the results without duplicates. All
 * methods are static and keep no state.
 */
package com.lanrilor.iiot.apps.alarm.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmRuleUtils {

    private static final Logger logger = LoggerFactory.getLogger(AlarmRuleUtils.class);

    private AlarmRuleUtils(){}

    /**
     * A blank rule returns an empty list. Otherwise the text is split on '$', and only segments
     * that start with "model" or "this" are inspected. For example, "$this.temp.value > 5" yields
     * the segment "this.temp.value > 5", which splits into ["this","temp","value > 5"]. That is
     * three parts, so the reference "temp" is resolved.
     */
    public static List<String> getPropertyIdByComplexRules(RecordSet rs, String modelId, String entityId, String alarmRule){
        if(StringUtils.isBlank(alarmRule)){
            return new ArrayList<>();
        }

        String[] alarmRuleParts = alarmRule.split("\\$");

        List<String> result = new ArrayList<>();
        for(String alarmRuleContent : alarmRuleParts){
            if(alarmRuleContent.startsWith("model") || alarmRuleContent.startsWith("this")){
                String[] alarmRuleItems = alarmRuleContent.split("\\.");

                // A "model" segment must have exactly four dot-separated parts and uses the third
                // one. A "this" segment must have exactly three parts and uses the second. Any
                // other shape, including one shortened because split drops trailing empty strings,
                // is skipped.
                if(
                        (alarmRuleContent.startsWith("model") && alarmRuleItems.length != 4)
                                ||
                                (alarmRuleContent.startsWith("this") && alarmRuleItems.length != 3 )
                )
                    continue;

                String customId = null;
                if(alarmRuleContent.startsWith("model")){
                    customId = alarmRuleItems[2];
                }else{
                    customId = alarmRuleItems[1];
                }

                // 转换成属性ID
                customId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyIdByEntity", modelId, entityId, customId);
                result.add(customId);
            }
        }

        return result;
    }

    /**
     * Returns an empty list when the rule is blank or Filter.parse throws. Each FilterOp operand
     * adds its property_id, and also its lvalue and rvalue when property_value_type is "1".
     * Duplicates are kept; the caller removes them.
     */
    public static List<String> getPropertyIdByEasyRules(String alarmRule){
        if(StringUtils.isBlank(alarmRule)){
            return new ArrayList<>();
        }

        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(alarmRule);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", alarmRule, e);
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();

        for (Object filter : filterByRule) {
            if (filter instanceof Filter.FilterOp) {
                Object value = ((Filter.FilterOp) filter).getValue();

                AlarmCustom alarmCustom = null;

                try {
                    // The operand value is round-tripped through a JSON string so that any
                    // map-like value can be bound to AlarmCustom. A failed conversion is logged,
                    // and that operand is skipped.
                    String alarmCustomStr = JSON.toJSONString(value);
                    alarmCustom = JSONObject.parseObject(alarmCustomStr, AlarmCustom.class);
                }catch (Exception e){
                    logger.error("无法正确解析报警规则数据:{}", value);
                }

                if(alarmCustom == null){
                    continue;
                }

                String property_id = alarmCustom.property_id;
                String propertyValueType = alarmCustom.property_value_type;

                if(StringUtils.isNotEmpty(property_id)){
                    result.add(property_id);
                }

                // 属性值类型为1 为判断属性里。 属性值作为变量
                if("1".equals(propertyValueType)){
                    String lvalue = alarmCustom.lvalue;
                    if(StringUtils.isNotEmpty(lvalue)){
                        result.add(lvalue);
                    }

                    String rvalue = alarmCustom.rvalue;
                    if(StringUtils.isNotEmpty(rvalue)){
                        result.add(rvalue);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects the non-blank alarm_id of every FilterOp operand in a condition rule. Unlike the
     * other extractors, the JSON conversion here is not inside a try block, so a conversion
     * failure propagates to the caller.
     */
    public static List<String> getAlarmIdByCondition(String alarmCondition){

        if(StringUtils.isBlank(alarmCondition)){
            return new ArrayList<>();
        }

        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(alarmCondition);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", alarmCondition, e);
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();

        for (Object filter : filterByRule){
            if(filter instanceof Filter.FilterOp){
                Object value = ((Filter.FilterOp) filter).getValue();
                String s = JSON.toJSONString(value);
                AlarmCustom alarmCustom = JSONObject.parseObject(s, AlarmCustom.class);

                if(StringUtils.isNotBlank(alarmCustom.alarm_id)){
                    result.add(alarmCustom.alarm_id);
                }
            }
        }
        return result;
    }

    /**
     * True as soon as any operand has rate_of_change_alarm set. A missing flag counts as not set.
     * Any exception while reading an operand ends the whole scan with false.
     */
    public static Boolean isChangeRateAlarm(String easyRule){
        // A blank rule or a rule that fails to parse also gives false, so callers cannot tell
        // these cases from a rule that has no flagged operand.
        if(StringUtils.isBlank(easyRule)){
            return false;
        }

        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(easyRule);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", easyRule, e);
            return false;
        }

        for (Object filter : filterByRule) {
            if (filter instanceof Filter.FilterOp) {
                try {
                    Object value = ((Filter.FilterOp) filter).getValue();

                    String alarmCustomStr = JSON.toJSONString(value);
                    AlarmCustom alarmCustom = JSONObject.parseObject(alarmCustomStr, AlarmCustom.class);
                    if(alarmCustom == null){
                        continue;
                    }
                    Boolean rateOfChangeAlarm = alarmCustom.rate_of_change_alarm;
                    if(!Boolean.TRUE.equals(rateOfChangeAlarm)){
                        continue;
                    }

                    return true;
                } catch (Exception e) {
                    logger.error("无法正确解析报警规则数据:{}", filter);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Lists the property_id of every operand whose rate_of_change_alarm is TRUE; a null flag does
     * not count. Empty or null property IDs are added as they are.
     */
    public static List<String> getChangeRateAlarmProperty(String easyRule){
        List<String> result = new ArrayList<>();
        if(StringUtils.isBlank(easyRule)){
            return result;
        }

        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(easyRule);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", easyRule, e);
            return result;
        }

        for (Object filter : filterByRule) {
            if (filter instanceof Filter.FilterOp) {
                try {
                    Object value = ((Filter.FilterOp) filter).getValue();

                    String alarmCustomStr = JSON.toJSONString(value);

                    AlarmCustom alarmCustom = JSONObject.parseObject(alarmCustomStr, AlarmCustom.class);

                    if(alarmCustom == null){
                        continue;
                    }
                    Boolean rateOfChangeAlarm = alarmCustom.rate_of_change_alarm;
                    if(Boolean.TRUE.equals(rateOfChangeAlarm)){
                        result.add(alarmCustom.property_id);
                    }

                } catch (Exception e) {
                    logger.error("无法正确解析报警规则数据:{}", filter);
                    return new ArrayList<>();
                }
            }
        }


        return result;
    }

    /**
     * Reads entity_id, alarm_conditions, alarm_custom_rules, alarm_easy_rules and
     * alarm_release_value from the record map and casts each one to String. Custom rules and
     * release values always take the complex-rule path, and easy rules take the Filter path. Blank
     * or missing fields contribute nothing, because each extractor returns an empty list for blank
     * input.
     */
    public static List<String> getLinkPropertyIdsByRule(RecordSet rs, String modelId, Map<String, Object> values){
        String entityId = (String) values.get("entity_id");
        List<String> allPropertyIds = new ArrayList<>();

        String alarm_conditions = (String) values.get("alarm_conditions");
        List<String> propertyIdByCondition = null;

        if(StringUtils.isNotBlank(alarm_conditions)){
            // A condition that starts with "[" is taken to be a JSON array of filter operands,
            // that is, an easy rule. Any other text is parsed as a '$'-reference expression.
            if(alarm_conditions.startsWith("[")){
                propertyIdByCondition = AlarmRuleUtils.getPropertyIdByEasyRules(alarm_conditions);
            }else{
                propertyIdByCondition = AlarmRuleUtils.getPropertyIdByComplexRules(rs, modelId, entityId, alarm_conditions);
            }

            allPropertyIds.addAll(propertyIdByCondition);
        }

        String alarm_custom_rules = (String) values.get("alarm_custom_rules");
        List<String> propertyIdByCustomRule = AlarmRuleUtils.getPropertyIdByComplexRules(rs, modelId, entityId, alarm_custom_rules);
        allPropertyIds.addAll(propertyIdByCustomRule);

        String alarm_easy_rules = (String) values.get("alarm_easy_rules");
        List<String> propertyIdByEasyRule = AlarmRuleUtils.getPropertyIdByEasyRules(alarm_easy_rules);
        allPropertyIds.addAll(propertyIdByEasyRule);

        String alarm_release_value = (String) values.get("alarm_release_value");
        List<String> propertyIdByComplexRule = AlarmRuleUtils.getPropertyIdByComplexRules(rs, modelId, entityId, alarm_release_value);
        allPropertyIds.addAll(propertyIdByComplexRule);

        if(allPropertyIds.size() > 0){
            // distinct keeps the first occurrence of each ID in encounter order. For example, [p1]
            // from the conditions and [p2, p1] from the custom rules give [p1, p2].
            return allPropertyIds.stream().distinct().collect(Collectors.toList());
        }
        return allPropertyIds;
    }
}
