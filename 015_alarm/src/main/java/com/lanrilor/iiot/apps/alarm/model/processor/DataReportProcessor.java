/*
 * Evaluates alarm rules against one batch of reported property values per entity, and queues an
 * alarm or a release for each rule. process skips entities that are disabled or unknown and drops
 * blank values. It then refreshes the change-rate records and runs dealWithRule for each enabled
 * rule of the entity's model. dealWithRule combines a precondition, the main rule and an optional
 * release expression; a rule is either a parsed token list (getEasyBoolean) or a Groovy expression
 * (judge). handle then raises the alarm at once, schedules it for later, or releases it. A
 * property value is read from the current report first, and from stored tag values, fetched once
 * per rule, when the report lacks it.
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
 * 收到数据上报
 */
@SDK.Model(name = "iiot_alarm_datareport_processor", displayName = "数据上报处理", type = SDK.Model.ModelType.Data)
public class DataReportProcessor extends Model {
    public final static String IIOT_ALARM_HISTORY = "iiot_alarm_history";

    /**
     * Rule store, queried by model id for each entity and browsed by id when a condition refers to
     * another rule.
     */
    public final static String IIOT_ALARM_RULES_CACHE = "iiot_alarm_rules_cache";

    /**
     * Entity store; its getModelId call maps an entity id to its model id, and process treats a
     * null result as a missing entity.
     */
    public final static String IIOT_THING_ENTITY = "iiot_thing_entity";

    /**
     * One record per entity and property, holding the current and previous value and time; the
     * change-rate checks in getRateAlarm read it.
     */
    public final static String IIOT_ALARM_RATE_TAGVALUE = "iiot_alarm_rate_tagvalue";

    /**
     * Operator tokens that sit among the AlarmCustom conditions in the parsed rule lists read by
     * getEasyBoolean.
     */
    private final static String AND = "&" ;

    private final static String OR = "|" ;

    private final static Logger logger = LoggerFactory.getLogger(DataReportProcessor.class);

    /**
     * Non-greedy match, so each double-quoted literal in an expression becomes its own match
     * instead of one match from the first quote to the last.
     */
    private final static Pattern QUOTED_TEXT_PATTERN = Pattern.compile("\"(.*?)\"");

    private static boolean isLogicalOperatorChar(Object operator) {
        // Uses equals on the constants, so a non-String token such as an AlarmCustom simply gives
        // false.
        return (AND.equals(operator) || OR.equals(operator));
    }

    /**
     * Replaces the top two results with their combination. The stack must hold at least two
     * results, or pop throws EmptyStackException. Any operator other than & or | pops both results
     * and pushes nothing.
     */
    public static void parseLogicalOperator(Object logicalOperator, Stack<Boolean> resultStack) {
        String op = (String)logicalOperator;
        // & and | are commutative, so pop order does not matter; Boolean.TRUE.equals makes a null
        // result count as false.
        Boolean leftResult = resultStack.pop() ;
        Boolean rightResult = resultStack.pop() ;
        if("&".equals(op)) {
            resultStack.push(Boolean.TRUE.equals(leftResult) && Boolean.TRUE.equals(rightResult));
        }else if("|".equals(op)) {
            resultStack.push(Boolean.TRUE.equals(leftResult) || Boolean.TRUE.equals(rightResult));
        }
    }

    public void process(RecordSet rs, Map<String, Object> msg){
        if(msg == null ||msg.size() == 0) {
            logger.debug("报警服务-->接收到的上报数据为空，处理结束");
            return;
        }
        // One timestamp for the whole message; it is written as dateTime into every change-rate
        // record this call touches.
        Date date = new Date();
        RecordSet iiot_thing_entity = rs.getMeta().get(IIOT_THING_ENTITY);
        RecordSet iiot_alarm_rules_cache = rs.getMeta().get(IIOT_ALARM_RULES_CACHE);
        RecordSet iiot_alarm_rate_tagvalue = rs.getMeta().get(IIOT_ALARM_RATE_TAGVALUE);
        for(Map.Entry<String, Object> entityData : msg.entrySet()) {
            String entityId = entityData.getKey() ; //entity id
            // The disable cache is a shared static map, checked before any store lookup is made
            // for the entity.
            if(EntityAlarmCache.entityDisableAlarmMap.containsKey(entityId)) {  // 实体已禁用报警则跳过
                continue;
            }
            // Unchecked cast: each entity value must map a custom property id to a map that holds
            // ts, qs and value.
            Map<String,Map<String,Object>> initRealDataMap = (Map<String, Map<String, Object>>) entityData.getValue() ; //上报数据
            Object modelId = iiot_thing_entity.call("getModelId",entityId) ; //entity id 对应的 modelId
            if(modelId == null) {  // 如果modelId 为null，表明 entity 不存在
                continue;
            }
            // Only enabled rules are loaded here. dealWithRule checks is_enable again because it
            // is also reached from dealWithDelayRule and from nested rule references.
            RecordSet alarmRules = iiot_alarm_rules_cache.find(Filter.equal("model_id",modelId).and(Filter.equal("is_enable","1")), null, null, "") ;
            if(alarmRules == null || !alarmRules.any()){  // 报警规则为空也continue
                continue;
            }
            List<String> changeRatePropertyIds = new ArrayList<>();
            //判断哪些变化率属性需要被处理
            for(RecordSet ruleItem : alarmRules){
                // Gathers every property that any rule watches for change rate; duplicates are
                // harmless because only contains is used on the list.
                List<String> propertyIds = ruleItem.get("change_rate_alarm_property");
                if(propertyIds != null && propertyIds.size() > 0) {
                    changeRatePropertyIds.addAll(propertyIds);
                }
            }
            // Event time for the report. It stays 0 when every value is blank, and getBasicTime
            // later handles a zero time.
            long basicTime = 0;  //基准时间
            Map<String,Map<String,Object>> realDataMap = new HashMap<>(); // 去除 value 为空的数据
            for(Map.Entry<String,Map<String,Object>> propertyItem: initRealDataMap.entrySet()) {
                String customPropertyId = propertyItem.getKey();
                Map propertyValue = propertyItem.getValue();
                // Unboxing into a long means every entry must carry a Long ts.
                long ts = (Long) propertyValue.get("ts");
                String quality = (String) propertyValue.get("qs");
                Object value = propertyValue.get("value");
                // Null or whitespace-only values are dropped, so a reported "  " is ignored while
                // a reported 0 is kept.
                if (value == null || StringUtils.isBlank(value.toString())) {
                    continue;

                }
                realDataMap.put(customPropertyId, propertyValue);
            }
            for(Map.Entry<String,Map<String,Object>> propertyItem: realDataMap.entrySet()) {
                String customPropertyId = propertyItem.getKey();
                Map propertyValue = propertyItem.getValue();
                long ts = (Long) propertyValue.get("ts");
                String quality = (String) propertyValue.get("qs");
                Object value = propertyValue.get("value");
                // Any property other than sie_online overwrites basicTime, while sie_online only
                // fills it while it is still 0. For example, with sie_online ts=100 and temp
                // ts=200, the result is 200 in either iteration order. With several ordinary
                // properties, the last one in HashMap order wins.
                if (!"sie_online".equals(customPropertyId) || basicTime == 0){
                    basicTime = ts;
                }
                //处理变化率属性
                if(changeRatePropertyIds.size() > 0 && changeRatePropertyIds.contains(customPropertyId)) {
                    // At most one rate record is fetched for each entity and property pair.
                    RecordSet alarm_rate_tagvalue = iiot_alarm_rate_tagvalue.find(Filter.AND(Filter.equal("custom_property_id", customPropertyId), Filter.equal("entity_id", entityId)), 1, 0, null);
                    if(alarm_rate_tagvalue != null && alarm_rate_tagvalue.any()) {
                        // The stored value and dateTime are read before update runs, so they
                        // become old_value and old_dateTime, the previous report, for the rate
                        // calculation.
                        Object oldValue = alarm_rate_tagvalue.get("value");
                        alarm_rate_tagvalue.update(new HashMap<String, Object>() {
                            {
                                put("ts", ts);
                                put("quality", quality);
                                put("value",value);
                                put("old_value",oldValue);
                                put("dateTime",date);
                                put("old_dateTime",alarm_rate_tagvalue.get("dateTime"));
                            }});
                    }else {
                        // A first report creates the record with old_value equal to value and all
                        // three times equal, so the first absolute change is 0. value_list starts
                        // empty for the no-change timeout check.
                        Map rateValue = new HashMap<String,Object>() {
                            {
                                put("entity_id", entityId);
                                put("quality", quality);
                                put("ts", ts);
                                put("value",value);
                                put("old_value",value);
                                put("custom_property_id", customPropertyId);
                                put("dateTime",date);
                                put("old_dateTime",date);
                                put("first_dateTime",date);
                                put("value_list",new ArrayList<>());
                            }
                        };
                        iiot_alarm_rate_tagvalue.create(rateValue);
                    }
                }
            }
            //循环处理每个报警规则
            for(RecordSet alarmRule : alarmRules) {
                // needDelay is true on this path, so a rule with delay_alarm is scheduled instead
                // of raised; new Date(0) is possible and is resolved in getBasicTime.
                dealWithRule(rs,new Date(basicTime),entityId,alarmRule,true,realDataMap) ;
            }
        }
    }

    public Boolean dealWithRule(RecordSet rs, Date basicTs,String entityId,RecordSet alarmRule,Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        // Returns null for a disabled rule or a rule with no linked property in this report. It
        // returns false, without calling handle, when the rule has no condition text at all.
        // Otherwise it returns the alarm decision after handing that decision to handle.
        if(!"1".equals(alarmRule.getStr("is_enable"))) {
            return null ;
        }
        Boolean needExec = ruleNeedExec(alarmRule,realDataMap);
        if(!needExec) {
            return null;
        }
        // The model id is looked up again because delayed and nested calls reach this method
        // without going through process.
        String modelId = rs.getMeta().get(IIOT_THING_ENTITY).call("getModelId", entityId);
        List<String> allAlarmLinkPropertyIds = new ArrayList<>();
        // Link ids and attribute ids are merged, blanks are removed and duplicates dropped. Stored
        // tag values are fetched only for ids missing from the report, with a limit equal to their
        // count, so one stored record is expected per id.
        List<String> ruleLinkPropertyIds = alarmRule.get("link_custom_property_ids");
        if (ruleLinkPropertyIds != null) {
            allAlarmLinkPropertyIds.addAll(ruleLinkPropertyIds);
        }
        List<String> attributeValueList = alarmRule.get("attribute_value_list");
        if (attributeValueList != null) {
            allAlarmLinkPropertyIds.addAll(attributeValueList);
        }
        RecordSet alarmPropertyIdTagValueRs = null;
        if (allAlarmLinkPropertyIds.size() > 0) {
            allAlarmLinkPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> StringUtils.isNotBlank(propertyId)).distinct().collect(Collectors.toList());
            List<String> notExistPropertyIds = allAlarmLinkPropertyIds.stream().filter(propertyId -> !realDataMap.containsKey(propertyId)).collect(Collectors.toList());
            if (notExistPropertyIds.size() > 0) {
                RecordSet tagValueRs = rs.getMeta().get("iiot_thing_entity_tagvalue");
                alarmPropertyIdTagValueRs = tagValueRs.find(Filter.AND(Filter.in("custom_property_id", notExistPropertyIds),
                        Filter.equal("entity_id", entityId)), notExistPropertyIds.size(), 0, null);
            }
        }
        String alarm_conditions = alarmRule.getStr("alarm_conditions");
        String alarm_custom_rules = alarmRule.getStr("alarm_custom_rules");
        String alarm_easy_rules = alarmRule.getStr("alarm_easy_rules");
        List alarmConditionParse = alarmRule.get("alarm_condition_parse");
        List alarmEasyRulesParse = alarmRule.get("alarm_easy_rules_parse");
        // No raise and no release is queued for a rule with nothing to evaluate.
        if (StringUtils.isBlank(alarm_conditions) && StringUtils.isBlank(alarm_custom_rules) && StringUtils.isBlank(alarm_easy_rules)) {
            return false;
        }
        Boolean judgeConditionResult = null;
        if (StringUtils.isNotEmpty(alarm_conditions)) {
            // A condition starting with "[" is the list form, and its parsed tokens come from
            // alarm_condition_parse. Other text is a Groovy expression; a whitespace-only
            // condition reaches judge and yields false.
            if (alarm_conditions.startsWith("[")) {
                judgeConditionResult = getEasyBoolean(rs, basicTs, entityId, alarmConditionParse, alarmPropertyIdTagValueRs, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置简单规则判断为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
            } else {
                judgeConditionResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_conditions, realDataMap);
                logger.debug("实体id:{}, 报警规则id:{}, 前置复杂规则判断为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
            }
        }
        // A null precondition passes. Null comes from an empty condition, a Groovy error, or a
        // token list that did not reduce to one result.
        if (judgeConditionResult == null) {  //条件为空直接通过
            judgeConditionResult = true;
            logger.debug("实体id:{}, 报警规则id:{}, 前置判断结果为:{}, ", entityId, alarmRule.getId(), judgeConditionResult);
        }
        Boolean judgeAlarmRuleResult = null;
        // complex_rules selects the Groovy text ("true") or the parsed easy list ("false"); any
        // other value leaves the result null, which becomes false below.
        if ("true".equals(alarmRule.getStr("complex_rules"))) {
            judgeAlarmRuleResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_custom_rules, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{}, 复杂报警规则自定义判断为:{}, ", entityId, alarmRule.getId(), judgeAlarmRuleResult);
        } else if ("false".equals(alarmRule.getStr("complex_rules"))) {
            judgeAlarmRuleResult = getEasyBoolean(rs, basicTs, entityId, alarmEasyRulesParse, alarmPropertyIdTagValueRs, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},简单警规则自定义判断为:{}", entityId, alarmRule.getId(), judgeAlarmRuleResult);
        }
        if (judgeAlarmRuleResult == null) {
            judgeAlarmRuleResult = false;
        }
        boolean alarmResult;
        String alarm_release_value = alarmRule.getStr("alarm_release_value");
        // The release check runs unless alarm_release is exactly "false", and only when there is
        // release text. A true release wins over everything. For example, precondition true, rule
        // true and release true give false.
        if (!"false".equals(alarmRule.getStr("alarm_release")) && !StringUtils.isBlank(alarm_release_value)) {
            Boolean releaseAlarmResult = judge(rs, modelId, alarmPropertyIdTagValueRs, alarm_release_value, realDataMap);
            logger.debug("实体id:{}, 报警规则id:{},报警解除规则判断为:{}", entityId, alarmRule.getId(), releaseAlarmResult);
            if (releaseAlarmResult == null) {
                releaseAlarmResult = false;
            }
            if (releaseAlarmResult) {  //判断结果为true就直接解除报警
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
        handle(rs, entityId, basicTs, alarmRule, alarmResult, needDelay, realDataMap, alarmPropertyIdTagValueRs);
        return alarmResult;
    }

    public Boolean dealWithDelayRule(RecordSet rs,Date basicTs, String entityId,RecordSet alarmRule, Boolean needDelay, Map<String, Map<String, Object>> realDataMap) {
        // Fills report entries from stored tag values, then runs the normal rule evaluation on the
        // changed data.
        List<String> customPropertyIds = new ArrayList<>(realDataMap.keySet());
        List<String> properties = Arrays.asList("old_basic_ts","qs","basic_ts","cloud_ts","old_value","value","ts","custom_property_id");
        // Reads the stored tag rows for every reported property in one query, limited to one row
        // per property.
        List<Map<String, Object>> tagValueList = rs.getMeta().get("iiot_thing_entity_tagvalue").search(Filter.in("custom_property_id", customPropertyIds).and(Filter.equal("entity_id",entityId)), properties, customPropertyIds.size(), 0, null);
        if (tagValueList != null && tagValueList.size() > 0) {
            for (String customPropertyId : realDataMap.keySet()) {
                Map<String, Object> propertyData = realDataMap.get(customPropertyId);
                // The first stored row with the same custom property id is used.
                Map<String, Object> tagItem = tagValueList.stream().filter(bean -> customPropertyId.equals(bean.get("custom_property_id"))).findFirst().orElse(null);
                if(tagItem ==null){
                    continue;
                }
                // Only entries that already carry basic_ts can be merged.
                if (!propertyData.containsKey("basic_ts")) {
                    continue;
                }
                Long basicTsByTag = (Long) tagItem.get("basic_ts");
                Long basicTsByRealData = (Long) propertyData.get("basic_ts");
                // A stored row replaces the reported fields only when its basic_ts is set and not
                // older than the reported one. For example, stored 2000 against reported 1500
                // merges, and the rule time moves up to 2000 if it was earlier.
                if (basicTsByTag != null && basicTsByTag != 0 && basicTsByTag >= basicTsByRealData) {
                    if (basicTs.getTime() < basicTsByTag) {
                        basicTs = new Date(basicTsByTag);
                    }
                    // realDataMap is changed in place; id and custom_property_id are removed so
                    // that they do not sit among the property fields.
                    propertyData.putAll(tagItem);
                    propertyData.remove("id");
                    propertyData.remove("custom_property_id");
                }
            }
        }
        return dealWithRule(rs, basicTs, entityId, alarmRule, needDelay, realDataMap);
    }

    private Boolean getEasyBoolean(RecordSet rs, Date basicTs, String entityId,List alarmRuleParseData, RecordSet alarmPropertyIdTagValueRs,Map<String, Map<String, Object>> realDataMap) {
        long time1 = System.nanoTime() ;  //获取开始时间
        // The tokens form a prefix list that is evaluated from its end. Conditions are pushed as
        // results, and each operator combines the two latest. For example, [|, &, A, B, C] pops C,
        // B and A, then & gives A&B and | gives (A&B)|C. A list with an operator after its
        // operands would pop an operator onto an empty result stack.
        Stack<Object> stack = new Stack<Object>();
        Stack<Boolean> resultStack = new Stack<>();   //存储真或假的结果
        for(Object f : alarmRuleParseData){
            stack.push(f);
        }
        while (stack.size() > 0) {
            Object pop = stack.pop();
            if (isLogicalOperatorChar(pop)) {
                parseLogicalOperator(pop, resultStack);
                continue;
            }
            // Any token that is not & or | must be an AlarmCustom, or the cast throws
            // ClassCastException.
            AlarmCustom alarmCustom = (AlarmCustom)pop;
            Boolean result = getResult(rs,basicTs,entityId, alarmCustom, alarmPropertyIdTagValueRs, realDataMap);
            resultStack.push(result);
        }
        // Returns the single result, which may itself be null. Any other count of results returns
        // null, and dealWithRule then treats that as a passing precondition or a false rule.
        if (resultStack.size() == 1){
            Boolean result = resultStack.pop();
            long time2 = System.nanoTime() ; //获取结束时间
            logger.debug("报警服务，getEasyBoolean耗时：{}微秒", (time2-time1)/1000) ;
            return result ;
        }
        return null ;
    }

    /**
     *描述：获取具体结果
     */
    private Boolean getResult(RecordSet rs, Date date, String entityId, AlarmCustom alarmCustom, RecordSet alarmPropertyIdTagValueRs, Map<String, Map<String, Object>> realDataMap) {
        // A condition that refers to another rule by alarm_id is answered by evaluating that rule.
        // That call runs its handle with needDelay false, so the referenced rule can raise or
        // release its own alarm at once.
        String property_type = alarmCustom.property_type;
        if (StringUtils.isNotBlank(alarmCustom.alarm_id)) {
            RecordSet iiot_alarm_rules = rs.getMeta().get(IIOT_ALARM_RULES_CACHE).browse(alarmCustom.alarm_id);
            if (iiot_alarm_rules != null && iiot_alarm_rules.any()) {
                return dealWithRule(rs, date, entityId, iiot_alarm_rules, false, realDataMap);
            }
        }
        // A property with no current or stored value makes the condition false.
        Object currPropertyValue = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, alarmCustom.property_id);
        if (currPropertyValue == null) {
            return false;
        }
        // property_type "0" compares numbers, "1" compares strings, and any other type gives null.
        if ("0".equals(property_type)) {
            // property_value_type "1" means lvalue and rvalue are property ids whose current
            // values act as the bounds. A bound with no value leaves its side true. For example,
            // value 80, bound property 70, ">" and dead zone 5 gives 80 > 75, which is true.
            if ("1".equals(alarmCustom.property_value_type)) {
                Double value;
                // A blank reported value is treated as 0 instead of failing to parse.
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
                // Rate-of-change conditions ignore the bounds and read the stored rate record for
                // this entity and property.
                Boolean rate_of_change_alarm = alarmCustom.rate_of_change_alarm;
                if (rate_of_change_alarm != null && rate_of_change_alarm) {
                    RecordSet alarmRateTagValue = rs.getMeta().get(IIOT_ALARM_RATE_TAGVALUE).find(Filter.AND(Filter.equal("custom_property_id", alarmCustom.property_id), Filter.equal("entity_id", entityId)), 1, 0, null);
                    return getRateAlarm(alarmCustom, alarmRateTagValue);
                } else {
                    // Literal bounds where both are empty give null, which the operators treat as
                    // false.
                    if (StringUtils.isEmpty(alarmCustom.lvalue) && StringUtils.isEmpty(alarmCustom.rvalue)) {
                        return null;
                    }
                    Double value = 0D;
                    // A value that is not a Double is parsed from its text, and non-numeric text
                    // throws NumberFormatException.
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
            // String conditions take their bounds from property values when property_value_type is
            // "1", and otherwise use the literal lvalue and rvalue. A missing bound leaves its
            // side true.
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
     * 描述：字符串比较
     */
    private Boolean getCharResult(String operator, String value, String valueByDef) {
        // Only == and != are supported, with case-sensitive equals; any other operator gives
        // false.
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
     * 计算百分比变化率报警
     */
    private boolean getCalRate(AlarmCustom alarmCustom, RecordSet recordSet, Double value, Double old_value) {
        // The time-unit factor comes from TimeUnitEnum; an unknown unit means no alarm.
        Integer valueByUnit = TimeUnitEnum.getValueByUnit(alarmCustom.time_unit);
        if (valueByUnit == null) {
            return false;
        }
        // Percent change is the difference times 100, divided by elapsed whole seconds times the
        // configured range times the unit factor. For example, 50 to 60 over 10 seconds with range
        // 0 to 100 and factor 1 gives 1000/1000 = 1. The numerator is a double, so zero elapsed
        // time gives NaN or infinity instead of an exception, and NaN fails both comparisons.
        double changeRate = (value - old_value) * 100 / (((recordSet.getDate("dateTime").getTime() / 1000) - (recordSet.getDate("old_dateTime").getTime() / 1000)) * (alarmCustom.max_value - alarmCustom.min_value) * valueByUnit);
        // hl_change_rate "0" alarms above the threshold and "1" alarms below it; any other value
        // gives false.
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

    /**
     * 描述：比较
     */
    private Boolean getBoo(String symbol, Double leftvalue, Double rightvalue, Integer dead_zone) {
        // The dead zone is added to the threshold for every operator. For example, "<" with
        // threshold 30 and dead zone 2 is true below 32. Comparing a Double with a primitive
        // double unboxes it, so == and != compare numbers, not references. An unknown symbol gives
        // null.
        if (">".equals(symbol)) {
            if (leftvalue > rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("<".equals(symbol)) {
            if (leftvalue < rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if (">=".equals(symbol)) {
            if (leftvalue >= rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("<=".equals(symbol)) {
            if (leftvalue <= rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("==".equals(symbol)) {
            if (leftvalue == rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        } else if ("!=".equals(symbol)) {
            if (leftvalue != rightvalue + dead_zone) {
                return true;
            } else {
                return false;
            }
        }
        return null;
    }

    private Boolean judge(RecordSet rs, String modelId, RecordSet alarmPropertyIdTagValueRs, String groovyExpression, Map<String, Map<String, Object>> realDataMap) {
        // Blank text is false. A ScriptException returns null, which callers read differently: a
        // passing precondition, a false rule, or no release.
        if (StringUtils.isBlank(groovyExpression)) {
            return false;
        }
        Map<String, Object> variables = new HashMap<>();
        // Splitting on $ leaves each placeholder body as its own segment, and distinct means each
        // placeholder is bound only once. For example, "$this.temp.value$ > 50" splits into "",
        // "this.temp.value" and " > 50".
        List<String> alarm_conditions_split_items = Arrays.stream(groovyExpression.split("\\$")).distinct().collect(Collectors.toList());
        int varIndex = 0;
        for (String alarm_conditions_split_item : alarm_conditions_split_items) {
            // Only segments starting with model or this are treated as placeholders; the others
            // are plain expression text.
            if (!(alarm_conditions_split_item.startsWith("model") || alarm_conditions_split_item.startsWith("this"))) {
                continue;
            }

            String replace = "$" + alarm_conditions_split_item + "$";

            //标签
            int index = alarm_conditions_split_item.indexOf(".");
            // A model placeholder has one more leading part than a this placeholder, so the
            // property id begins after the second dot. For example, "model.m1.temp.value" gives
            // "temp.value", and "this.temp.value" gives the same.
            if (alarm_conditions_split_item.startsWith("model")) {
                index = alarm_conditions_split_item.indexOf(".", index + 1);
            }
            String ruleStartWithPid = alarm_conditions_split_item.substring(index + 1);
            // The text up to the next dot is a property id on the model, and it is mapped to its
            // custom property id through iiot_thing_property.
            String customId = ruleStartWithPid.substring(0, ruleStartWithPid.indexOf("."));
            customId = (String) rs.getMeta().get("iiot_thing_property").call("getCustomPropertyId", modelId, customId);

            // The part after the last dot selects which tag attribute is read; unknown kinds are
            // only logged, and their placeholder stays in the text.
            String valueType = ruleStartWithPid.substring(ruleStartWithPid.lastIndexOf(".") + 1);

            switch (valueType) {
                case "ts":
                case "prets":
                case "qs":
                case "value":
                case "prevalue":
                    String tagAttrName = GroovyTagNameEnums.getTagAttrName(valueType);
                    groovyExpression = getTsBoolean(realDataMap, alarmPropertyIdTagValueRs, customId, replace, tagAttrName, groovyExpression, variables, varIndex);
                    // Only bound placeholders use up a variable slot, so each slot number maps to
                    // one GroovyUtils.varKeys entry.
                    varIndex++;
                    break;
                default:
                    logger.debug("当前规则:{}", alarm_conditions_split_item);
            }
        }

        try {
            Object result = GroovyUtils.execute(rs, groovyExpression, variables);
        // Any non-Boolean script result, null included, counts as false.
        if (result == null || !(result instanceof Boolean)) {
            return false;
        }
            return (Boolean) result;
        } catch (ScriptException e) {
            logger.error("脚本计算引擎报错，脚本：{}，参数：{}", groovyExpression, variables, e);
        }
        return null;  //发生错误返回为空
    }

    /**
     * Exposed as a method service; it returns the keySet of GroovyUtils.scripts as it is.
     */
    @SDK.MethodService
    public Set<String> getexps(RecordSet rs) {
        return GroovyUtils.scripts.keySet();
    }

    private String getTsBoolean(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customId, String replace, String type, String alarm_conditions, Map<String, Object> variables, int varIndex) {
        // The count of placeholders is capped by the number of variable keys GroovyUtils provides.
        if (varIndex >= GroovyUtils.varKeys.size()) {
            throw new AppException("参数个数最多不能超过%s个", GroovyUtils.varKeys.size());
        }
        Object value = null;
        // The report is checked first. Among the stored rows, the last row that matches wins
        // because the loop does not stop early.
        if (realDataMap.containsKey(customId) && realDataMap.get(customId) != null) {
            Map<String, Object> propertyItemMap = realDataMap.get(customId);
            value = propertyItemMap.get(type);
        } else if (alarmPropertyIdTagValueRs != null) {
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                if (customId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    value = alarmTagValueRsItem.get(type);
                }
            }
        }
        // A missing value returns "false", which then becomes the entire expression that judge
        // evaluates.
        if (value == null) {
            return "false";
        }
        // A String value is compared with the first quoted literal in the whole expression, and
        // "true" or "false" becomes the entire expression. For example, $this.st.value$ == "RUN"
        // with a reported RUN gives "true". Strings without == or != fall through and are bound as
        // variables.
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
        // Binds the value under the slot's key and replaces every occurrence of the placeholder
        // with that key.
        String varKey = GroovyUtils.varKeys.get(varIndex);
        variables.put(varKey, value);
        String resultAlarmCondition = alarm_conditions.replace(replace, varKey);
        return resultAlarmCondition;
    }

    public List<String> getStr(String str) {
        // Returns the quoted literals in the order they appear, without their quotes. For example,
        // a == "x" || b == "y" gives [x, y]; text with no quotes gives an empty list.
        List<String> result = new LinkedList<>();
        Matcher m = QUOTED_TEXT_PATTERN.matcher(str);
        while (m.find()) {
            result.add(m.group().replace("\"", ""));
        }
        return result;
    }

    private void handle(RecordSet rs, String entityId, Date date, RecordSet alarmRule, Boolean parameter, Boolean needDelay, Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        // A true decision raises an alarm or schedules it; a false decision queues a release
        // through putToAlarmQueueFalse on every evaluation.
        if (parameter) {
            Integer delay_alarm = alarmRule.getInt("delay_alarm");
            // With a positive delay_alarm, a first-pass evaluation (needDelay true) hands the
            // entity, rule and report to the delay scheduler. A later run with needDelay false
            // raises at once.
            if (!Objects.isNull(delay_alarm) && delay_alarm > 0) {
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                if (needDelay == false) {  //如果不是延时报警就立即报警
                    String attribute_value = getAttributeValue(rs, alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                    alarm(rs, entityId, new Date(basicTime), alarmRule, attribute_value);
                } else {
                    // The scheduler gets delay_alarm multiplied by 1000, together with the same
                    // realDataMap, which dealWithDelayRule may later change.
                    rs.getMeta().get("iiot_alarm_delay_scheduler").call("submitDelayTask", new Date(basicTime), delay_alarm * 1000, entityId, alarmRule, realDataMap);
                }
            } else {
                String attribute_value = getAttributeValue(rs, alarmRule, realDataMap, alarmPropertyIdTagValueRs);
                Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
                alarm(rs, entityId, new Date(basicTime), alarmRule, attribute_value);
            }
        } else {  //报警规则满足为false，报警解除
            String attribute_value = getAttributeValue(rs, alarmRule, realDataMap, alarmPropertyIdTagValueRs);
            Long basicTime = getBasicTime(alarmPropertyIdTagValueRs, date.getTime());
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("attribute_value", attribute_value);
            map.put("alarm_id", alarmRule.getId());
            map.put("eId", entityId);
            map.put("date", new Date(basicTime));
            RecordSet alarmQueue = rs.getMeta().get("alarm_queue");
            alarmQueue.call("putToAlarmQueueFalse", map);
        }
    }

    private String getAttributeValue(RecordSet rs, RecordSet alarmRule, Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs) {
        List<String> attList = new ArrayList<>();
        // attribute_value is a comma-separated list of custom property ids. Each id found among
        // the model's properties becomes name=value, with "NaN" when it has no value. For example,
        // "p1,p2" can give "Temp=25,Speed=NaN". A blank setting gives null, and no match gives an
        // empty string.
        String str = alarmRule.getStr("attribute_value");
        String model_id = alarmRule.getStr("model_id");
        if (StringUtils.isNotBlank(str)) {
            String[] attribute_values = StringUtils.split(str, ",");
            for (String custom_property_id : attribute_values) {
                ModelMeta modelMeta = ModelUtil.getModelById(rs, model_id);
                if (modelMeta != null) {
                    Collection<PropertyMeta> propertyMetas = modelMeta.getProperties();
                    if (!CollectionUtils.isEmpty(propertyMetas)) {
                        PropertyMeta propertyMeta = propertyMetas.stream().filter(meta -> custom_property_id.equals(meta.getAttr("custom_property_id"))).findFirst().orElse(null);
                        if (propertyMeta != null) {
                            Object value = getValueByPropertyId(realDataMap, alarmPropertyIdTagValueRs, custom_property_id);
                            if (value == null) {
                                value = "NaN";
                            }
                            String attInfo = String.format("%s=%s", propertyMeta.getName(), value);
                            attList.add(attInfo);
                        }
                    }
                }
            }
            String attribute_value = String.join(",", attList);
            return attribute_value;
        }
        return null;
    }

    private void alarm(RecordSet rs, String entityId, Date date, RecordSet alarmRule, String attribute_value) {
        // The raise event carries the rule's descriptive fields, the entity and the event time,
        // tagged with type "datareport".
        Map<String, Object> map = new HashMap<String, Object>();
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
        RecordSet alarmQueue = rs.getMeta().get("alarm_queue");
        alarmQueue.call("putToAlarmQueueTrue", map);
    }

    /*
       判断是否需要执行该规则
     */
    private Boolean ruleNeedExec(RecordSet alarmRule,Map<String,Map<String,Object>> realDataMap) {
        // Rules without link ids run on every report. Otherwise, at least one linked property must
        // be in this report; for example, links [p1, p2] with only p3 reported skip the rule.
        List<String> ruleLinkPropertyIds = alarmRule.get("link_custom_property_ids");
        if (ruleLinkPropertyIds == null || ruleLinkPropertyIds.size() == 0) {
            return true ;
        }
        for (String propertyId : ruleLinkPropertyIds) {
            if (realDataMap.containsKey(propertyId)) {
                return true ;
            }
        }
        return false;
    }

    private Boolean getRateAlarm(AlarmCustom alarmCustom, RecordSet alarmTagRs) {
        // No stored rate record means no rate alarm.
        if (alarmTagRs != null && alarmTagRs.any()) {
            Double value = Double.parseDouble(alarmTagRs.getObject("value").toString());
            if (Objects.isNull(value)) {
                return false;
            }
            List<String> value_list = (List<String>) alarmTagRs.getObject("value_list");
            // The no-change check appends the current value to value_list and saves it. If every
            // entry is equal, the list shrinks to one entry, and the alarm fires once the seconds
            // since first_dateTime exceed no_change_timeout. Any difference restarts the list and
            // first_dateTime from the current report.
            if (!Objects.isNull(alarmCustom.no_change_timeout)) {
                Double timeDuration = Double.parseDouble(String.valueOf(((alarmTagRs.getDate("dateTime").getTime() - alarmTagRs.getDate("first_dateTime").getTime()) / 1000)));
                value_list.add(alarmTagRs.getObject("value").toString());
                alarmTagRs.update(new HashMap<String, Object>() {{
                    put("value_list", value_list);
                }});
                List<String> collect = value_list.stream().distinct().collect(Collectors.toList());
                if (collect.size() == 1) {
                    alarmTagRs.update(new HashMap<String, Object>() {{
                        put("value_list", collect);
                    }});
                    if (timeDuration > alarmCustom.no_change_timeout) {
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
            // Without a no-change alarm, the check goes on to compare the current value with the
            // previous one.
            Double old_value = Double.parseDouble(alarmTagRs.getObject("old_value").toString());
            // Percent mode can be limited to one direction; "Increase" needs a rise, "Deincrease"
            // needs a fall, and an unknown direction gives false.
            if ("Percent".equals(alarmCustom.value_type)) {
                if (!alarmCustom.unidirectional) {
                    return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                } else {
                    if ("Increase".equals(alarmCustom.direction_type)) {
                        if (value > old_value) {
                            return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                        } else {
                            return false;
                        }
                    } else if ("Deincrease".equals(alarmCustom.direction_type)) {
                        if (value < old_value) {
                            return getCalRate(alarmCustom, alarmTagRs, value, old_value);
                        } else {
                            return false;
                        }
                    }
                }
            } else if ("AbsoluteValue".equals(alarmCustom.value_type)) {
                // Absolute mode truncates the threshold to an int. For example, a threshold of 2.7
                // becomes 2, so a change from 50 to 53 alarms under "0".
                Double changeValue = value - old_value;
                if ("0".equals(alarmCustom.hl_change_rate)) {
                    return (changeValue > alarmCustom.value.intValue());
                } else {
                    return (changeValue < alarmCustom.value.intValue());
                }
            }
            return false;
        }
        return false;
    }

    private Object getValueByPropertyId(Map<String, Map<String, Object>> realDataMap, RecordSet alarmPropertyIdTagValueRs, String customPropertyId) {
        // The report entry wins even when its value is null. Otherwise the value of the first
        // stored row with the same custom property id is returned, and null when there is none.
        if (StringUtils.isBlank(customPropertyId)) {
            return null;
        }
        if (realDataMap.containsKey(customPropertyId) && realDataMap.get(customPropertyId) != null) {
            return realDataMap.get(customPropertyId).get("value");
        } else {
            if (alarmPropertyIdTagValueRs == null || !alarmPropertyIdTagValueRs.any()) {
                return null;
            }
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                if (customPropertyId.equals(alarmTagValueRsItem.get("custom_property_id"))) {
                    return alarmTagValueRsItem.getObject("value");
                }
            }
            return null;
        }

    }

    private Long getBasicTime(RecordSet alarmPropertyIdTagValueRs, Long ts) {
        // A non-zero time is kept as it is. A zero time falls back to the newest basic_ts among
        // the stored rows, for example 3000 from 1000 and 3000, and stays as given when no stored
        // row has a positive basic_ts.
        if (ts != null && ts != 0) {
            return ts;
        } else {
            if (alarmPropertyIdTagValueRs == null || !alarmPropertyIdTagValueRs.any()) {
                return 0L;
            }
            Long maxBasicTime = 0l;
            for (RecordSet alarmTagValueRsItem : alarmPropertyIdTagValueRs) {
                if (maxBasicTime < alarmTagValueRsItem.getLong("basic_ts")) {
                    maxBasicTime = alarmTagValueRsItem.getLong("basic_ts");
                }
            }
            if (maxBasicTime == 0) {
                return ts;
            }
            return maxBasicTime;
        }
    }
}
