/*
 * Keeps an in-memory copy of the alarm rules from the iiot_alarm_rules model, with derived fields
 * worked out when each rule is stored. initAllAlarmRules copies rules over in pages of 1000 and
 * replaces any cached rows with the same ids. create and update take the rule fields and add the
 * derived values before the parent model saves them. These values are the property ids the rule
 * and its chained precondition rules refer to, whether any change-rate alarm is set, and parsed
 * forms of the easy rules and the conditions. The derived-value helpers all read the same keys
 * from one rule map, and none of them writes to the store.
 */
package com.lanrilor.iiot.apps.alarm.model.datacache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lanrilor.iiot.apps.alarm.common.AlarmCustom;
import com.lanrilor.iiot.apps.alarm.common.AlarmRuleUtils;
import com.lanrilor.snest.engine.data.RecordSet;
import com.lanrilor.snest.engine.rule.Filter;
import com.lanrilor.snest.sdk.Model;
import com.lanrilor.snest.sdk.Property;
import com.lanrilor.snest.sdk.SDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警内存缓存模型，从数据库中获取报警规则数据缓存到内存里面
 */
@SDK.Model(name = "iiot_alarm_rules_cache", parent = "iiot_cache_model", type = SDK.Model.ModelType.Data, displayName = "报警规则内存缓存模型")
public class AlarmRulesCache extends Model {

    /**
     * Shared by every instance; used for the progress log lines and for per-rule errors that would
     * otherwise be swallowed.
     */
    private static final Logger logger = LoggerFactory.getLogger(AlarmRulesCache.class);

    static Property name = Property.String()
            .displayName("报警名称")
            .length(128)
            .isRequired()
            .validationType("english_chinese")
            .tooltips("请输入报警名称");

    static Property is_reference = Property.Boolean()
            .displayName("是否引用报警模板")
            .defaultValue(false)
            .isRequired();
    static Property alarm_template = Property.String()
            .displayName("报警模板");
    static Property model_id = Property.String()
            .displayName("物模型")
            .isDbIndex();
    static Property entity_id = Property.String()
            .displayName("物实体")
            .isDbIndex();
    /**
     * Stored as the string keys "0" to "4", with "2" as the default, not as numbers.
     */
    static Property alarm_type = Property.Enum()
            .displayName("报警级别")
            .values(new HashMap<String,String>(){
                {
                    put("0", "关键");
                    put("1", "重要");
                    put("2", "一般");
                    put("3", "次要");
                    put("4", "提示");
                }
            })
            .isRequired()
            .defaultValue("2");

    /**
     * Precondition text; only text starting with "[" is parsed, both for linked alarm ids and for
     * alarm_condition_parse.
     */
    static Property alarm_conditions = Property.Text()
            .displayName("报警条件联动")
            .length(50000);
    static Property alarm_custom_rules = Property.Text()
            .displayName("报警自定义规则")
            .length(50000)
            .isRequired();
    /**
     * Defaults to true, and a missing value is also read as complex, so easy-rule parsing and
     * change-rate detection run only when this is explicitly false.
     */
    static Property complex_rules = Property.Boolean()
            .displayName("复杂规则")
            .defaultValue(true);
    static Property alarm_easy_rules = Property.Text()
            .displayName("报警自定义规则")
            .length(50000);
    static Property alarm_linkage = Property.Boolean()
            .displayName("报警联动")
            .defaultValue(false);

    static Property alarm_release = Property.Boolean()
            .displayName("是否设置报警解除规则")
            .defaultValue(false);
    static Property alarm_release_value = Property.Text()
            .displayName("报警解除规则内容")
            .length(50000);
    static Property is_alarm_release_confirm = Property.Boolean()
            .displayName("是否报警触发后需要手动确认")
            .defaultValue(false)
            .isRequired();
    /**
     * "0" and "1" are the only keys; set_alarm and date_type below hold the repeat interval used
     * with the continuous mode.
     */
    static Property alarm_mode = Property.Enum()
            .displayName("报警方式")
            .values(new HashMap<String,String>(){
                {
                    put("0", "仅报警一次");
                    put("1", "持续报警");
                }
            })
            .defaultValue("0")
            .isRequired();
    static Property set_alarm = Property.Integer()
            .displayName("设置每XX分钟报警一次");
    static Property date_type = Property.Enum()
            .displayName("时间类型")
            .values(new HashMap<String,String>(){
                {
                    put("second", "秒");
                    put("minute", "分钟");
                    put("hour", "小时");
                    put("day", "天");
                }
            })
            .defaultValue("minute");
    static Property delay_alarm = Property.Integer()
            .displayName("设置延迟报警时间（秒）")
            .tooltips("请输入延迟报警时间");
    static Property attribute_value = Property.String()
            .displayName("与报警同时上报的属性值");

    /**
     * Filled in by create from the comma-separated attribute_value; it is not set on update.
     */
    static Property attribute_value_list = Property.List()
            .displayName("与报警同时上报的属性值");

    static Property alarm_reason = Property.String()
            .length(500)
            .displayName("报警原因")
            .tooltips("请输入报警原因");
    static Property solution = Property.String()
            .length(500)
            .displayName("解决方案")
            .tooltips("请输入解决方案");
    static Property label = Property.String()
            .displayName("报警标签");
    /**
     * The default "1" is the value a newly cached rule gets when none is given; this field is
     * indexed, and an update holding only it skips all derived-field work.
     */
    static Property is_enable = Property.Enum()
            .displayName("是否停用")
            .values(new HashMap<String,String>(){
                {
                    put("0", "是");
                    put("1", "否");
                }
            })
            .defaultValue("1")
            .isDbIndex();

    /**
     * 报警规则关联属性的id
     */
    static Property link_custom_property_ids = Property.List().displayName("关联属性的id");

    /**
     * 是否配置了变化率报警规则
     */
    static Property change_rate_alarm = Property.Boolean()
            .displayName("是否配置变化率报警");

    /**
     * 报警规则，配置了变化率相关的属性id
     */
    static Property change_rate_alarm_property = Property.List()
            .displayName("变化率报警相关的属性id");

    /**
     * 简易报警规则解析后的内容
     */
    static Property alarm_easy_rules_parse = Property.List()
            .displayName("简易报警规则解析后的缓存数据");
    /**
     * 报警条件规则解析后的内容
     */
    static Property alarm_condition_parse = Property.List()
            .displayName("报警前置条件解析后的缓存数据");

    /**
     * Rebuilds the cache from the source rules page by page. The cache rows with the same ids are
     * deleted before each page is created again, so the copy replaces a row instead of duplicating
     * it. Any exception ends the whole run with only a log entry, and pages already copied stay in
     * the cache.
     */
    @SDK.MethodService(description = "初始化报警缓存数据进缓存")
    public void initAllAlarmRules(RecordSet rs){
        try {
            logger.info("报警服务，开始初始化报警缓存数据");

            Boolean hasNext = true;
            // These are the columns read from the source model; the derived cache fields are not
            // among them because create computes them.
            List<String> properties = new ArrayList<>(
                    Arrays.asList("id", "name", "is_reference", "alarm_template", "model_id", "entity_id", "alarm_type",
                            "alarm_conditions", "alarm_custom_rules", "complex_rules", "alarm_easy_rules", "alarm_linkage", "alarm_release",
                            "alarm_release_value", "is_alarm_release_confirm", "alarm_mode", "set_alarm", "date_type", "delay_alarm",
                            "attribute_value", "alarm_reason", "solution", "label", "is_enable"));
            Integer limit = 1000;
            Integer offset = 0;
            // Worked example: with 2500 rules the pages are 1000, 1000 and 500 at offsets 0, 1000
            // and 2000, and the short last page ends the loop. With exactly 2000, a third search
            // comes back empty and the else branch ends it instead.
            while (hasNext) {
                List<Map<String, Object>> iiotAlarmRules = rs.getMeta().get("iiot_alarm_rules").search(new Filter(), properties, limit, offset, null);
                if (iiotAlarmRules != null && iiotAlarmRules.size() > 0) {
                    List<String> ids = iiotAlarmRules.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                    // Only ids are needed here, to find which of this page's rules already have
                    // cache rows.
                    List<Map<String, Object>> iiotAlarmCacheRules = rs.search(Filter.in("id", ids), Collections.singletonList("id"), 0, 0, null);
                    if (iiotAlarmCacheRules != null && iiotAlarmCacheRules.size() > 0){
                        List<String> cacheIds = iiotAlarmCacheRules.stream().map(bean -> (String) bean.get("id")).collect(Collectors.toList());
                        rs.browse(cacheIds).delete();
                    }

                    // The page maps are passed as they are, so the derived fields come from the
                    // create processing of this model.
                    rs.create(iiotAlarmRules);
                    offset = offset + limit;
                    if (iiotAlarmRules.size() < limit){
                        hasNext = false;
                    }

                } else {
                    hasNext = false;
                }
            }

            logger.info("报警服务，初始化报警缓存数据结束");
        } catch (Exception e) {
            logger.error("报警服务，初始化报警规则缓存异常：", e);
        }
    }

    /**
     * Fills the derived fields into each incoming map in place, then lets the parent model create
     * the rows. An exception on one rule is logged, and that rule is still saved with whatever
     * fields were set before the failure. Nulls are blanked before the derived fields are added,
     * and none of the derived fields is null.
     */
    public RecordSet create(RecordSet rs, List<Map<String, Object>> valuesList) {
        if (valuesList == null) {
            return null;
        }
        propertyDealNullList(valuesList);
        for (Map<String, Object> ruleItem : valuesList) {
            try {
                if (ruleItem.get("entity_id") == null) {
                    ruleItem.put("entity_id", "");
                }
                // Called after entity_id has been made non-null, so the model lookup by entity
                // never receives null from this path.
                List<String> linkPropertyIds = getLinkPropertyIds(rs, ruleItem);
                ruleItem.put("link_custom_property_ids", linkPropertyIds);

                //解析与报警一起上报的属性id信息为list
                String attributeValueStr = (String) ruleItem.get("attribute_value");
                if (StringUtils.isNotBlank(attributeValueStr)) {
                    // Split on commas without trimming: "a,b" gives ["a","b"], while "a, b" gives
                    // ["a"," b"].
                    String[] attributeValueArray = attributeValueStr.split(",");
                    List<String> attributeValueList = Arrays.asList(attributeValueArray);
                    ruleItem.put("attribute_value_list", attributeValueList);
                } else {
                    ruleItem.put("attribute_value_list", new ArrayList<>());
                }


                //解析变化率报警的属性id信息
                List<String> changeRateAlarmPropertyIds = getChangeRateAlarmProperty(rs, ruleItem);
                if (changeRateAlarmPropertyIds == null || changeRateAlarmPropertyIds.size() == 0) {
                    ruleItem.put("change_rate_alarm", false);
                    ruleItem.put("change_rate_alarm_property", new ArrayList<>());
                } else {
                    ruleItem.put("change_rate_alarm", true);
                    ruleItem.put("change_rate_alarm_property", changeRateAlarmPropertyIds);
                }

                List<Object> easyRuleParse = getEasyRuleParse(rs, ruleItem);
                ruleItem.put("alarm_easy_rules_parse", easyRuleParse);

                //处理前置条件解析
                List<Object> conditionParse = getConditionsParse(rs, ruleItem);
                ruleItem.put("alarm_condition_parse", conditionParse);

            } catch (Exception e) {
                logger.error("报警服务，报警规则缓存初始化异常:{}", ruleItem, e);
            }
        }
        return (RecordSet) rs.callSuper(AlarmRulesCache.class, "create", valuesList);
    }

    /**
     * Updates one cached rule and works out the derived fields again from the merged data. The
     * merged map is used only for working them out; only the incoming values map, with the derived
     * keys added, goes to the parent update. A null map returns null and changes nothing.
     */
    public RecordSet update(RecordSet rs, Map<String, Object> values) {
        if (values == null) {
            return null;
        }
        // A bare enable/disable toggle cannot change any rule text, so the parse steps are skipped
        // and the values go straight to the parent update.
        if (values.size() == 1 && values.containsKey("is_enable")) {
            return (RecordSet) rs.browse(rs.getId()).callSuper(AlarmRulesCache.class, "update", values);
        }
        // Derived fields are computed from the stored record with the incoming values laid over
        // it, so a change of some fields (e.g. only the label) keeps what the others give.
        List<Map<String, Object>> stored = rs.read(Arrays.asList("model_id", "entity_id", "complex_rules", "alarm_conditions",
                "alarm_custom_rules", "alarm_easy_rules", "alarm_release_value"));
        Map<String, Object> rule = stored == null || stored.isEmpty() ? new HashMap<>() : new HashMap<>(stored.get(0));
        rule.putAll(values);
        List<String> linkPropertyIds = getLinkPropertyIds(rs, rule);
        // The derived fields go into values, not into rule, because only values is written.
        values.put("link_custom_property_ids", linkPropertyIds);

        //解析变化率报警的属性id信息
        List<String> changeRateAlarmPropertyIds = getChangeRateAlarmProperty(rs, rule);
        if (changeRateAlarmPropertyIds == null || changeRateAlarmPropertyIds.size() == 0) {
            values.put("change_rate_alarm", false);
        } else {
            values.put("change_rate_alarm", true);
            values.put("change_rate_alarm_property", changeRateAlarmPropertyIds);
        }

        //解析简易规则
        List<Object> easyRuleParse = getEasyRuleParse(rs, rule);
        values.put("alarm_easy_rules_parse", easyRuleParse);

        //处理前置条件解析
        List<Object> conditionParse = getConditionsParse(rs, rule);
        values.put("alarm_condition_parse", conditionParse);

        // Runs after the derived fields are added, so it also covers them; in create it runs
        // before them.
        propertyDealNull(values);

        return (RecordSet) rs.browse(rs.getId()).callSuper(AlarmRulesCache.class, "update", values);
    }

    /**
     * 插入值为null的属性，转为空字符串插入
     */
    private void propertyDealNullList(List<Map<String, Object>> valuesList) {
        for (Map<String, Object> valueItem : valuesList) {
            propertyDealNull(valueItem);
        }
    }

    /**
     * Changes the maps in place through Map.Entry.setValue, so the caller's map is changed and no
     * new map is built.
     */
    private void propertyDealNull(Map<String, Object> values) {
        for (Map.Entry entry : values.entrySet()) {
            if(entry.getValue() == null){
                entry.setValue("");
            }
        }
    }

    /**
     * 计算报警规则自定义规则、简易规则中，关联的属性id
     *   例如：报警规则使用 temperature<20 and humidity<30,则解析得到的属性id为：temperature和humidity
     */
    private List<String> getLinkPropertyIds(RecordSet rs, Map<String, Object> values) {
        try {
            String modelId = (String) values.get("model_id");
            if (StringUtils.isBlank(modelId) && rs.any()) {
                modelId = rs.getStr("model_id");
            }
            String entityId = (String) values.get("entity_id");
            if (StringUtils.isBlank(modelId)) {
                // On update the merged rule may still have a blank model_id, and then the entity
                // id is the only remaining way to find the model.
                modelId = (String) rs.getMeta().get("iiot_thing_entity").call("getModelId", entityId);
            }

            //解析 自定义规则、简易规则，取其中的属性id集合
            List<String> propertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule(rs, modelId, values);//获取复杂规则、简易规则 关联的属性
            //获取前置条件关联的属性
            List<String> linkAlarmIds = getAlarmIdByCondition(rs, (String) values.get("alarm_conditions"));
            if (linkAlarmIds != null && linkAlarmIds.size() > 0) {
                List<String> properties = new ArrayList<>(Arrays.asList("id", "model_id", "entity_id",
                        "alarm_conditions", "alarm_custom_rules", "alarm_easy_rules", "alarm_release_value"));
                // Each linked rule is read with the same text fields the parser uses, and is
                // parsed with this rule's model id, not its own.
                List<Map<String, Object>> alarmRules = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", linkAlarmIds), properties, 0, 0, null);
                if (alarmRules != null && alarmRules.size() > 0) {
                    for (Map<String, Object> ruleItem : alarmRules) {
                        List<String> linkPropertyIdsByRule = AlarmRuleUtils.getLinkPropertyIdsByRule(rs, modelId, ruleItem);
                        propertyIdsByRule.addAll(linkPropertyIdsByRule);
                    }
                }
            }
            return propertyIdsByRule.stream().distinct().collect(Collectors.toList());

        } catch (Exception e) {
            logger.error("报警规则，获取关联属性异常, 该报警无法正常初始化,id：{}", values.get("id"));
            return new ArrayList<>();
        }
    }


    /**
     * 获取报警前置条件，关联的报警id！
     */
    private List<String> getAlarmIdByCondition(RecordSet rs, String alarmCondition) {
        if (StringUtils.isBlank(alarmCondition) || !alarmCondition.startsWith("[")) {
            return new ArrayList<>();
        }
        List<String> alarmIdByCondition = AlarmRuleUtils.getAlarmIdByCondition(alarmCondition);
        if (alarmIdByCondition == null || alarmIdByCondition.size() == 0) {
            return new ArrayList<>();
        }
        Boolean hasNext = true;
        List<String> results = new ArrayList<>();//返回的结果集，会包含之前前置条件的报警id
        results.addAll(alarmIdByCondition);

        // The loop ends when a level adds no new ids or when none of the searched ids exists.
        // Because an id is only queued the first time it is seen, cycles cannot loop forever.
        while (hasNext && alarmIdByCondition.size() > 0) {
            List<String> properties = new ArrayList<>(Arrays.asList("id", "alarm_conditions"));
            List<Map<String, Object>> iiotAlarmRules = rs.getMeta().get("iiot_alarm_rules").search(Filter.in("id", alarmIdByCondition), properties, 0, 0, null);
            if (iiotAlarmRules == null || iiotAlarmRules.size() == 0) {
                hasNext = false;
            } else {
                alarmIdByCondition = new ArrayList<>();
                for (Map<String, Object> alarmRule : iiotAlarmRules) {
                    List<String> alarmIdByConditionNew = AlarmRuleUtils.getAlarmIdByCondition((String) alarmRule.get("alarm_conditions"));
                    if (alarmIdByConditionNew != null && alarmIdByConditionNew.size() != 0) {
                        for(String alarmId : alarmIdByConditionNew){
                            // An id already collected (a cycle or a shared reference) is skipped, and
                            // the walk goes on with the other new ids found on this level.
                            if (!results.contains(alarmId)) {
                                alarmIdByCondition.add(alarmId);
                                results.add(alarmId);
                            }
                        }
                    }
                }
            }
        }
        return results;
    }

    /**
     * 获取报警规则中，配置的变化率报警，相关的属性！
     */
    private List<String> getChangeRateAlarmProperty(RecordSet rs, Map<String, Object> values) {
        Boolean complexRules = (Boolean) values.get("complex_rules");
        if (complexRules == null || complexRules) {
            return new ArrayList<>();
        }
        String alarm_easy_rules = (String) values.get("alarm_easy_rules");
        return AlarmRuleUtils.getChangeRateAlarmProperty(alarm_easy_rules);
    }

    /**
     * 获取报警规则中，简易规则自定义规则解析后的数据！
     */
    private List<Object> getEasyRuleParse(RecordSet rs, Map<String, Object> values) {
        Boolean complexRules = (Boolean) values.get("complex_rules");
        if (complexRules == null || complexRules) {
            return new ArrayList<>();
        }
        String alarm_easy_rules = (String) values.get("alarm_easy_rules");
        // The id may be missing on update, where it is not put into the values map; it is only
        // used for logging.
        return parseEasyRuleData(rs, String.valueOf(values.get("id")), alarm_easy_rules);
    }

    /**
     * 获取报警规则中，前置条件解析后的数据！
     */
    private List<Object> getConditionsParse(RecordSet rs, Map<String, Object> values) {
        String alarm_conditions = (String) values.get("alarm_conditions");
        if (StringUtils.isBlank(alarm_conditions) || !alarm_conditions.startsWith("[")) {
            return new ArrayList<>();
        }

        return parseEasyRuleData(rs, String.valueOf(values.get("id")), alarm_conditions);
    }

    /**
     * 解析简易报警规则数据
     */
    private List<Object> parseEasyRuleData(RecordSet rs, String ruleId, String easyRule) {
        if (StringUtils.isBlank(easyRule)) {
            return new ArrayList<>();
        }
        List<Object> result = new ArrayList<>();
        try {
            Filter filter = Filter.parse(easyRule);
            for (Object f : filter) {
                if (f instanceof String) {
                    result.add(f);
                } else if (f instanceof Filter.FilterOp) {
                    Filter.FilterOp bo = (Filter.FilterOp) f;
                    Object right = bo.getValue();
                    // The value's structure is not known here, so it is written to JSON and read
                    // back to map its fields onto AlarmCustom by name.
                    String s = JSON.toJSONString(right);
                    AlarmCustom alarmCustom = JSONObject.parseObject(s, AlarmCustom.class);
                    result.add(alarmCustom);
                }
            }

        } catch (Exception e) {
            logger.warn("解析简易报警数据异常，报警规则id：{}, 简易规则：{}", ruleId, easyRule, e);
            return new ArrayList<>();
        }
        return result;
    }


}
