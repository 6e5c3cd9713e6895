/*
 * Evaluates alarm rules against one batch of reported property values per entity and sends raise
 * or clear requests to the alarm queue. process looks up, for each entity in the message, the
 * enabled rules bound to its model, to that model's parents or to the entity itself. It drops
 * blank values and records readings of change-rate properties in the rate store, then runs
 * dealWithRule once per rule. dealWithRule fetches stored tag values for linked properties missing
 * from the report and computes a precondition, a main rule and an optional release rule. Each of
 * these is either a parsed list of AlarmCustom items joined by & and | (getEasyBoolean) or a
 * Groovy expression with $...$ placeholders (judge). handle then raises at once, schedules a
 * delayed re-check, or sends a clear; dealWithDelayRule is the entry point for that re-check and
 * passes its needDelay on unchanged.
 */
package com.lanrilor.iiot.apps.alarm.model.processor;

import com.lanrilor.iiot.apps.alarm.common.AlarmCustom;
import com.lanrilor.iiot.apps.alarm.common.GroovyUtils;
import com.lanrilor.iiot.apps.alarm.common.ModelUtil;
import com.lanrilor.iiot.apps.alarm.common.TimeUnitEnum;
import com.lanrilor.iiot.apps.alarm.common.enums.GroovyTagNameEnums;
import com.lanrilor.iiot.apps.alarm.model.datacache.EntityAlarmCache;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.exception.AppException;
import com.lanrilor.snest.engine.model.ModelMeta;
import com.lanrilor.snest.engine.model.PropertyMeta;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.ScriptException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上报数据处理
 */
@SDK.Model(name = "iiot_alarm_datareport_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class AlarmDataReportProcessor extends Model {

    /**
     * Model names resolved through getMeta().get(...) on the current record set or on a rule
     * record.
     */
    public static final String IIOT_ALARM_HISTORY = "iiot_alarm_history";
    public static final String IIOT_ALARM_RULES_CACHE = "iiot_alarm_rules_cache";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_ALARM_RATE_TAGVALUE = "iiot_alarm_rate_tagvalue";

    /**
     * Operator tokens that can sit between AlarmCustom items in a parsed easy-rule list.
     */
    private static final String AND = "&";
    private static final String OR = "|";
    private static final Logger logger = LoggerFactory.getLogger(AlarmDataReportProcessor.class);

    /**
     * Non-greedy, so in a == "a" || b == "b" it matches "a" and "b" separately rather than one
     * span from the first quote to the last.
     */
    private static final Pattern p = Pattern.compile("\"(.*?)\"");//匹配双引号之间的内容

    /**
     * Compares against String constants, so AlarmCustom items and any other non-String tokens give
     * false.
     */
    private static boolean isLogicalOperatorChar(Object operator) {
        return AND.equals(operator) || OR.equals(operator);
    }

    /**
     * 逻辑运算
     *
     * @param logicalOperator 运算符
     * @param resultStack     结果集
     */
    public static void parseLogicalOperator(Object logicalOperator, Stack<Boolean> resultStack) {
        // The cast requires the token to be a String; callers reach this only after
        // isLogicalOperatorChar. The stack must hold at least two results or pop throws
        // EmptyStackException.
        String op = (String) logicalOperator;
        // Boolean.TRUE.equals turns a null operand result, such as a comparison with no
        // thresholds, into false instead of failing on unboxing.
        Boolean leftResult = Boolean.TRUE.equals(resultStack.pop());
        Boolean rightResult = Boolean.TRUE.equals(resultStack.pop());
        if (AND.equals(op)) {
            resultStack.push(leftResult && rightResult);
        } else if (OR.equals(op)) {
            resultStack.push(leftResult || rightResult);
        }
    }

    /**
     * 上报处理
     *
     * @param rs  分组
     * @param msg {entityId:{customPropertyId:{tagName:tag}}}
     */
    public void process(RecordSet rs, Map<String, Object> msg) {
        // A null or empty message ends processing before any model lookup.
        if (msg == null || msg.size() == 0) {
            logger.debug("报警服务-->接收到的上报数据为空，处理结束");
            return;
        }
        // Taken once per call, so every rate-store row written in this call shares the same
        // dateTime.
        Date date = new Date();
        // These three record sets are fetched once and reused for every entity in the message.
        RecordSet iiot_thing_entity = rs.getMeta().get(IIOT_THING_ENTITY);
        RecordSet iiot_alarm_rules_cache = rs.getMeta().get(IIOT_ALARM_RULES_CACHE);
        RecordSet iiot_alarm_rate_tagvalue = rs.getMeta().get(IIOT_ALARM_RATE_TAGVALUE);

        for (Map.Entry<String, Object> entityData : msg.entrySet()) {
            String entityId = entityData.getKey();
            //判断当前实体是否在停用某些规则的实体id中
            if (EntityAlarmCache.entityDisableAlarmMap.containsKey(entityId)) {
                continue;
            }
            // Unchecked cast; the value must be a map from custom property id to a map holding ts,
            // qs and value.
            Map<String, Map<String, Object>> initRealDataMap = (Map<String, Map<String, Object>>) entityData.getValue();

            // Entities whose model id is blank are skipped entirely.
            String modelId = (String) iiot_thing_entity.call("getModelId", entityId);
            if (StringUtils.isBlank(modelId)) {
                continue;
            }
            //查询继承和当前实体的所有规则
            List<String> parentIds = ModelUtil.getParentIdsNewMeta(rs, modelId);
            parentIds.add(modelId);
            List<RecordSet> alarmRules = new ArrayList<>();

            //基于模型
            RecordSet modelAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.in("model_id", parentIds), Filter.equal("is_enable", "1"), Filter.equal("entity_id", "")), null, null, "");
            if (modelAlarmRules != null && modelAlarmRules.any()) {
                for (Object item : modelAlarmRules) {
                    RecordSet ruleItem = (RecordSet) item;
                    alarmRules.add(ruleItem);
                }
            }
            //基于实体
            RecordSet entityAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("entity_id", entityId)), null, null, "");
            if (entityAlarmRules != null && entityAlarmRules.any()) {
                for (Object item : entityAlarmRules) {
                    RecordSet ruleItem = (RecordSet) item;
                    alarmRules.add(ruleItem);
                }
            }
            //如果未查询到当前实体对应模型配置的报警规则，直接退出
            if (alarmRules.size() == 0) {
                continue;
            }

            //<editor-fold desc="上报数据处理，过滤掉value为空的数据">
            //所有的自增性上报属性id集合
            List<String> changeRatePropertyIds = new ArrayList<>();
            for (Object item : alarmRules) {
                RecordSet ruleItem = (RecordSet) item;
                List<String> propertyIds = (List<String>) ruleItem.get("change_rate_alarm_property");
                if (propertyIds != null && propertyIds.size() > 0) {
                    changeRatePropertyIds.addAll(propertyIds);
                }
            }
            // Zero means no base time has been chosen yet.
            long basicTime = 0;

            Map<String, Map<String, Object>> realDataMap = new HashMap<>();
            for (Map.Entry<String, Map<String, Object>> propertyItem : initRealDataMap.entrySet()) {
                String customPropertyId = propertyItem.getKey();
                Map<String, Object> propertyValue = propertyItem.getValue();

                // Every entry, including those dropped below for a blank value, needs a Long ts,
                // or the cast and unboxing throw.
                long ts = (Long) propertyValue.get("ts");
                String quality = (String) propertyValue.get("qs");
                Object value = propertyValue.get("value");

                // Entries whose value is null or whose text is blank are dropped, so "" and "  "
                // are discarded while 0 and false are kept.
                if (value == null || StringUtils.isBlank(value.toString())) {
                    continue;
                }

                // The inner map object is stored as is, not copied, so later changes to a
                // realDataMap entry show in the caller's message.
                realDataMap.put(customPropertyId, propertyValue);
            }
            //</editor-fold>

            for (Map.Entry<String, Map<String, Object>> propertyItem : realDataMap.entrySet()) {
                //<editor-fold desc="处理basic_ts、更新自增型属性值">
                //value一定不为null
                String customPropertyId = propertyItem.getKey();
                Map<String, Object> propertyValue = propertyItem.getValue();

                long ts = (Long) propertyValue.get("ts");
                String quality = (String) propertyValue.get("qs");
                Object value = propertyValue.get("value");
                //用非sie_online属性的ts作为基准时间，尚无基准时间时任意属性的ts均可
                if (!"sie_online".equals(customPropertyId) || basicTime == 0) {
                    basicTime = ts;
                }

                //自增性属性特殊处理
                if (changeRatePropertyIds.size() > 0 && changeRatePropertyIds.contains(customPropertyId)) {
                    // At most one rate row per entity and property is read.
                    RecordSet alarm_rate_tagvalue = iiot_alarm_rate_tagvalue.find(Filter.AND(Filter.equal("custom_property_id", customPropertyId), Filter.equal("entity_id", entityId)), 1, 0, null);
                    if (alarm_rate_tagvalue != null && alarm_rate_tagvalue.any()) {
                        // Shifting the stored value into old_value and the stored dateTime into
                        // old_dateTime makes getRateAlarm compare two consecutive reports;
                        // first_dateTime and value_list stay untouched here.
                        Object oldValue = alarm_rate_tagvalue.get("value");
                        alarm_rate_tagvalue.update(new HashMap<String, Object>() {{
                            put("ts", ts);
                            put("quality", quality);
                            put("value", value);
                            put("old_value", oldValue);
                            put("dateTime", date);
                            put("old_dateTime", alarm_rate_tagvalue.get("dateTime"));
                        }});
                    } else {
                        // On the first reading old_value equals value and old_dateTime equals
                        // dateTime, so the first comparison sees no change. first_dateTime and the
                        // empty value_list seed the no-change detection.
                        Map<String, Object> map = new HashMap<String, Object>() {
                            {
                                put("entity_id", entityId);
                                put("quality", quality);
                                put("ts", ts);
                                put("value", value);
                                put("old_value", value);
                                put("custom_property_id", customPropertyId);
                                put("dateTime", date);
                                put("old_dateTime", date);
                                put("first_dateTime", date);
                                put("value_list", new ArrayList<>());
                            }
                        };
                        iiot_alarm_rate_tagvalue.create(map);
                    }
                }
                //</editor-fold>
            }
            // Rules run after the rate store is updated, so getRateAlarm reads this report's
            // value. If every value was blank, basicTime stays 0 and handle's getBasicTime falls
            // back to stored basic_ts values.
            for (RecordSet alarmRule : alarmRules) {
                dealWithRule(alarmRule, new Date(basicTime), entityId, true, realDataMap);
            }
        }
        return;
    }

    /**
     * 处理一条报警规则
     *
     * @param alarmRule
     * @param basicTs   上报里的基准ts
     * @param entityId
     * @param needDelay 是否存在延迟报警
     * @param realDataMap
     * @return
     */
    private Boolean dealWithRule(RecordSet alarmRule, Date basicTs, String entityId, Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        //判断当前规则是否启用
        if (!"1".equals(alarmRule.getStr("is_enable"))) {
            // A disabled rule returns null and never reaches handle. Through getResult that null
            // becomes false in parseLogicalOperator.
            return null;
        }

        // A rule with linked properties runs only when at least one of them was reported.
        // Otherwise null is returned and no raise or clear is sent.
        Boolean needExec = ruleNeedExec(alarmRule, realDataMap);
        if (!needExec) {
            return null;
        }
        //获取当前实体绑定的modelId
        String modelId = (String) alarmRule.getMeta().get(IIOT_THING_ENTITY).call("getModelId", entityId);
        //查询缺失的属性值
        List<String> allAlarmLinkPropertyIds = new ArrayList<>();
        // Linked properties and attribute-display properties are gathered together so that one
        // query fetches every stored value the evaluators and getAttributeValue may need.
        List<String> ruleLinkPropertyIds = (List<String>) alarmRule.get("link_custom_property_ids");
        if (ruleLinkPropertyIds != null) {
            allAlarmLinkPropertyIds.addAll(ruleLinkPropertyIds);
        }
        //查询属性对标签值的缺失部分
        List<String> attributeValueList = (List<String>) alarmRule.get("attribute_value_list");
        if (attributeValueList != null) {
            allAlarmLinkPropertyIds.addAll(attributeValueList);
        }
        RecordSet alarmPropertyIdTagValueRs = null;
        if (allAlarmLinkPropertyIds.size() > 0) {
            // Blank ids and duplicates are removed before the missing ones are computed.
            allAlarmLinkPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> StringUtils.isNotBlank(propertyId)).distinct().collect(Collectors.toList());

            //查询上报数据中不存在的属性对应的标签值
            List<String> notExistPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> !realDataMap.containsKey(propertyId)).collect(Collectors.toList());
            //查询属性id对标签值
            if (notExistPropertyIds.size() > 0) {
                // The row limit equals the number of ids, so one stored row per property is
                // expected.
                alarmPropertyIdTagValueRs = alarmRule.getMeta().get("iiot_thing_entity_tagvalue").find(Filter.AND(Filter.in("custom_property_id", notExistPropertyIds), Filter.equal("entity_id", entityId)), notExistPropertyIds.size(), 0, null);
            }
        }

        String alarm_conditions = alarmRule.getStr("alarm_conditions");
        String alarm_custom_rules = alarmRule.getStr("alarm_custom_rules");
        String alarm_easy_rules = alarmRule.getStr("alarm_easy_rules");
        List<Object> alarmConditionParse = (List<Object>) alarmRule.get("alarm_condition_parse");
        List<Object> alarmEasyRulesParse = (List<Object>) alarmRule.get("alarm_easy_rules_parse");
        //一个条件都没配则返回false
        if (StringUtils.isBlank(alarm_conditions) && StringUtils.isBlank(alarm_custom_rules) && StringUtils.isBlank(alarm_easy_rules)) {
            return false;
        }

        //计算总体结果
        //前置 ==> 处理报警触发逻辑
        Boolean judgeConditionResult = null;
        if (StringUtils.isNotEmpty(alarm_conditions)) {
            //判断是否存储的是一个对象
            if (alarm_conditions.startsWith("[")) {
                judgeConditionResult = getEasyBoolean(alarmRule, basicTs, entityId, alarmConditionParse, alarmPropertyIdTagValueRs, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置简单规则判断为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
            } else {
                judgeConditionResult = judge(alarmRule, modelId, alarmPropertyIdTagValueRs, alarm_conditions, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置复杂规则判断为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
            }
        }
        //处理结果为空，则默认认为结果为true
        if(judgeConditionResult == null) {
            judgeConditionResult = true;
            logger.debug("实体id:{}, 报警规则id:{}, 前置判断结果为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
        }
        //后置 ==> 处理报警产生逻辑
        Boolean judgeAlarmRuleResult = null;
        // complex_rules is compared as a string; a value other than "true" or "false" leaves the
        // result null, which counts as false.
        if ("true".equals(alarmRule.getStr("complex_rules"))) {
            judgeAlarmRuleResult = judge(alarmRule, modelId, alarmPropertyIdTagValueRs, alarm_custom_rules, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{}, 复杂报警规则自定义判断为:{}, ", entityId, alarmRule.getId(), judgeAlarmRuleResult);
        } else if ("false".equals(alarmRule.getStr("complex_rules"))) {
            judgeAlarmRuleResult = getEasyBoolean(alarmRule, basicTs, entityId, alarmEasyRulesParse, alarmPropertyIdTagValueRs, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},简单警规则自定义判断为:{}", entityId, alarmRule.getId(), judgeAlarmRuleResult);
        }
        //处理结果为空，则默认认为结果为false
        if(judgeAlarmRuleResult == null) {
            judgeAlarmRuleResult = false;
        }
        String alarm_release_value = alarmRule.getStr("alarm_release_value");
        boolean alarmResult;
        //报警解除规则
        //解除规则存在
        if (!"false".equals(alarmRule.getStr("alarm_release")) && !StringUtils.isBlank(alarm_release_value)) {
            Boolean releaseAlarmResult = judge(alarmRule, modelId, alarmPropertyIdTagValueRs, alarm_release_value, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},报警解除规则判断为:{}", entityId, alarmRule.getId(), releaseAlarmResult);
            //处理结果为空，则默认认为结果为false
            if(releaseAlarmResult == null) {
                releaseAlarmResult = false;
            }
            //如果解除规则判断结果为true，则报警结果为false
            if (releaseAlarmResult) {
                alarmResult = false;
            } else {
                if (judgeConditionResult && judgeAlarmRuleResult) {
                    alarmResult = true;
                } else {
                    alarmResult = false;
                }
            }
        } else {
            alarmResult = judgeConditionResult && judgeAlarmRuleResult;
        }

        // Every rule that gets this far reaches handle, so a false result actively sends a clear
        // instead of doing nothing.
        handle(alarmRule, entityId, basicTs, alarmResult, needDelay, realDataMap, alarmPropertyIdTagValueRs);
        return alarmResult;
    }

    /**
     * 处理一条延迟报警规则
     *
     * @param rs
     * @param entityId 实体id
     * @param alarmRule
     * @param needDelay
     * @param realDataMap
     * @return
     */
    public Boolean dealWithDelayRule(RecordSet rs, Date basicTs, String entityId, RecordSet alarmRule, Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        //查询当前属性对应的标签值
        List<String> customPropertyIds = new ArrayList<>(realDataMap.keySet());
        // Columns read from the stored tag values; the merge below copies all of them into the
        // report entry.
        List<String> properties = Arrays.asList("old_basic_ts", "qs", "basic_ts", "cloud_ts", "old_value", "value", "ts", "custom_property_id");
        List<Map<String, Object>> tagValueList = rs.getMeta().get("iiot_thing_entity_tagvalue").search(Filter.in("custom_property_id", customPropertyIds).and(Filter.equal("entity_id", entityId)), properties, customPropertyIds.size(), 0, null);
        if (tagValueList != null && tagValueList.size() > 0) {
            for (String customPropertyId : realDataMap.keySet()) {
                Map<String, Object> propertyData = realDataMap.get(customPropertyId);
                Map<String, Object> tagItem = tagValueList.stream().filter(bean -> customPropertyId.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                // Entries without a basic_ts key keep their reported data unchanged.
                if (tagItem != null && propertyData.containsKey("basic_ts")) {
                    Long basicTsByTag = (Long) tagItem.get("basic_ts");
                    Long basicTsByRealData = (Long) propertyData.get("basic_ts");
                    //基准ts以更新的为准
                    if (basicTsByTag != null && basicTsByTag != 0 && basicTsByTag >= basicTsByRealData) {
                        if (basicTs.getTime() < basicTsByTag) {
                            basicTs = new Date(basicTsByTag);
                        }
                        // putAll overwrites value, ts, qs and the other columns; id and
                        // custom_property_id are removed so the entry keeps the shape of a
                        // reported property.
                        propertyData.putAll(tagItem);
                        propertyData.remove("id");
                        propertyData.remove("custom_property_id");
                    }
                }
            }
        }

        return dealWithRule(alarmRule, basicTs, entityId, needDelay, realDataMap);
    }

    /**
     * The list is in prefix order: items are pushed in list order and popped from the end. ["|",
     * A, "&", B, C] pops C and B, applies & to them, then pops A and applies | to give A|(B&C).
     * The result is returned only when exactly one value is left; otherwise null.
     */
    private Boolean getEasyBoolean(RecordSet alarmRule, Date date, String entityId, List<Object> alarmRuleParseData, RecordSet alarmPropertyIdTagValueRs, Map<String, Map<String, Object>> realDataMap) {
        // Timing is used only for the debug log.
        long time1 = System.nanoTime();
        //getResult中可能会dealWithRule，而且rules也会相互dealWithRule
        Stack<Object> stack = new Stack<>();
        Stack<Boolean> resultStack = new Stack<>();
        for (Object f : alarmRuleParseData) {
            stack.push(f);
        }
        while (stack.size() > 0) {
            Object pop = stack.pop();
            if (isLogicalOperatorChar(pop)) {
                parseLogicalOperator(pop, resultStack);
            } else {
                AlarmCustom alarmCustom = (AlarmCustom) pop;
                Boolean result = getResult(alarmRule, date, entityId, alarmCustom, alarmPropertyIdTagValueRs, realDataMap);
                resultStack.push(result);
            }
        }
        if (resultStack.size() == 1) {
            Boolean result = resultStack.pop();
            long time2 = System.nanoTime();
            logger.debug("报警服务，getEasyBoolean耗时：{}微秒", (time2 - time1) / 1000);
            return result;
        }
        return null;
    }

    //计算单个判断数结果
    private Boolean getResult(RecordSet alarmRule, Date date, String entityId, AlarmCustom alarmCustom, RecordSet alarmPropertyIdTagValueRs, Map<String, Map<String, Object>> realDataMap) {
        // Evaluates one AlarmCustom comparison against the current value of its property, taken
        // from the report or else from stored tag values.
        String property_type = alarmCustom.property_type;
        //如果存在关联报警规则，则判断关联报警规则结果
        if ("1".equals(alarmCustom.alarm_linkage_type) && StringUtils.isNotBlank(alarmCustom.alarm_id)) {
            RecordSet iiot_alarm_rules = alarmRule.getMeta().get("iiot_alarm_rules_cache").browse(alarmCustom.alarm_id);
            if (iiot_alarm_rules != null && iiot_alarm_rules.any()) {
                return dealWithRule(iiot_alarm_rules, date, entityId, false, realDataMap);
            }
        }

        //获取当前属性的实时值，根据customPropertyId优先从上报数据中获取，从数据中获取不到再从tagValue中查找
        Object currPropertyValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.property_id);

        //不存在动态数据
        if (currPropertyValue == null) {
            return false;
        }
        //数值类型
        if ("0".equals(property_type)) {
            //判断属性值是否引用其他属性
            //属性值引用其他属性
            if ("1".equals(alarmCustom.property_value_type)) {
                Double value = null;
                // A blank current value is compared as 0.0; other text that is not numeric throws
                // NumberFormatException.
                if (StringUtils.isBlank(currPropertyValue.toString())) {
                    value = 0.0;
                } else {
                    value = Double.parseDouble(currPropertyValue.toString());
                }
                Integer dead_zone = alarmCustom.dead_zone;
                if (dead_zone == null) {
                    dead_zone = 0;
                }
                Boolean leftResult = true;
                Boolean rightResult = true;

                if (StringUtils.isNotEmpty(alarmCustom.lvalue)) {
                    Object leftValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.lvalue);
                    if (leftValue != null) {
                        leftResult = getBoo(alarmCustom.left_symbol, value, Double.valueOf(leftValue.toString()), dead_zone);
                    }

                }
                if (StringUtils.isNotEmpty(alarmCustom.rvalue)) {
                    Object rightValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.rvalue);
                    if (rightValue != null) {
                        rightResult = getBoo(alarmCustom.right_symbol, value, Double.valueOf(rightValue.toString()), dead_zone);
                    }
                }
                return leftResult && rightResult;
            } else {
                //判断是简单报警还是变化率报警
                Boolean rate_of_change_alarm = alarmCustom.rate_of_change_alarm;
                // Change-rate items ignore the thresholds and judge only the rate-store row that
                // process updated for this report.
                if (rate_of_change_alarm != null && rate_of_change_alarm) {
                    //获取自增类型的属性原始值
                    RecordSet alarmRateTagValue = alarmRule.getMeta().get(IIOT_ALARM_RATE_TAGVALUE).find(Filter.AND(Filter.equal("custom_property_id", alarmCustom.property_id), Filter.equal("entity_id", entityId)), 1, 0, null);
                    return getRateAlarm(alarmCustom, alarmRateTagValue);
                } else {
                    // Neither threshold set gives null, which getEasyBoolean counts as false.
                    if (StringUtils.isEmpty(alarmCustom.lvalue) && StringUtils.isEmpty(alarmCustom.rvalue)) {
                        return null;
                    }
                    Double value = 0.0;
                    // Both thresholds are fixed numbers here. Example: value 80, lvalue 50 with
                    // ">", rvalue 100 with "<", dead zone 0 gives 80>50 and 80<100, so true.
                    if (currPropertyValue instanceof Double) {
                        value = (Double) currPropertyValue;
                    } else {
                        value = Double.parseDouble(currPropertyValue.toString());
                    }
                    Integer dead_zone = alarmCustom.dead_zone;
                    if (dead_zone == null) {
                        dead_zone = 0;
                    }
                    Boolean leftResult = true;
                    Boolean rightResult = true;

                    if (StringUtils.isNotEmpty(alarmCustom.lvalue)) {
                        leftResult = getBoo(alarmCustom.left_symbol, value, Double.valueOf(alarmCustom.lvalue), dead_zone);
                    }
                    if (StringUtils.isNotEmpty(alarmCustom.rvalue)) {
                        rightResult = getBoo(alarmCustom.right_symbol, value, Double.valueOf(alarmCustom.rvalue), dead_zone);
                    }
                    return leftResult && rightResult;
                }
            }
        } else if ("1".equals(property_type)) {
            //字符串类型
            String value = currPropertyValue.toString();
            String lvalue = null;
            String rvalue = null;
            if ("1".equals(alarmCustom.property_value_type)) {
                if (StringUtils.isNotEmpty(alarmCustom.lvalue)) {
                    Object lvalueObj = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.lvalue);
                    if (lvalueObj != null) {
                        lvalue = lvalueObj.toString();
                    }
                }
                if (StringUtils.isNotEmpty(alarmCustom.rvalue)) {
                    Object rvalueObj = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.rvalue);
                    if (rvalueObj != null) {
                        rvalue = rvalueObj.toString();
                    }
                }
            } else {
                lvalue = alarmCustom.lvalue;
                rvalue = alarmCustom.rvalue;
            }
            Boolean leftResult = true;
            Boolean rightResult = true;

            if (StringUtils.isNotEmpty(lvalue)) {
                leftResult = getCharResult(alarmCustom.left_symbol, value, lvalue);
            }
            if (StringUtils.isNotEmpty(rvalue)) {
                rightResult = getCharResult(alarmCustom.right_symbol, value, rvalue);
            }
            return leftResult && rightResult;
        }
        return null;
    }

    /**
     * Exact, case-sensitive comparison; any operator other than == or != gives false.
     */
    private Boolean getCharResult(String operator, String value, String valueByDef) {
        if ("==".equals(operator)) {
            if (value.equals(valueByDef)) {
                return true;
            } else {
                return false;
            }
        } else if ("!=".equals(operator)) {
            if (!value.equals(valueByDef)) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }


    /**
     * Percent of the configured range per time unit: (value−old)×100 / (seconds between dateTime
     * and old_dateTime × (max−min) × unit factor). Example: 50 to 60 over 10 s, range 0..100,
     * factor 1 gives 1000/1000 = 1.0.
     */
    private boolean getCalRate(AlarmCustom alarmCustom, RecordSet recordSet, Double value, Double old_value) {
        Integer valueByUnit = TimeUnitEnum.getValueByUnit(alarmCustom.time_unit);
        // An unknown time unit never triggers.
        if (valueByUnit == null) {
            return false;
        }
        // Each timestamp is cut to whole seconds by long division before subtracting.
        double changeRate = ((value - old_value) * 100) / (((recordSet.getDate("dateTime").getTime() / 1000) - (recordSet.getDate("old_dateTime").getTime() / 1000)) * (alarmCustom.max_value - alarmCustom.min_value) * valueByUnit);
        // hl_change_rate "0" triggers above the threshold and "1" below it; any other value gives
        // false.
        if ("0".equals(alarmCustom.hl_change_rate)) {
            //高于
            if (changeRate > Double.parseDouble(String.valueOf(alarmCustom.value))) {
                return true;
            }
        } else if ("1".equals(alarmCustom.hl_change_rate)) {
            if (changeRate < Double.parseDouble(String.valueOf(alarmCustom.value))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The dead zone loosens the test toward triggering. ">" with threshold 100 and dead zone 10
     * fires at 95, because 95 > 90. "==" accepts the band threshold±dz, and "!=" only values
     * outside it.
     */
    private Boolean getBoo(String symbol, Double leftValue, Double rightValue, Integer dead_zone) {
        if (dead_zone == null) {
            dead_zone = 0;
        }
        // The sign of the dead zone is ignored, so -10 behaves like 10.
        dead_zone = Math.abs(dead_zone);

        if (">".equals(symbol)) {
            if (leftValue > rightValue - dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("<".equals(symbol)) {
            if (leftValue < rightValue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if (">=".equals(symbol)) {
            if (leftValue >= rightValue - dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("<=".equals(symbol)) {
            if (leftValue <= rightValue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("==".equals(symbol)) {
            if (leftValue >= rightValue - dead_zone && leftValue <= rightValue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("!=".equals(symbol)) {
            if (leftValue < rightValue - dead_zone || leftValue > rightValue + dead_zone) {
                return true;
            } else {
                return false;
            }
        }
        // An unknown symbol gives null, which the operator stack turns into false.
        return null;
    }

    /**
     * 执行groovy脚本
     *
     * @param groovyExpression 执行表达式
     * @return executeResult 结果值
     */
    private Boolean judge(RecordSet alarmRule, String modelId, RecordSet alarmPropertyIdTagValueRs, String groovyExpression, Map<String, Map<String, Object>> realDataMap) {
        // Replaces each $...$ placeholder with a bound variable name, or collapses the whole
        // expression to "true" or "false", then runs it through GroovyUtils. A blank expression is
        // false.
        if (StringUtils.isBlank(groovyExpression)) {
            return false;
        }
        Map<String, Object> variables = new HashMap<>();
        //分割
        List<String> alarm_conditions_split_items = Arrays.stream(groovyExpression.split("\\$")).distinct().collect(Collectors.toList());
        //alarm_conditions_split_item: model.3155b905-37e0-4023-99b4-16fb5fdfbbc5.metadata.is_sie_online.sie_online.qs
        //变量序号
        int varIndex = 0;
        for (String alarm_conditions_split_item : alarm_conditions_split_items) {
            //判断是否以model,this开头
            if (!alarm_conditions_split_item.startsWith("model") && !alarm_conditions_split_item.startsWith("this")) {
                continue;
            }
            String replace = "$" + alarm_conditions_split_item + "$";
            // this.p1.value gives the rest "p1.value". For model.m1.p1.x.value the second dot is
            // used, skipping the model id, so the rest is "p1.x.value" and the property id is "p1"
            // in both cases.
            int index = alarm_conditions_split_item.indexOf(".");
            if (alarm_conditions_split_item.startsWith("model")) {
                index = alarm_conditions_split_item.indexOf(".", index + 1);
            }
            String ruleStartWithPid = alarm_conditions_split_item.substring(index + 1);
            String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
            //pid转cid
            customId = (String) alarmRule.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, customId);
            //判断是哪种类型
            String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
            switch (valueType) {
                //获取对应类型数据
                case "qs":// 数据质量
                case "value":// 属性值
                case "ts":// 属性值数据时间
                case "prets":// 上一次的属性值数据时间
                case "prevalue":
                    //上一次的属性值
                    String tagAttrName = GroovyTagNameEnums.getTagAttrName(valueType);
                    groovyExpression = getTsBoolean(realDataMap, alarmPropertyIdTagValueRs, customId, replace, tagAttrName, groovyExpression, variables, varIndex);
                    // Only recognised attributes take a variable slot, so slots stay contiguous.
                    varIndex++;
                    break;
                default:
                    logger.debug("当前规则:{}", alarm_conditions_split_item);
            }
        }
        try {
            Object result = GroovyUtils.execute(alarmRule, groovyExpression, variables);
            // Only a real Boolean true counts; any other return type or value is false.
            if (result != null && (result instanceof Boolean) && (Boolean) result == true) {
                return true;
            } else {
                return false;
            }
        } catch (ScriptException e) {
            logger.error("脚本计算引擎报错，脚本：{}，参数：{}", groovyExpression, variables, e);
            // A script error gives null, which callers treat as true for the precondition and
            // false for the rule and release.
            return null;
        }
    }

    /**
     * Exposes the keys of the GroovyUtils script cache as a method service.
     */
    @SDK.MethodService
    public Set<String> getexps(RecordSet rs) {
        return GroovyUtils.scripts.keySet();
    }

    /**
     * Fails when placeholders outnumber GroovyUtils.varKeys, because each bound value needs its
     * own key.
     */
    private String getTsBoolean(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customId, String replace, String type, String alarm_conditions, Map<String, Object> variables, int varIndex) {
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException("参数个数最多不能超过%s个", GroovyUtils.varKeys.size());
        }
        Object value = null;
        //如果上报数据中存在属性信息则优先从上报数据中取对应标签值
        if ((realDataMap.containsKey(customId)) && (realDataMap.get(customId) != null)) {
            Map<String, Object> propertyItemMap = realDataMap.get(customId);
            // The report's entry is read with the attribute name from GroovyTagNameEnums, so
            // reported data must use those keys.
            value = propertyItemMap.get(type);
        } else if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
            //从数据库缓存数据中查询
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                // The loop has no break, so if several stored rows match, the last one wins.
                if (customId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    value = alarmTagValueRsItem.get(type);
                }
            }
        }

        if (value == null) {
            // The return value replaces the whole expression, so one missing value makes the
            // entire script "false" and later placeholders have nothing left to replace.
            return "false";
        }
        // A text value also replaces the whole expression, compared with the first quoted literal.
        // $this.p1.value$ == "on" with value "on" becomes "true". With neither == nor != present,
        // the value is bound like a number.
        if (value instanceof String) {
            List<String> stringList = getStr(alarm_conditions);
            if (stringList.size() == 0) {
                return "false";
            }
            if (alarm_conditions.contains("==")) {
                return String.valueOf(value.equals(stringList.get(0)));
            } else if (alarm_conditions.contains("!=")) {
                return String.valueOf(!value.equals(stringList.get(0)));
            }
        }
        // Otherwise the value is bound under the next key and the placeholder is replaced by the
        // key's name. $this.p1.value$ > 5 with slot 0 becomes "<key0> > 5" and variables gets key0
        // mapped to the value.
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return alarm_conditions.replace(replace, varKey);
    }

    /**
     * Returns the contents of every quoted literal in order, without the quotes; escaped quotes
     * are not treated specially.
     */
    public List<String> getStr(String str) {
        List<String> result = new LinkedList<>();
        Matcher m = p.matcher(str);

        while (m.find()) {
            result.add(m.group().replace("\"", ""));
        }

        return result;
    }

    /**
     * Raising with delay_alarm > 0 on the report path submits a task to the delay scheduler, with
     * the delay converted from seconds to milliseconds and the current realDataMap. On the delayed
     * path (needDelay false) it raises directly. Without a delay it raises at once, and a false
     * result sends a clear.
     */
    private void handle(RecordSet alarmRule, String entityId, Date date, Boolean alarmFlag, Boolean needDelay, Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        if (alarmFlag) {
            //延迟报警时长
            Integer delay_alarm = alarmRule.getInt("delay_alarm");
            if (!Objects.isNull(delay_alarm) && delay_alarm > 0) {
                //通过属性列表中查找最大的基准ts作为延迟报警及报警解除报警的基准时间
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                //只有上报处理时才需要进行延迟上报，延迟重处理不再延迟
                if (!needDelay) {
                    String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                    alarm(alarmRule, entityId, new Date(basicTime), attribute_value);
                    return;
                }
                RecordSet scheduler = alarmRule.getMeta().get("iiot_alarm_delay_scheduler");
                scheduler.call("submitDelayTask", new Date(basicTime), delay_alarm * 1000, entityId, alarmRule, realDataMap);
            } else {
                //不存在延迟则立即报警
                String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                //通过属性列表中查找最大的基准ts作为延迟报警及报警解除报警的基准时间
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                alarm(alarmRule, entityId, new Date(basicTime), attribute_value);
            }
        } else {
            String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
            //通过属性列表中查找最大的基准ts作为延迟报警及报警解除报警的基准时间
            Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
            Map<String, Object> map = new HashMap<>();
            map.put("attribute_value", attribute_value);
            map.put("alarm_id", alarmRule.getId());
            map.put("eId", entityId);
            map.put("date", new Date(basicTime));
            RecordSet alarmQueue = alarmRule.getMeta().get("alarm_queue");
            alarmQueue.call("putToAlarmQueueFalse", map);
        }
    }

    /**
     * 拼接报警规则配置的属性名及其当前值
     *
     * @param alarmRule
     * @param realDataMap
     * @param alarmPropertyIdTagValueRs
     * @return
     */
    private String getAttributeValue(RecordSet alarmRule, Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        // Builds "name=value" pairs for the comma-separated ids in attribute_value, joined with
        // commas. For "p1,p2" with p1 named Temp at 21.5 and no value for p2, the result is
        // "Temp=21.5,<p2 name>=NaN". A blank setting gives null.
        List<String> attList = new ArrayList<>();
        String str = alarmRule.getStr("attribute_value");
        String model_id = alarmRule.getStr("model_id");
        // Entity-level rules have no model_id, so the model of the rule's own entity_id is used.
        if (StringUtils.isBlank(model_id)) {
            String entityId = alarmRule.getStr("entity_id");
            model_id = (String) alarmRule.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        }
        if (StringUtils.isNotBlank(str)) {
            String[] attribute_values = StringUtils.split(str, ",");
            String attInfo = "";
            for (String custom_property_id : attribute_values) {
                PropertyMeta propertyMeta = getPropertyMeta(alarmRule, model_id, alarmRule.getStr("entity_id"), custom_property_id);
                // Ids with no matching property definition are left out of the text.
                if (propertyMeta != null) {
                    Object value = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, custom_property_id);
                    if (value == null) {
                        value = "NaN";
                    }
                    attInfo = String.format("%s=%s", propertyMeta.getName(), value);
                    attList.add(attInfo);
                }
            }
            String attribute_value = String.join(",", attList);
            return attribute_value;
        }
        return null;
    }

    /**
     * 推送报警
     *
     * @param alarmRule
     * @param entityId
     * @param attribute_value
     */
    private void alarm(RecordSet alarmRule, String entityId, Date date, String attribute_value) {
        // The raise request carries the rule's descriptive fields, the base date and the source
        // tag "datareport" for the alarm_queue model.
        Map<String, Object> map = new HashMap<>();
        map.put("alarm_id", alarmRule.getId());
        map.put("eId", entityId);
        map.put("attribute_value", attribute_value);
        map.put("alarm_reason", alarmRule.getStr("alarm_reason"));
        map.put("solution", alarmRule.getStr("solution"));
        map.put("label", alarmRule.getStr("label"));
        map.put("name", alarmRule.getStr("name"));
        map.put("alarm_type", alarmRule.getStr("alarm_type"));
        map.put("is_alarm_release_confirm", alarmRule.getStr("is_alarm_release_confirm"));
        map.put("date", date);
        map.put("type", "datareport");
        RecordSet alarmQueue = alarmRule.getMeta().get("alarm_queue");
        alarmQueue.call("putToAlarmQueueTrue", map);
    }

    /**
     * 判断当前上报属性是否影响当前报警规则
     *
     * @param alarmRule
     * @param realDataMap
     * @return
     */
    private Boolean ruleNeedExec(RecordSet alarmRule, Map<String, Map<String, Object>> realDataMap) {
        // A rule without linked properties runs on every report; otherwise at least one linked
        // property must be in this report.
        List<String> ruleLinkPropertyIds = (List<String>) alarmRule.get("link_custom_property_ids");
        if (ruleLinkPropertyIds == null || ruleLinkPropertyIds.size() == 0) {
            return true;
        }
        for (String propertyId : ruleLinkPropertyIds) {
            if (realDataMap.containsKey(propertyId)) {
                return true;
            }
        }
        return false;
    }

    //变化率报警
    private Boolean getRateAlarm(AlarmCustom alarmCustom, RecordSet alarmTagRs) {
        // No rate row means no trigger.
        if (alarmTagRs != null && alarmTagRs.any()) {
            Double value = Double.parseDouble(alarmTagRs.getObject("value").toString());

            if (Objects.isNull(value)) {
                return false;
            }
            List<String> value_list = (List<String>) alarmTagRs.getObject("value_list");

            //如果不为null，则为无变化检测报警
            if (!Objects.isNull(alarmCustom.no_change_timeout)) {
                // Milliseconds are cut to whole seconds by long division before conversion.
                // Example: first_dateTime t, dateTime t+90 s, list ["5","5","5"], timeout 60
                // collapses to ["5"] and returns true because 90 > 60.
                Double timeDuration = Double.parseDouble(String.valueOf((alarmTagRs.getDate("dateTime").getTime() - alarmTagRs.getDate("first_dateTime").getTime()) / 1000));
                value_list.add(alarmTagRs.getObject("value").toString());
                alarmTagRs.update(new HashMap<String, Object>() {
                    {
                        put("value_list", value_list);
                    }
                });
                List<String> collect = value_list.stream().distinct().collect(Collectors.toList());
                if (collect.size() == 1) {
                    alarmTagRs.update(new HashMap<String, Object>() {
                        {
                            put("value_list", collect);
                        }
                    });
                    if (timeDuration > alarmCustom.no_change_timeout) {
                        return true;
                    }
                } else {
                    List<String> newValueList = new ArrayList<>();
                    newValueList.add(alarmTagRs.getObject("value").toString());
                    //清除掉重复的，以及更新第一次的值
                    alarmTagRs.update(new HashMap<String, Object>() {
                        {
                            put("value_list", newValueList);
                            put("first_dateTime", alarmTagRs.getDate("dateTime"));
                        }
                    });
                }
            }

            // If no-change detection did not fire, the change-rate test still runs on the same
            // row.
            Double old_value = Double.parseDouble(alarmTagRs.getObject("old_value").toString());

            if ("Percent".equals(alarmCustom.value_type)) {
                // A bidirectional rate is tested in both directions. Increase only counts when the
                // value rose and Deincrease only when it fell; any other direction gives false.
                if (!alarmCustom.unidirectional) {
                    return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                } else {
                    //单向
                    if ("Increase".equals(alarmCustom.direction_type)) {
                        //单向上升率
                        if (value > old_value) {
                            return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                        } else {
                            return false;
                        }
                    } else if ("Deincrease".equals(alarmCustom.direction_type)) {
                        //单向下降率
                        if (value < old_value) {
                            return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                        } else {
                            return false;
                        }
                    }
                }
            } else if ("AbsoluteValue".equals(alarmCustom.value_type)) {
                //绝对值
                Double changeValue = value - old_value;
                //高于
                if ("0".equals(alarmCustom.hl_change_rate)) {
                    // The threshold is truncated by intValue, so 2.7 acts as 2. Any hl_change_rate
                    // other than "0" tests below.
                    return changeValue > alarmCustom.value.intValue();
                } else {
                    return changeValue < alarmCustom.value.intValue();
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 根据propertyId获取当前属性的实时值
     *
     * @param realDataMap               实时上报数据
     * @param alarmPropertyIdTagValueRs
     * @param customPropertyId
     * @return
     */
    private Object getValueByPropertyId(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customPropertyId) {
        // Blank ids give null; the reported value wins, then the first matching stored row;
        // otherwise null.
        if (StringUtils.isBlank(customPropertyId)) {
            return null;
        }
        if (realDataMap.containsKey(customPropertyId) && (realDataMap.get(customPropertyId) != null)) {
            return realDataMap.get(customPropertyId).get("value");
        }
        if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
            for (Object item : alarmPropertyIdTagValueRs) {
                RecordSet alarmTagValueRsItem = (RecordSet) item;
                if (customPropertyId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    return alarmTagValueRsItem.getObject("value");
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Any non-zero ts is returned as is. Only a zero ts, as from an all-blank report, falls back
     * to the largest stored basic_ts, and to ts itself if that is zero too.
     */
    private Long getBasicTime(RecordSet alarmPropertyIdTagValueRs, Long ts) {
        if (ts != null && ts != 0) {
            return ts;
        }
        if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
            Long maxBasicTime = 0L;
            for (Object item : alarmPropertyIdTagValueRs) {
                RecordSet alarmTagValueRsItem = (RecordSet) item;
                if (maxBasicTime < alarmTagValueRsItem.getLong("basic_ts")) {
                    maxBasicTime = alarmTagValueRsItem.getLong("basic_ts");
                }
            }
            if (maxBasicTime == 0) {
                return ts;
            }
            return maxBasicTime;
        }
        return 0L;
    }

    /**
     * 获取报警规则对应模型或实体对应的变量
     *
     * @param alarmRule
     * @param modelId
     * @param entityId
     * @param custom_property_id
     * @return
     */
    private PropertyMeta getPropertyMeta(RecordSet alarmRule, String modelId, String entityId, String custom_property_id) {
        // Looks for the property first in the model found through the rule's entity id and then in
        // the given model, matching the custom_property_id attribute and taking the first match.
        if (StringUtils.isNotBlank(entityId)) {
            ModelMeta modelMeta = ModelUtil.getModelById(alarmRule, entityId);
            if (modelMeta != null) {
                Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
                if (CollectionUtils.isNotEmpty(propertyMetas)) {
                    PropertyMeta propertyMeta = propertyMetas.stream().filter(p -> custom_property_id.equals(p.getAttr("custom_property_id"))).findFirst().orElse(null);
                    if (propertyMeta != null) {
                        return propertyMeta;
                    }
                }
            }
        }
        ModelMeta modelMeta = ModelUtil.getModelById(alarmRule, modelId);
        if (modelMeta == null) {
            return null;
        }
        Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
        if (CollectionUtils.isEmpty(propertyMetas)) {
            return null;
        }
        PropertyMeta propertyMeta = propertyMetas.stream().filter(p -> custom_property_id.equals(p.getAttr("custom_property_id"))).findFirst().orElse(null);
        if (propertyMeta == null) {
            return null;
        }
        return propertyMeta;
    }
}
