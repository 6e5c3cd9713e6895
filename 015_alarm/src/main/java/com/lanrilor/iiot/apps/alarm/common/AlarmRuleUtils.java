/*
 * Extracts the property ids and alarm ids that an alarm rule refers to, and detects rate-of-change
 * entries. Rules come in two forms. Easy rules are parsed by Filter.parse, and each operator value
 * becomes an AlarmCustom through a JSON round trip. Complex rule text has $-delimited references
 * that are mapped to custom property ids through the iiot_thing_property model.
 * getLinkPropertyIdsByRule combines both forms across four fields of a rule record. Blank input,
 * or easy-rule text that Filter.parse rejects, yields an empty list or false.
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

    private AlarmRuleUtils() {
    }

    /**
     * 根据alarm_condition 解析出复杂规则的property_id
     *
     * @param rs
     * @param modelId
     * @param alarmRule
     * @return
     */
    public static List<String> getPropertyIdByComplexRules(RecordSet rs, String modelId, String alarmRule) {
        // Example: "$this.speed.v$ > 3" splits on '$' into "", "this.speed.v" and " > 3". Only the
        // middle part is a reference, and its three dot parts give "speed". A model reference
        // needs exactly four parts and uses the third, so "model.m1.temp.v" gives "temp". The
        // model named in the text is not used; the lookup below always uses the modelId argument.
        if (StringUtils.isBlank(alarmRule)) return new ArrayList<>();
        String[] alarmRuleParts = alarmRule.split("\\$");
        List<String> result = new ArrayList<>();
        for (String alarmRuleContent : alarmRuleParts) {
            // A part must start exactly with model or this, so a reference preceded by a space is
            // ignored.
            if (alarmRuleContent.startsWith("model") || alarmRuleContent.startsWith("this")) {
                String[] alarmRuleItems = alarmRuleContent.split("\\.");
                if (alarmRuleContent.startsWith("model") && alarmRuleItems.length != 4) continue;
                if (alarmRuleContent.startsWith("this") && alarmRuleItems.length != 3) continue;
                String customId = null;
                if (alarmRuleContent.startsWith("model")) {
                    customId = alarmRuleItems[2];
                } else {
                    customId = alarmRuleItems[1];
                }
                // Maps the id from the text to a custom property id via getCustomPropertyId on
                // iiot_thing_property, scoped by modelId; whatever comes back is added, and
                // duplicates are kept.
                customId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, customId);
                result.add(customId);
            }
        }
        return result;
    }

    /**
     * @param easyRule json格式的easyRule
     * @return
     */
    public static List<String> getPropertyIdByEasyRules(String easyRule) {
        if (StringUtils.isBlank(easyRule)) return new ArrayList<>();
        Filter filterByRule = null;
        try {
            // A parse failure is logged and yields an empty list rather than an exception.
            filterByRule = Filter.parse(easyRule);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", easyRule, e);
            return new ArrayList<>();
        }
        List<String> result = new ArrayList<>();
        // Only Filter.FilterOp entries are examined; each value is serialized to JSON and read
        // back as AlarmCustom so that map-shaped values get typed fields.
        for (Object filter : filterByRule) {
            if (filter instanceof Filter.FilterOp) {
                Object value = ((Filter.FilterOp) filter).getValue();
                AlarmCustom alarmCustom = null;
                try {
                    String alarmCustomStr = JSON.toJSONString(value);
                    alarmCustom = JSONObject.parseObject(alarmCustomStr, AlarmCustom.class);
                }catch (Exception e) {
                    logger.error("无法正确解析报警规则数据:{}", value);
                }
                if (alarmCustom == null) continue;
                String property_id = alarmCustom.property_id;
                //0为常量值 1为属性
                String property_value_type = alarmCustom.property_value_type;
                if (StringUtils.isNotEmpty(property_id)) result.add(property_id);
                // For type "1" the lvalue and rvalue bounds are references and are collected too,
                // so each entry adds property_id, lvalue, rvalue in that order.
                if ("1".equals(property_value_type)) {
                    String lvalue = alarmCustom.lvalue;
                    if (StringUtils.isNotEmpty(lvalue)) result.add(lvalue);
                    String rvalue = alarmCustom.rvalue;
                    if (StringUtils.isNotEmpty(rvalue)) result.add(rvalue);
                }
            }
        }
        return result;
    }

    /**
     * 获取报警条件中引用的报警id
     *
     * @param alarmCondition
     * @return
     */
    public static List<String> getAlarmIdByCondition(String alarmCondition) {
        if (StringUtils.isBlank(alarmCondition)) {
            return new ArrayList();
        }
        Filter filterByRule = null;
        try {
            filterByRule = Filter.parse(alarmCondition);
        } catch (Exception e) {
            logger.error("无法把规则解析为filter数据， 规则：{}", alarmCondition, e);
            return new ArrayList();
        }
        List<String> result = new ArrayList<String>();
        // Same Filter walk as getPropertyIdByEasyRules, but only non-blank alarm_id values are
        // kept, and a conversion exception for an entry is not caught here, so it reaches the
        // caller.
        for (Object filter : filterByRule) {
            if (filter instanceof Filter.FilterOp) {
                Object value = ((Filter.FilterOp) filter).getValue();
                String s = JSON.toJSONString(value);
                AlarmCustom alarmCustom = JSONObject.parseObject(s, AlarmCustom.class);
                if (StringUtils.isNotBlank(alarmCustom.alarm_id)) {
                    result.add(alarmCustom.alarm_id);
                }

            }
        }
        return result;
    }

    /**
     * Returns true at the first FilterOp entry whose rate_of_change_alarm is true; blank or
     * unparseable rules give false.
     */
    public static Boolean isChangeRateAlarm(String easyRule) {
        if (StringUtils.isBlank(easyRule)) return false;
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
                    if (alarmCustom == null) continue;
                    Boolean rateOfChangeAlarm = alarmCustom.rate_of_change_alarm;
                    if (!rateOfChangeAlarm) continue;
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
     * Collects the property_id of every entry flagged rate_of_change_alarm, in filter order.
     */
    public static List<String> getChangeRateAlarmProperty(String easyRule) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isBlank(easyRule)) return result;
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
                    if (alarmCustom == null) continue;
                    Boolean rateOfChangeAlarm = alarmCustom.rate_of_change_alarm;
                    if (rateOfChangeAlarm) {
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
     * Gathers property ids in a fixed order from alarm_conditions, alarm_custom_rules,
     * alarm_easy_rules and alarm_release_value, then drops duplicates.
     */
    public static List<String> getLinkPropertyIdsByRule(RecordSet rs, String modelId, Map<String, Object> values) {
        List<String> allPropertyIds = new ArrayList<>();
        //有alarm_conditions，解析alarm_conditions
        String alarm_conditions = (String) values.get("alarm_conditions");
        List<String> propertyIdByCondition = null;
        if (StringUtils.isNotBlank(alarm_conditions)) {
            // A value starting with '[' is taken as a JSON easy-rule array; anything else is read
            // as complex rule text.
            boolean startsWithEasyRules = alarm_conditions.startsWith("[");
            if (startsWithEasyRules) {
                propertyIdByCondition = getPropertyIdByEasyRules(alarm_conditions);
            } else {
                propertyIdByCondition = getPropertyIdByComplexRules(rs, modelId, alarm_conditions);
            }
            allPropertyIds.addAll(propertyIdByCondition);

        }


        //有alarm_custom_rules
        String alarm_custom_rules = (String) values.get("alarm_custom_rules");
        // Missing or blank fields need no check, because each helper returns an empty list for
        // blank input.
        List<String> propertyIdByCustomRule = getPropertyIdByComplexRules(rs, modelId, alarm_custom_rules);
        allPropertyIds.addAll(propertyIdByCustomRule);

        //有alarm_easy_rules
        String alarm_easy_rules = (String) values.get("alarm_easy_rules");
        List<String> propertyIdByEasyRule = getPropertyIdByEasyRules(alarm_easy_rules);
        allPropertyIds.addAll(propertyIdByEasyRule);

        String alarm_release_value = (String) values.get("alarm_release_value");
        List<String> propertyIdByComplexRule = getPropertyIdByComplexRules(rs, modelId, alarm_release_value);
        allPropertyIds.addAll(propertyIdByComplexRule);
        if (allPropertyIds.size() > 0) {

            // distinct keeps the first occurrence in order, so [a, b, a, c] becomes [a, b, c]; an
            // empty list is returned as is.
            return allPropertyIds.stream().distinct().collect(Collectors.toList());
        }
        return allPropertyIds;

    }
}
