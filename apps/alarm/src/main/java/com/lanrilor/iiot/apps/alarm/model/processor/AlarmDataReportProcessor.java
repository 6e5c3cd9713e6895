/*
 * Evaluates alarm rules against each batch of reported device data and sends the outcome to the
 * alarm queue model. process walks each entity in the message and gathers the enabled rules bound
 * to its model list or to the entity itself. It drops readings with blank values, refreshes the
 * rate-of-change snapshot rows, then passes every rule to dealWithRule with the same filtered
 * readings. dealWithRule combines a precondition, a main condition and an optional release
 * condition. Each is evaluated either from a pre-parsed list of comparison items (getEasyBoolean,
 * getResult) or as a script whose $...$ references are bound to current values (judge,
 * getTsBoolean). handle then queues a raise or a release, or submits a delayed rule to the delay
 * scheduler; values come from the current report first and otherwise from the entity's stored tag
 * rows.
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
 * @ClassName: AlarmDataReportProcessor
 * @Description: 数据上报处理：数据上报-》查询报警规则
 **/
@SDK.Model(name = "iiot_alarm_datareport_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class AlarmDataReportProcessor extends Model {

    /**
     * Model names resolved through getMeta().get(...). IIOT_ALARM_RULES_CACHE is queried for
     * rules. IIOT_ALARM_RATE_TAGVALUE holds the rate-of-change snapshot rows, which this class
     * creates only when no row exists for an entity and property.
     */
    public static final String IIOT_ALARM_HISTORY = "iiot_alarm_history";
    public static final String IIOT_ALARM_RULES_CACHE = "iiot_alarm_rules_cache";
    public static final String IIOT_THING_ENTITY = "iiot_thing_entity";
    public static final String IIOT_ALARM_RATE_TAGVALUE = "iiot_alarm_rate_tagvalue";
    /**
     * The only two operator tokens recognised in a parsed rule list; getEasyBoolean casts every
     * other item to AlarmCustom.
     */
    private static final String AND = "&";
    private static final String OR = "|";
    private static final Logger logger = LoggerFactory.getLogger(AlarmDataReportProcessor.class);
    /**
     * Non-greedy, so each pair of double quotes matches on its own: in a == "x" || b == "y" it
     * finds "x" and "y" rather than one span.
     */
    private final static Pattern quotedPattern = Pattern.compile("\"(.*?)\"");


    /**
     * 判断是否是左右逻辑符号
     *
     * @param c
     * @return
     */
    private static boolean isLogicalOperatorChar(Object c) {
        // Takes Object because parsed rule lists mix operator strings with AlarmCustom items; a
        // non-string fails both equals checks.
        return AND.equals(c) || OR.equals(c);

    }

    /**
     * 解析逻辑运算符，比较两个逻辑值，得到新的逻辑值
     *
     * @param logicalOperator
     * @param resultStack
     */
    public static void parseLogicalOperator(Object logicalOperator, Stack<Boolean> resultStack) {
        // Pops two results and pushes their combination; a null result counts as false through
        // Boolean.TRUE.equals. The stack must hold at least two entries, or Stack.pop throws
        // EmptyStackException. For an operator other than & or |, both entries are consumed and
        // nothing is pushed.
        String op = (String) logicalOperator;
        Boolean leftResult = Boolean.TRUE.equals(resultStack.pop());
        Boolean rightResult = Boolean.TRUE.equals(resultStack.pop());
        if (AND.equals(op)) {
            resultStack.push(leftResult && rightResult);
        } else if (OR.equals(op)) {
            resultStack.push(leftResult || rightResult);
        }
    }

    /**
     * Each msg entry maps an entity id to a map from custom property id to a reading map with ts,
     * qs and value; a null or empty msg only logs.
     */
    public void process(RecordSet rs, Map<String, Object> msg) {
        if (msg != null && msg.size() != 0) {
            // One timestamp for the whole call, written as dateTime on every rate snapshot touched
            // here, so getCalRate measures time between processing calls, not between device
            // timestamps.
            Date date = new Date();
            RecordSet iiot_thing_entity = rs.getMeta().get(IIOT_THING_ENTITY);
            RecordSet iiot_alarm_rules_cache = rs.getMeta().get(IIOT_ALARM_RULES_CACHE);
            RecordSet iiot_alarm_rate_tagvalue = rs.getMeta().get(IIOT_ALARM_RATE_TAGVALUE);
            for (Map.Entry<String, Object> entityData : msg.entrySet()) {
                String entityId = entityData.getKey();
                //先判断实体在不在禁用设备数组内
                if (EntityAlarmCache.isDisableAlarm(entityId)) {
                    continue;
                }
                Map<String, Map<String, Object>> initRealDataMap = (Map<String, Map<String, Object>>) entityData.getValue();
                // Without a model id there is no model list to match rules against, so the entity
                // is skipped.
                String modelId = (String) iiot_thing_entity.call("getModelId", entityId);
                if (StringUtils.isBlank(modelId)) {
                    continue;
                }
                //得到包括自身和所有父级的模型id集合
                List<String> parentIds = ModelUtil.getParentIdsNewMeta(rs, modelId);
                parentIds.add(modelId);
                List<RecordSet> alarmRules = new ArrayList<>();
                // The two queries cannot return the same rule, because this one requires entity_id
                // to be empty and the next requires it to equal this entity.
                RecordSet modelAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.in("model_id", parentIds), Filter.equal("is_enable", "1"), Filter.equal("entity_id", "")), null, null, "");
                if (modelAlarmRules != null && modelAlarmRules.any()) {
                    for (RecordSet ruleItem : modelAlarmRules) {
                        alarmRules.add(ruleItem);
                    }
                }
                RecordSet entityAlarmRules = iiot_alarm_rules_cache.find(Filter.AND(Filter.equal("is_enable", "1"), Filter.equal("entity_id", entityId)), null, null, "");
                if (entityAlarmRules != null && entityAlarmRules.any()) {
                    for (RecordSet ruleItem : entityAlarmRules) {
                        alarmRules.add(ruleItem);
                    }
                }
                // With no applicable rule, the entity's rate snapshots are not refreshed.
                if (alarmRules.size() == 0) {
                    continue;
                }
                //如果有变化率告警生效，更新Property1值到iiot_alarm_rate_tagvalue
                //找到所有变化率告警生效需要的属性
                List<String> changeRatePropertyIds = new ArrayList<>();
                // Union of the properties that any rule's rate-of-change items need; duplicates
                // are harmless because only contains is used below.
                for (RecordSet ruleItem : alarmRules) {
                    List<String> propertyIds = (List<String>) ruleItem.get("change_rate_alarm_property");
                    if (propertyIds != null && propertyIds.size() > 0) {
                        changeRatePropertyIds.addAll(propertyIds);
                    }
                }
                //实体遍历 - 属性循环报警
                long basicTime = 0;
                Map<String, Map<String, Object>> realDataMap = new HashMap<>();
                // First pass copies only readings with a non-blank value, so a blank reading
                // behaves like an unreported property in every later lookup and falls back to
                // stored tag rows.
                for (Map.Entry<String, Map<String, Object>> propertyItem : initRealDataMap.entrySet()) {
                    String customPropertyId = propertyItem.getKey();
                    Map<String, Object> propertyValue = propertyItem.getValue();
                    //test2.历史报警——根据基准时间
                    long ts = (long) propertyValue.get("ts");
                    String quality = (String) propertyValue.get("qs");
                    Object value = propertyValue.get("value");
                    //去掉空值
                    if (value == null || StringUtils.isBlank(value.toString())) {
                        continue;
                    }
                    realDataMap.put(customPropertyId, propertyValue);
                }
                //使用过滤后的realData
                for (Map.Entry<String, Map<String, Object>> propertyItem : realDataMap.entrySet()) {
                    String customPropertyId = propertyItem.getKey();
                    Map<String, Object> propertyValue = propertyItem.getValue();
                    //test2.历史报警——根据基准时间
                    long ts = (long) propertyValue.get("ts");
                    String quality = (String) propertyValue.get("qs");
                    Object value = propertyValue.get("value");
                    //除了系统属性取第一个上报的basic_ts
                    if (!"sie_online".equals(customPropertyId) || basicTime == 0) {
                        basicTime = ts;
                    }

                    // Snapshots must be refreshed before the rules run, because getRateAlarm reads
                    // value, old_value, dateTime and old_dateTime from this table.
                    if (changeRatePropertyIds.size() > 0 && changeRatePropertyIds.contains(customPropertyId)) {
                        RecordSet alarm_rate_tagvalue = iiot_alarm_rate_tagvalue.find(Filter.AND(Filter.equal("custom_property_id", customPropertyId), Filter.equal("entity_id", entityId)), 1, 0, null);
                        if (alarm_rate_tagvalue != null && alarm_rate_tagvalue.any()) {
                            // Moves the stored reading into old_value and old_dateTime and stores
                            // the new one, so after the update the row holds this call's value and
                            // the previous stored one.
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
                            // On first sight the old and current values and times are equal, so a
                            // percent rate has a zero time gap and getCalRate returns false, and
                            // an absolute change is 0. first_dateTime and the empty value_list
                            // start the no-change tracking in getRateAlarm.
                            Map<String, Object> rateValue = new HashMap<String, Object>() {{
                                put("entity_id", entityId);
                                put("quality", quality);
                                put("ts", ts);
                                put("value", value);
                                put("old_value", value);
                                put("custom_property_id", customPropertyId);
                                put("dateTime", date);
                                put("old_dateTime", date);
                                put("first_dateTime", date);
                                put("value_list", new ArrayList<String>());
                            }};
                            iiot_alarm_rate_tagvalue.create(rateValue);
                        }
                    }
                }
                // Every rule gets the same realDataMap and base time; needDelay true lets handle
                // schedule delayed rules instead of alarming at once. The return value is ignored
                // here.
                for (RecordSet alarmRule : alarmRules) {
                    dealWithRule(alarmRule, new Date(basicTime), entityId, true, realDataMap);
                }
            }
        } else {
            logger.debug("报警服务-->接收到的上报数据为空，处理结束");
        }
    }

    /**
     * synopsis:判断单条报警规则并处理报警结果
     *
     * @param rs          报警规则
     * @param basicTs     基准时间
     * @param entityId    实体id
     * @param needDelay   是否需要延时操作
     * @param realDataMap 实体数据
     * @return
     */
    private Boolean dealWithRule(RecordSet rs, Date basicTs, String entityId, Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        //规则未启用则结束报警事件
        if (!"1".equals(rs.getStr("is_enable"))) {
            // A rule not marked enabled yields null and handle is not called, so neither an alarm
            // nor a release is queued.
            return null;
        }
        // Returns null when the rule does not apply to this report, false when it has no condition
        // text, and otherwise the final decision after handle has acted on it. ruleNeedExec skips
        // rules whose linked properties are all absent from this report.
        Boolean needExec = ruleNeedExec(rs, realDataMap);
        if (!needExec) {
            return null;
        }
        // The model comes from the entity, not from the rule; judge resolves script references
        // against this model id.
        String modelId = (String) rs.getMeta().get(IIOT_THING_ENTITY).call("getModelId", entityId);

        // Gathers the properties the rule reads (linked properties plus attribute_value_list),
        // removes blanks and duplicates, and loads from iiot_thing_entity_tagvalue only those
        // missing from this report. The result stays null when everything needed was reported, and
        // every value lookup then sees only realDataMap.
        List<String> allAlarmLinkPropertyIds = new ArrayList<>();
        List<String> ruleLinkPropertyIds = (List<String>) rs.get("link_custom_property_ids");
        if (ruleLinkPropertyIds != null) {
            allAlarmLinkPropertyIds.addAll(ruleLinkPropertyIds);
        }
        List<String> attributeValueList = (List<String>) rs.get("attribute_value_list");
        if (attributeValueList != null) {
            allAlarmLinkPropertyIds.addAll(attributeValueList);
        }
        RecordSet alarmPropertyIdTagValueRs = null;
        if (allAlarmLinkPropertyIds.size() > 0) {
            allAlarmLinkPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> StringUtils.isNotBlank(propertyId)).distinct().collect(Collectors.toList());
            List<String> notExistPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> !realDataMap.containsKey(propertyId)).collect(Collectors.toList());
            if (notExistPropertyIds.size() > 0) {
                RecordSet tagValueRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
                alarmPropertyIdTagValueRs = tagValueRs.find(Filter.AND(Filter.in("custom_property_id", notExistPropertyIds), Filter.equal("entity_id", entityId)), notExistPropertyIds.size(), 0, "");
            }
        }
        String alarm_conditions = rs.getStr("alarm_conditions");
        String alarm_custom_rules = rs.getStr("alarm_custom_rules");
        String alarm_easy_rules = rs.getStr("alarm_easy_rules");
        List alarmConditionParse = (List) rs.get("alarm_condition_parse");
        List alarmEasyRulesParse = (List) rs.get("alarm_easy_rules_parse");

        // With none of the three condition texts set, the rule evaluates to false and handle is
        // skipped, so no release is queued either.
        if (StringUtils.isBlank(alarm_conditions) && StringUtils.isBlank(alarm_custom_rules) && StringUtils.isBlank(alarm_easy_rules)) {
            return false;
        }
        /******************前置**********************/
        //存在复杂规则，先判断前置规则再判断复杂规则
        Boolean judgeConditionResult = null;
        //前置
        if (StringUtils.isNotEmpty(alarm_conditions)) {
            // A precondition starting with "[" is evaluated from the pre-parsed
            // alarm_condition_parse list, and the text itself is not read; any other text is run
            // as a script.
            if (alarm_conditions.startsWith("[")) {
                judgeConditionResult = getEasyBoolean(rs, basicTs, entityId, alarmConditionParse, alarmPropertyIdTagValueRs, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置简单规则判断为:{}, ", entityId, rs.getId(), judgeConditionResult);
            } else {
                judgeConditionResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_conditions, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置复杂规则判断为:{}, ", entityId, rs.getId(), judgeConditionResult);
            }
        }
        // A missing precondition, an easy list that does not reduce to one result, or a script
        // error (judge returns null) all count as passed.
        if (judgeConditionResult == null) {
            judgeConditionResult = true;
            logger.debug("实体id:{}, 报警规则id:{}, 前置判断结果为:{}, ", entityId, rs.getId(), judgeConditionResult);
        }
        /******************主体****************/
        Boolean judgeAlarmRuleResult = null;
        // complex_rules is compared as text; any value other than "true" or "false" leaves the
        // main result null, which becomes false below, so such a rule never alarms.
        if ("true".equals(rs.getStr("complex_rules"))) {
            //复杂报警规则自定义
            judgeAlarmRuleResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_custom_rules, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{}, 复杂报警规则自定义判断为:{}, ", entityId, rs.getId(), judgeAlarmRuleResult);
        } else if ("false".equals(rs.getStr("complex_rules"))) {
            //复杂报警规则简单规则
            judgeAlarmRuleResult = getEasyBoolean(rs, basicTs, entityId, alarmEasyRulesParse, alarmPropertyIdTagValueRs, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},简单警规则自定义判断为:{}", entityId, rs.getId(), judgeAlarmRuleResult);
        }
        if (judgeAlarmRuleResult == null) {
            judgeAlarmRuleResult = false;
        }
        //最终结果
        boolean alarmResult;
        /******************后置****************/
        // 判断是否有报警解除规则
        String alarm_release_value = rs.getStr("alarm_release_value");
        // Release is checked unless alarm_release is exactly "false", and only with a non-blank
        // expression. A satisfied release forces false even when precondition and main are true;
        // with a release that is false or fails, the result is precondition AND main.
        if (!"false".equals(rs.getStr("alarm_release")) && !StringUtils.isBlank(alarm_release_value)) {
            Boolean releaseAlarmResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_release_value, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},报警解除规则判断为:{}", entityId, rs.getId(), releaseAlarmResult);
            // A failed release script (null) counts as not satisfied.
            if (releaseAlarmResult == null) {
                releaseAlarmResult = false;
            }
            if (releaseAlarmResult) {
                //解除规则满足
                alarmResult = false;
            } else {
                //解除规则不满足
                if (judgeConditionResult && judgeAlarmRuleResult) {
                    alarmResult = true;
                } else {
                    //解除规则不满足且前置或主体判断为 false
                    alarmResult = false;
                }
            }
        } else {
            //直接处理前置和主体判断
            alarmResult = judgeConditionResult && judgeAlarmRuleResult;
        }
        // handle runs for both outcomes: true raises or schedules the alarm, false queues a
        // release.
        handle(rs, entityId, basicTs, alarmResult, needDelay, realDataMap, alarmPropertyIdTagValueRs);

        return alarmResult;
    }

    /**
     * Re-evaluates alarmRule after overlaying realDataMap with stored tag values; rs is used only
     * to reach iiot_thing_entity_tagvalue. For each entry carrying basic_ts whose stored basic_ts
     * is non-zero and not older, the stored fields overwrite the entry in place, and basicTs moves
     * forward to the newest such value. Example: entry basic_ts 1000, stored 1500, basicTs 1200:
     * the entry takes the stored fields and basicTs becomes 1500.
     */
    public Boolean dealWithDelayRule(RecordSet rs, Date basicTs, String entityId, RecordSet alarmRule, Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        List<String> customPropertyIds = new ArrayList<>(realDataMap.keySet());
        RecordSet tagValueRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
        List<Map<String, Object>> tagValueList = tagValueRs.search(
                Filter.AND(Filter.in("custom_property_id", customPropertyIds), Filter.equal("entity_id", entityId)), Arrays.asList("old_basic_ts", "qs", "basic_ts", "cloud_ts", "old_value", "value", "ts", "custom_property_id")
                , customPropertyIds.size(), 0, "");
        if (tagValueList != null && tagValueList.size() > 0) {
            for (String customPropertyId : realDataMap.keySet()) {
                Map<String, Object> propertyData = realDataMap.get(customPropertyId);
                Map<String, Object> tagItem = tagValueList.stream().filter(bean -> customPropertyId.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                if (tagItem == null || !propertyData.containsKey("basic_ts")) {
                    continue;
                }
                Long basicTsByTag = (Long) tagItem.get("basic_ts");
                Long basicTsByRealData = (Long) propertyData.get("basic_ts");
                if (basicTsByTag == null || basicTsByTag == 0 || basicTsByTag < basicTsByRealData) {
                    continue;
                }
                if (basicTs.getTime() < basicTsByTag) {
                    basicTs = new Date(basicTsByTag);
                }
                // The merge mutates the caller's map entries; id and custom_property_id are
                // dropped afterwards so only the searched reading fields are added.
                propertyData.putAll(tagItem);
                propertyData.remove("id");
                propertyData.remove("custom_property_id");
            }
        }
        return dealWithRule(alarmRule, basicTs, entityId, needDelay, realDataMap);
    }

    /***
     * synopsis:获取布尔值,使用逆波兰算法
     * @param alarmRule 报警规则
     * @param entityId 实体id
     * @param alarmRuleParseData 报警逆波兰算法
     * @return
     **/
    private Boolean getEasyBoolean(RecordSet alarmRule, Date basicTs, String entityId, List alarmRuleParseData, RecordSet alarmPropertyIdTagValueRs, Map<String, Map<String, Object>> realDataMap) {
        // Items are pushed in list order and popped from the end, so the list must read
        // operator-first. Example: ["&", c1, c2]: c2 and then c1 are evaluated and pushed, and &
        // then combines both results. A list whose last item is an operator pops an empty result
        // stack. Non-operator items must be AlarmCustom. Returns null unless exactly one result is
        // left.
        long time1 = System.nanoTime();
        Stack<Object> stack = new Stack<>();
        Stack<Boolean> resultStack = new Stack<>();
        List<Object> rpn = alarmRuleParseData;
        for (Object f : rpn) {
            stack.push(f);
        }
        while (stack.size() > 0) {
            Object pop = stack.pop();
            if (isLogicalOperatorChar(pop)) {
                parseLogicalOperator(pop, resultStack);
                continue;
            }
            AlarmCustom alarmCustom = (AlarmCustom) pop;
            // A null from getResult stays on the stack; as an operand it counts as false, but as
            // the only item it is returned as null.
            Boolean result = getResult(alarmRule, basicTs, entityId, alarmCustom, alarmPropertyIdTagValueRs, realDataMap);
            resultStack.push(result);
        }
        //最终结果
        if (resultStack.size() == 1) {
            Boolean result = resultStack.pop();
            long time2 = System.nanoTime();
            logger.debug("报警服务，getEasyBoolean耗时：{}微秒", (time2 - time1) / 1000);
            return result;
        }
        return null;
    }

    /**
     * Evaluates one AlarmCustom item. A linkage item of type "1" delegates to the referenced rule
     * through dealWithRule with needDelay false, so that rule's handle also runs and a delayed
     * linked rule alarms at once instead of being scheduled. Its null or boolean result is
     * returned as is. If the linked rule is not found, the item falls through to the property
     * comparison.
     */
    private Boolean getResult(RecordSet alarmRule, Date date, String entityId, AlarmCustom alarmCustom, RecordSet alarmPropertyIdTagValueRs, Map<String, Map<String, Object>> realDataMap) {
        String propertyType = alarmCustom.property_type;
        if ("1".equals(alarmCustom.alarm_linkage_type) && StringUtils.isNotBlank(alarmCustom.alarm_id)) {
            RecordSet iiot_alarm_rules = alarmRule.getMeta().get(IIOT_ALARM_RULES_CACHE).browse(alarmCustom.alarm_id);
            if (iiot_alarm_rules != null && iiot_alarm_rules.any()) {
                return dealWithRule(iiot_alarm_rules, date, entityId, false, realDataMap);
            }
        }
        // A property with no value in the report or in the stored tag rows makes the item false
        // before any type check.
        Object currPropertyValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.property_id);
        if (currPropertyValue == null) {
            return false;
        }

        //数字类型
        if ("0".equals(propertyType)) {
            //1：属性值对比  0：左右判断
            if ("1".equals(alarmCustom.property_value_type)) {
                Double value;
                if (StringUtils.isBlank(currPropertyValue.toString())) {
                    value = 0d;
                } else {
                    value = Double.parseDouble(currPropertyValue.toString());
                }
                Integer dead_zone = alarmCustom.dead_zone;
                if (dead_zone == null) {
                    dead_zone = 0;
                }
                Boolean leftResult = true;
                Boolean rightResult = true;

                //判断lvalue的值是否存在
                if (StringUtils.isNotEmpty(alarmCustom.lvalue)) {
                    //属性 —— 属性归属模型属性
                    Object leftValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.lvalue);
                    if (leftValue != null) {
                        // The current value is the left operand: left_symbol ">" with a bound of
                        // 50 tests value > 50 - dead_zone.
                        leftResult = getBoo(alarmCustom.left_symbol, value, Double.valueOf(leftValue.toString()), dead_zone);
                    }
                }

                if (StringUtils.isNotEmpty(alarmCustom.rvalue)) {
                    //属性——属性
                    Object rightValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.rvalue);
                    if (rightValue != null) {
                        rightResult = getBoo(alarmCustom.right_symbol, value, Double.valueOf(rightValue.toString()), dead_zone);
                    }
                }
                return leftResult && rightResult;
            } else {
                Boolean rate_of_change_alarm = alarmCustom.rate_of_change_alarm;
                // Rate-of-change items use the snapshot row refreshed in process, not
                // currPropertyValue; a missing row gives false.
                if (rate_of_change_alarm != null && rate_of_change_alarm) {
                    //当变化率告警生效，处理变化率计算规则
                    RecordSet alarmRateTagValue = alarmRule.getMeta().get(IIOT_ALARM_RATE_TAGVALUE).find(Filter.AND(Filter.equal("custom_property_id", alarmCustom.property_id), Filter.equal("entity_id", entityId)), 1, 0, null);
                    return getRateAlarm(alarmCustom, alarmRateTagValue);
                } else {
                    // Constant bounds: with neither set the item yields null. With both set it is
                    // a range check, e.g. left_symbol ">" 10 and right_symbol "<" 20 with value 15
                    // gives true.
                    if (StringUtils.isEmpty(alarmCustom.lvalue) && StringUtils.isEmpty(alarmCustom.rvalue)) {
                        return null;
                    }
                    Double value = 0d;
                    // Non-Double values go through toString, so numeric strings and other Number
                    // types both parse; non-numeric text throws NumberFormatException.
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
        }

        //字符串类型
        if ("1".equals(propertyType)) {
            String value = currPropertyValue.toString();
            String lvalue = null;
            String rvalue = null;

            // 1：属性值对比  0：左右判断
            if ("1".equals(alarmCustom.property_value_type)) {
                if (StringUtils.isNotEmpty(alarmCustom.lvalue)) {
                    Object lvalueObj = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.lvalue);
                    if (lvalueObj != null) {
                        lvalue = lvalueObj.toString();
                    }
                }

                if (StringUtils.isNotEmpty(alarmCustom.rvalue)) {
                    //属性——属性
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
        // Property types other than "0" and "1" give null.
        return null;
    }

    /***
     * synopsis:获取字符值结果
     * @param operator 运算符
     * @param value 属性值
     * @param valueByDef 配置对象的值
     * @return
     **/
    private Boolean getCharResult(String operator, String value, String valueByDef) {
        // Case-sensitive exact comparison; any operator other than == and != gives false, not null
        // as in getBoo.
        if ("==".equals(operator)) {
            if (value.equals(valueByDef)) {
                return true;
            }
            return false;
        } else if ("!=".equals(operator)) {
            if (!value.equals(valueByDef)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /***
     * synopsis:获取计算比值
     * @param alarmCustom 报警自定义规则
     * @param recordSet 变化率值信息
     * @param value 当前值
     * @param old_value 上次的值
     * @return
     **/
    private boolean getCalRate(AlarmCustom alarmCustom, RecordSet recordSet, Double value, Double old_value) {
        // changeRate is the change as a percent of the max_value-min_value span, divided by the
        // gap in seconds and by the factor from TimeUnitEnum. Each timestamp is truncated to
        // seconds before subtracting. Example: value 60, old 50, gap 10, span 0..100, factor 1:
        // 10*100/(10*100*1) = 1.0. An unknown time_unit or a zero gap gives false.
        Integer valueByUnit = TimeUnitEnum.getValueByUnit(alarmCustom.time_unit);
        if (valueByUnit == null) {
            return false;
        }
        //计算变化率
        long timeGap = (recordSet.getDate("dateTime").getTime() / 1000) - (recordSet.getDate("old_dateTime").getTime() / 1000);
        if (timeGap == 0) {
            return false;
        }
        double changeRate = ((value - old_value) * 100) / (timeGap * (alarmCustom.max_value - alarmCustom.min_value) * valueByUnit);
        // hl_change_rate "0" alarms above the threshold and "1" below it; the comparison is
        // strict, so a rate equal to the threshold is false. String.valueOf then parse accepts any
        // value whose text is numeric.
        if ("0".equals(alarmCustom.hl_change_rate)) {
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


    /***
     * synopsis:判断逻辑
     * @param symbol 运算符
     * @param leftValue 左值
     * @param rightValue 右值
     * @param dead_zone 死区
     * @return
     **/
    private Boolean getBoo(String symbol, Double leftValue, Double rightValue, Integer dead_zone) {
        // dead_zone is taken as an absolute value. It widens the true range of >, <, >=, <= and ==
        // and narrows that of !=. With rightValue 100 and dead_zone 3, ">" holds above 97, "=="
        // anywhere in [97, 103], and "!=" only outside it. An unknown symbol returns null.
        if (dead_zone == null) {
            dead_zone = 0;
        }
        dead_zone = Math.abs(dead_zone);
        if (">".equals(symbol)) {
            if (leftValue > (rightValue - dead_zone)) {
                return true;
            }
            return false;
        }
        if ("<".equals(symbol)) {
            if (leftValue < (rightValue + dead_zone)) {
                return true;
            }
            return false;
        }
        if (">=".equals(symbol)) {
            if (leftValue >= (rightValue - dead_zone)) {
                return true;
            }
            return false;
        }
        if ("<=".equals(symbol)) {
            if (leftValue <= (rightValue + dead_zone)) {
                return true;
            }
            return false;
        }
        if ("==".equals(symbol)) {
            if (leftValue >= (rightValue - dead_zone) && leftValue <= (rightValue + dead_zone)) {
                return true;
            }
            return false;
        }
        if ("!=".equals(symbol)) {
            if (leftValue < (rightValue - dead_zone) || leftValue > (rightValue + dead_zone)) {
                return true;
            }
            return false;
        }
        return null;
    }


    /**
     * Substitutes each $...$ reference, then runs the text through GroovyUtils.execute with the
     * collected variables. A blank expression or a non-Boolean result gives false. A
     * ScriptException gives null after logging, which dealWithRule treats as passed for
     * preconditions and as false for main and release.
     */
    private Boolean judge(RecordSet alarmRule, String modelId, RecordSet alarmPropertyIdTagValueRs, String groovyExpression, Map<String, Map<String, Object>> realDataMap) {
        if (StringUtils.isBlank(groovyExpression)) {
            return false;
        }
        Map<String, Object> variables = new HashMap<>();
        // Splitting on "$" alternates literal text and reference bodies. distinct binds a repeated
        // reference once, and String.replace then replaces every occurrence: "$this.temp.value$ >
        // 5 && $this.temp.value$ < 9" yields one token, this.temp.value.
        List<String> alarm_conditions_split_items = Arrays.stream(groovyExpression.split("\\$")).distinct().collect(Collectors.toList());
        int varIndex = 0;
        for (String alarm_conditions_split_item : alarm_conditions_split_items) {
            if (alarm_conditions_split_item.startsWith("model") || alarm_conditions_split_item.startsWith("this")) {
                String replace = "$" + alarm_conditions_split_item + "$";
                // For a "this" reference the property id follows the first dot; "model" references
                // skip one more segment, so "model.m1.temp.value" gives temp. The segment after
                // the last dot selects the field. A reference needs a dot after the id, or
                // substring throws.
                int index = alarm_conditions_split_item.indexOf(".");
                if (alarm_conditions_split_item.startsWith("model")) {
                    index = alarm_conditions_split_item.indexOf(".", index + 1);
                }
                String ruleStartWithPid = alarm_conditions_split_item.substring(index + 1);
                String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
                // Maps the id from the text to a custom property id within the entity's model
                // before looking up values.
                customId = (String) alarmRule.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, customId);
                String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);
                // Only these field names are substituted; any other reference stays as raw $...$
                // text in the script. varIndex advances only on substitution, so variable keys
                // follow the order of first appearance.
                switch (valueType) {
                    case "ts":
                    case "prets":
                    case "qs":
                    case "value":
                    case "prevalue":
                        String tagAttrName = GroovyTagNameEnums.getTagAttrName(valueType);
                        groovyExpression = getTsBoolean(realDataMap, alarmPropertyIdTagValueRs, customId, replace, tagAttrName, groovyExpression, variables, varIndex);
                        varIndex++;
                        break;
                    default:
                        logger.debug("当前规则:{}", alarm_conditions_split_item);
                }
            }
        }
        try {
            Object result = GroovyUtils.execute(alarmRule, groovyExpression, variables);
            if (result == null || !(result instanceof Boolean)) {
                return false;
            }
            return (Boolean) result;
        } catch (ScriptException e) {
            logger.error("脚本计算引擎报错，脚本：{}，参数：{}", groovyExpression, variables, e);
            return null;
        }
    }

    @SDK.MethodService
    public Set<String> getexps(RecordSet rs) {
        return GroovyUtils.scripts.keySet();
    }

    /**
     * Returns the new expression text. The reading comes from the report entry under the attribute
     * name given by GroovyTagNameEnums, or else from the last matching stored tag row, since the
     * loop does not stop at the first.
     */
    private String getTsBoolean(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customId, String replace, String type, String alarm_conditions, Map<String, Object> variables, int varIndex) {
        // Checked before any lookup, so one more substituted reference than GroovyUtils.varKeys
        // holds throws AppException, even if its value would be missing.
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException("参数个数最多不能超过%s个", GroovyUtils.varKeys.size());
        }
        Object value = null;
        if (realDataMap.containsKey(customId) && realDataMap.get(customId) != null) {
            Map<String, Object> propertyItemMap = realDataMap.get(customId);
            value = propertyItemMap.get(type);
        } else if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                if (customId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    value = alarmTagValueRsItem.get(type);
                }
            }
        }
        // A missing value replaces the entire expression with "false", not just this term; later
        // references then find nothing to replace, so the script evaluates false.
        if (value == null) {
            return "false";
        } else if (value instanceof String) {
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
        // The reference, dollar signs included, is replaced by the next key from
        // GroovyUtils.varKeys, and the value is stored under that key for the script.
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        return alarm_conditions.replace(replace, varKey);
    }


    /**
     * Returns each double-quoted substring without its quotes, in order. Text without quotes gives
     * an empty list, and an escaped quote still ends a match.
     */
    public List<String> getStr(String text) {
        List<String> result = new LinkedList<>();
        Matcher matcher = quotedPattern.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group().replace("\"", ""));
        }
        return result;
    }

    /**
     * synopsis:报警处理
     *
     * @param alarmRule     当前报警规则
     * @param entityId      实体
     * @param date          基准时间
     * @param alarmFlag     是否报警
     * @param needDelay     是否需要延时操作,防止重复延时任务添加
     * @param realDataMap   实体数据
     * @param alarmPropertyIdTagValueRs
     */
    private void handle(RecordSet alarmRule, String entityId, Date date, Boolean alarmFlag, Boolean needDelay,
                        Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        // Every time sent to the queue or scheduler first goes through getBasicTime, which keeps
        // the given time unless it is 0.
        if (alarmFlag) {
            //满足报警
            Integer delay_alarm = alarmRule.getInt("delay_alarm");
            // delay_alarm is multiplied by 1000 for submitDelayTask. With needDelay true, the rule
            // goes with the entity, base time and realDataMap to iiot_alarm_delay_scheduler
            // instead of alarming. With needDelay false, as for linked rules reached from
            // getResult, the alarm is queued at once.
            if (!Objects.isNull(delay_alarm) && delay_alarm > 0) {
                //存在延时
                //处理延时任务提交
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                if (!needDelay) {
                    String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                    alarm(alarmRule, entityId, new Date(basicTime), attribute_value);
                } else {
                    alarmRule.getMeta().get("iiot_alarm_delay_scheduler").call("submitDelayTask", new Date(basicTime), delay_alarm * 1000, entityId, alarmRule, realDataMap);
                }
            } else {
                //不存在延时直接结束
                String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                alarm(alarmRule, entityId, new Date(basicTime), attribute_value);
            }
        } else {
            //不满足报警——解除报警
            String attribute_value = getAttributeValue(alarmRule, realDataMap, alarmPropertyIdTagValueRs);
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
     * synopsis:获取基准时间戳
     *
     * @param alarmPropertyIdTagValueRs
     * @param ts
     * @return
     */
    private Long getBasicTime(RecordSet alarmPropertyIdTagValueRs, Long ts) {
        // A non-zero ts is returned as is. For 0, as when process saw no usable reading, the
        // largest stored basic_ts is used: rows with 1200 and 1500 give 1500. It returns 0 when
        // there are no rows or all are 0.
        if (ts == null || ts == 0l) {
            if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
                Long maxBasicTime = 0l;
                for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                    if (maxBasicTime < alarmTagValueRsItem.getLong("basic_ts")) {
                        maxBasicTime = alarmTagValueRsItem.getLong("basic_ts");
                    }
                }
                return maxBasicTime == 0l ? ts : maxBasicTime;
            }
            return 0l;
        } else {
            return ts;
        }
    }


    /**
     * 获取属性值
     *
     * @param realDataMap
     * @param alarmPropertyIdTagValueRs
     * @param customPropertyId
     * @return
     */
    private Object getValueByPropertyId(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customPropertyId) {
        // Report values win over stored rows; only the value field is read, and the first matching
        // stored row is used. A blank id gives null.
        if (StringUtils.isBlank(customPropertyId)) {
            return null;
        }
        if (realDataMap.containsKey(customPropertyId) && realDataMap.get(customPropertyId) != null) {
            return realDataMap.get(customPropertyId).get("value");
        } else if (alarmPropertyIdTagValueRs != null && alarmPropertyIdTagValueRs.any()) {
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                if (customPropertyId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    return alarmTagValueRsItem.getObject("value");
                }
            }
            return null;
        }
        return null;
    }


    /**
     * synopsis:执行报警逻辑
     *
     * @param alarmRule       规则
     * @param entityId        实体id
     * @param date            事件时间
     * @param attribute_value 属性值
     */
    private void alarm(RecordSet alarmRule, String entityId, Date date, String attribute_value) {
        // Carries the rule's descriptive fields, the attribute text and the base time, tagged with
        // type datareport, to putToAlarmQueueTrue.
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
     * 根据属性上报情况初步判断是否需要执行规则
     *
     * @param alarmRule
     * @param realDataMap
     * @return
     */
    private Boolean ruleNeedExec(RecordSet alarmRule, Map<String, Map<String, Object>> realDataMap) {
        // Rules without linked properties always run. With links, at least one linked property
        // must be in this report, so a rule linked only to properties absent from the batch is not
        // evaluated.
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

    /***
     * 描述:获取报警属性信息，格式为 属性名=属性值，以逗号分隔
     *
     * @param alarmRule
     * @param realDataMap
     * @param alarmPropertyIdTagValueRs
     * @return
     */
    private String getAttributeValue(RecordSet alarmRule, Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        List<String> attList = new ArrayList<>();

        // attribute_value is a comma list of custom property ids. Each id with metadata yields
        // name=value; ids without metadata are dropped, and a missing value prints as NaN.
        // Example: "p1,p2" with Temp=21.5 and Pressure unset gives "Temp=21.5,Pressure=NaN". A
        // blank list gives null.
        String attributeValueText = alarmRule.getStr("attribute_value");
        String model_id = alarmRule.getStr("model_id");
        // Rules without a model_id take the model of their own entity_id, not of the entity
        // currently being processed.
        if (StringUtils.isBlank(model_id)) {
            String entityId = alarmRule.getStr("entity_id");
            model_id = (String) alarmRule.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
        }
        if (StringUtils.isNotBlank(attributeValueText)) {
            String[] attribute_values = StringUtils.split(attributeValueText, ",");
            for (String custom_property_id : attribute_values) {
                PropertyMeta propertyMeta = getPropertyMeta(alarmRule, model_id, alarmRule.getStr("entity_id"), custom_property_id);
                if (propertyMeta != null) {
                    Object value = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, custom_property_id);
                    if (value == null) {
                        value = "NaN";
                    }
                    String attInfo = String.format("%s=%s", propertyMeta.getName(), value);
                    attList.add(attInfo);
                }
            }
            return String.join(",", attList);
        }
        return null;
    }


    /**
     * synopsis:变化率报警判断
     *
     * @param alarmCustom 报警自定义规则
     * @param alarmTagRs  变化率值信息
     * @return
     */
    private Boolean getRateAlarm(AlarmCustom alarmCustom, RecordSet alarmTagRs) {
        // A missing snapshot row gives false. The no-change check runs first and may return true;
        // otherwise the percent or absolute-change check decides.
        if (alarmTagRs != null && alarmTagRs.any()) {
            Double value = Double.parseDouble(alarmTagRs.getObject("value").toString());
            if (Objects.isNull(value)) {
                return false;
            }
            List<String> value_list = (List) alarmTagRs.getObject("value_list");
            //持续无变化超时时间为空则不检测持续无变化
            if (!Objects.isNull(alarmCustom.no_change_timeout)) {
                // Whole seconds: the millisecond difference is integer-divided before conversion
                // to Double.
                Double timeDuration = Double.parseDouble((alarmTagRs.getDate("dateTime").getTime() - alarmTagRs.getDate("first_dateTime").getTime()) / 1000 + "");
                value_list.add(alarmTagRs.getObject("value").toString());
                alarmTagRs.update(new HashMap<String, Object>() {{
                    put("value_list", value_list);
                }});
                List<String> collect = value_list.stream().distinct().collect(Collectors.toList());
                if (collect.size() == 1) {
                    alarmTagRs.update(new HashMap<String, Object>() {{
                        put("value_list", collect);
                    }});
                    if (timeDuration > alarmCustom.no_change_timeout.intValue()) {
                        return true;
                    }
                } else {
                    List<String> newValueList = new ArrayList<>();
                    newValueList.add(alarmTagRs.getObject("value").toString());
                    alarmTagRs.update(new HashMap<String, Object>() {{
                        put("value_list", newValueList);
                        put("first_dateTime", alarmTagRs.getDate("dateTime"));
                    }});
                }
            }

            //结束无变化超时
            Double old_value = Double.parseDouble(alarmTagRs.getObject("old_value").toString());
            // Bidirectional percent items use getCalRate on any change. Unidirectional ones need a
            // rise for "Increase" or a fall for "Deincrease"; other direction_type values end in
            // false.
            if ("Percent".equals(alarmCustom.value_type)) {
                //无论是升还是减都算相对变化
                if (!alarmCustom.unidirectional) {
                    return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                }
                //只看升高或降低变化率
                if ("Increase".equals(alarmCustom.direction_type)) {
                    if (value > old_value) {
                        return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                    }
                    return false;
                } else if ("Deincrease".equals(alarmCustom.direction_type)) {
                    if (value < old_value) {
                        return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                    }
                    return false;
                }
            }
            //实际变化值告警
            else if ("AbsoluteValue".equals(alarmCustom.value_type)) {
                // The threshold is truncated by intValue: with 2.9, a rise from 10 to 13 gives 3 >
                // 2, true. hl_change_rate "0" alarms on a change above it, and any other value
                // alarms on a change below it.
                Double changeValue = value - old_value;
                if ("0".equals(alarmCustom.hl_change_rate)) {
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
     * synopsis:获取属性meta，优先从实体模型中查找
     *
     * @param alarmRule
     * @param modelId
     * @param entityId
     * @param customPropertyId
     * @return
     */
    private PropertyMeta getPropertyMeta(RecordSet alarmRule, String modelId, String entityId, String customPropertyId) {
        // Entity-level metadata is searched first, so it takes precedence over the model's
        // definition of the same custom_property_id. The model is used when the entity id is blank
        // or has no match, and the first match on the custom_property_id attribute wins.
        if (StringUtils.isNotBlank(entityId)) {
            ModelMeta entityModelMeta = ModelUtil.getModelById(alarmRule, entityId);
            if (entityModelMeta != null) {
                Collection<PropertyMeta> propertyMetas = entityModelMeta.getProperties();
                if (CollectionUtils.isNotEmpty(propertyMetas)) {
                    PropertyMeta propertyMeta = propertyMetas.stream().filter(property -> customPropertyId.equals(property.getAttr("custom_property_id"))).findFirst().orElse(null);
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
        PropertyMeta propertyMeta = propertyMetas.stream().filter(property -> customPropertyId.equals(property.getAttr("custom_property_id"))).findFirst().orElse(null);
        if (propertyMeta == null) {
            return null;
        }
        return propertyMeta;
    }
}
